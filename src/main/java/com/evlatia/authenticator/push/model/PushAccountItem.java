/*
 * Holds one push account's stored values as plain get/set pairs: username, provision token,
 * server, tenant account, device id, an authentication flag and a timestamp. The only logic is
 * getDateAddedForLocalTimeZone, which reads the timestamp given to setDateAddedTimestamp and
 * shifts it by the default time zone's offset. That setter must run before the local-time getter
 * is called.
 */
package com.evlatia.authenticator.push.model;

import java.sql.Timestamp;
import java.util.Date;
import java.util.TimeZone;

public class PushAccountItem {

    /**
     * Plain numeric key with no rules here. It stays 0 until setId is called.
     */
    private long id;
    private String mUsername;
    private String mProvisionToken;
    private String mServer;
    private String mTenantAccount;
    private String mDeviceId;
    private boolean mRequireAuthentication;
    /**
     * Neither the class nor its setters give this a default. It stays null until
     * setDateAddedTimestamp is called, and the local-time getter reads it without a null check.
     */
    private Timestamp mDateAddedTimestamp;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public String getProvisionToken() {
        return mProvisionToken;
    }

    public void setProvisionToken(String provisionToken) {
        this.mProvisionToken = provisionToken;
    }

    public String getServer() {
        return mServer;
    }

    /**
     * The value is stored as the server field and returned by getServer.
     */
    public void setServer(String fidoServer) {
        this.mServer = fidoServer;
    }

    public String getTenantAccount() {
        return mTenantAccount;
    }

    public void setTenantAccount(String tenantAccount) {
        this.mTenantAccount = tenantAccount;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }

    public boolean isRequireAuthentication() {
        return mRequireAuthentication;
    }

    public void setRequireAuthentication(boolean requireAuthentication) {
        this.mRequireAuthentication = requireAuthentication;
    }

    public void setDateAddedTimestamp(Timestamp receivedTimestamp) {
        this.mDateAddedTimestamp = receivedTimestamp;
    }

    public Timestamp getDateAddedTimestamp() { return mDateAddedTimestamp; }
    /**
     * Shifts the epoch milliseconds by the default zone's raw offset, then by its DST savings if
     * the shifted date falls in DST. Example: a raw offset of 3,600,000 ms and DST savings of
     * 3,600,000 ms add 7,200,000 ms in summer. Throws NullPointerException if no timestamp was set.
     */
    public java.util.Date getDateAddedForLocalTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        // The offset is added to the epoch milliseconds themselves. The returned Date holds local
        // wall-clock time expressed as if it were UTC, not a zone-aware value.
        java.util.Date dateAdded = new java.util.Date(mDateAddedTimestamp.getTime() + tz.getRawOffset());
        if (tz.inDaylightTime(dateAdded)) {
            // The DST test uses the already-shifted instant, so the decision is made on the
            // raw-offset local time rather than on the stored UTC time.
            dateAdded = new Date(dateAdded.getTime() + tz.getDSTSavings());
        }
        return dateAdded;
    }
}
