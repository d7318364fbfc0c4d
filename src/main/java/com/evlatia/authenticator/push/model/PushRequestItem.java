/*
 * Represents one push request history entry, built from a PushRequest plus the notification id it
 * was shown under. A new entry starts with status New. Status can later be set to any string, and
 * the four constants are the values this class defines for it. NotificationTask creates entries
 * before posting a notification and later marks them Timed Out by appReqId. The received timestamp
 * is set separately and converted to a local-time Date by getReceivedDateForLocalTimeZone.
 */
package com.evlatia.authenticator.push.model;

import java.sql.Timestamp;
import java.util.Date;
import java.util.TimeZone;

public class PushRequestItem {

    /**
     * Status values kept in the status field. NotificationTask passes STATUS_TIMED_OUT to the db
     * helper when a request's timer fires.
     */
    public static final String STATUS_NEW       = "New";
    public static final String STATUS_ACCEPTED  = "Accepted";
    public static final String STATUS_REJECTED  = "Rejected";
    public static final String STATUS_TIMED_OUT = "Timed Out";

    /**
     * Separate from requestId. Neither constructor fills it, so it stays 0 until setId is called.
     */
    private long id;
    private String type;
    private long requestId;
    private String appName;
    /**
     * For an OTP push, NotificationTask copies the OTP into the request's appReqId before building
     * this item. The timeout status update then finds the row by that value.
     */
    private String appReqId;
    private String authnAccount;
    private String authnReason;
    private String category;
    private String status;
    private String otp;
    private int timeoutSeconds;
    /**
     * The Android notification id from NotificationTask's counter; the counter starts at 1.
     */
    private int notificationId;
    /**
     * Neither constructor sets this. It stays null until setReceivedTimestamp is called, and
     * getReceivedDateForLocalTimeZone dereferences it without a check.
     */
    private Timestamp mReceivedTimestamp;

    public PushRequestItem() { }

    /**
     * Copies the request's fields by value at construction time, so later changes to the request
     * do not reach this item. A null request throws at the first getter call.
     */
    public PushRequestItem(PushRequest pushRequest, int notificationId) {
        this();
        this.type = pushRequest.getType();
        this.requestId = pushRequest.getRequestId();
        this.appName = pushRequest.getAppName();
        this.appReqId = pushRequest.getAppReqId();
        this.authnAccount = pushRequest.getAuthnAccount();
        this.authnReason = pushRequest.getAuthnReason();

        // category starts as the request's type, the same value as the type field, but each has
        // its own setter afterwards.
        this.category = pushRequest.getType();
        // Every item built from a request starts as New, whatever the request's error code or
        // message says.
        this.status = PushRequestItem.STATUS_NEW;
        this.otp = pushRequest.getOtp();
        this.timeoutSeconds = pushRequest.getTimeoutSeconds();
        this.notificationId = notificationId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppReqId() {
        return appReqId;
    }

    public void setAppReqId(String appReqId) {
        this.appReqId = appReqId;
    }

    public String getAuthnAccount() {
        return authnAccount;
    }

    public void setAuthnAccount(String authnAccount) {
        this.authnAccount = authnAccount;
    }

    public String getAuthnReason() {
        return authnReason;
    }

    public void setAuthnReason(String authnReason) {
        this.authnReason = authnReason;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public void setReceivedTimestamp(Timestamp receivedTimestamp) {
        this.mReceivedTimestamp = receivedTimestamp;
    }

    public Timestamp getReceivedTimestamp() { return mReceivedTimestamp; }
    /**
     * Adds the default zone's raw offset, then the DST savings if the shifted date falls in DST.
     * Example: a raw offset of -18,000,000 ms shifts back 5 hours. If that date is in DST with
     * 3,600,000 ms savings, the total shift is -14,400,000 ms. Throws NullPointerException
     * when no timestamp was set.
     */
    public java.util.Date getReceivedDateForLocalTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        java.util.Date receivedDate = new java.util.Date(mReceivedTimestamp.getTime() + tz.getRawOffset());
        // Handle daylightSavingsOffset, if needed.
        if (tz.inDaylightTime(receivedDate)){
            // The DST test uses the shifted date, not the stored UTC instant.
            receivedDate = new Date(receivedDate.getTime() + tz.getDSTSavings());
        }
        // Return the adjusted received date.
        return receivedDate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
