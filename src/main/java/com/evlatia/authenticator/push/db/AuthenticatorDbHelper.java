/*
 * Defines the SQLite schema shared by the push request and push token helpers: column names for
 * the push_request and push_token tables, CREATE TABLE statements composed from small type
 * fragments, and the database file name and version. Both subclasses go through the same protected
 * constructor, so they open the same file, and whichever opens it first runs onCreate and creates
 * both tables. onUpgrade adds the otp column when a version 1 database is opened at version 2.
 */
package com.evlatia.authenticator.push.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public abstract class AuthenticatorDbHelper extends SQLiteOpenHelper {

    // DB table 'push_request': primary object map table...

    protected interface PushRequestTable extends BaseColumns {

        /**
         * Interface fields are implicitly public static final; _ID comes from BaseColumns and
         * becomes the INTEGER PRIMARY KEY, which is the SQLite rowid alias that insert returns.
         */
        String TABLE_NAME = "push_request";

        // Columns:
        // _ID is inherited
        String COLUMN_REQUEST_ID = "request_id";
        String COLUMN_APP_NAME = "app_name";
        String COLUMN_APP_REQ_ID = "app_req_id";
        String COLUMN_AUTHN_ACCOUNT = "authn_account";
        String COLUMN_AUTHN_REASON = "authn_reason";
        String COLUMN_CATEGORY = "category";
        String COLUMN_STATUS = "status";
        String COLUMN_OTP = "otp";
        String COLUMN_TIMEOUT_SECONDS = "timeout_seconds";
        String COLUMN_NOTIFICATION_ID = "notification_id";
        /**
         * Filled by DEFAULT CURRENT_TIMESTAMP, which SQLite writes as UTC text of the form
         * YYYY-MM-DD HH:MM:SS.
         */
        String COLUMN_RECEIVED_TIMESTAMP = "received_timestamp";
    }

    protected interface PushTokenTable extends BaseColumns {

        String TABLE_NAME = "push_token";

        // Columns:
        // _ID is inherited
        String COLUMN_DATE_ADDED_TIMESTAMP = "date_added_timestamp";
        String COLUMN_DEVICE_ID = "device_id";
        String COLUMN_PROVISION_TOKEN = "provision_token";
        /**
         * SQLite has no boolean type, so this flag is stored as INTEGER 0 or 1.
         */
        String COLUMN_REQUIRE_AUTHENTICATION = "require_authentication";
        String COLUMN_SERVER = "server";
        String COLUMN_TENANT_ACCOUNT = "tenant_account";
        String COLUMN_USERNAME = "username";
    }

    /**
     * Each fragment starts with a space so plain concatenation yields valid SQL; for example,
     * COLUMN_OTP + TEXT_TYPE + NULL gives "otp TEXT NULL".
     */
    protected static final String COMMA_SEP = ", ";
    /**
     * The NULL keyword here is a column constraint that explicitly allows nulls, not a value.
     */
    protected static final String NULL = " NULL";
    protected static final String NOT_NULL = " NOT NULL";
    protected static final String TEXT_TYPE = " TEXT";
    protected static final String INTEGER_TYPE = " INTEGER";
    protected static final String BLOB_TYPE = " BLOB";
    /**
     * TIMESTAMP is not a native SQLite type; by the affinity rules it gets NUMERIC affinity, and
     * timestamp text that is not a well-formed number is kept as text.
     */
    protected static final String TIMESTAMP_TYPE = " TIMESTAMP";
    /**
     * Every descriptive column is NOT NULL, so an insert missing any of them fails; only otp,
     * timeout_seconds and notification_id may be null. No column is UNIQUE, so several rows can
     * share an app_req_id.
     */
    private static final String SQL_CREATE_PUSH_REQUEST_TABLE =
            "CREATE TABLE " +
                    PushRequestTable.TABLE_NAME + " (" +
                    PushRequestTable._ID + " INTEGER PRIMARY KEY," +
                    PushRequestTable.COLUMN_REQUEST_ID + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
                    PushRequestTable.COLUMN_APP_NAME + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    PushRequestTable.COLUMN_APP_REQ_ID + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    PushRequestTable.COLUMN_AUTHN_ACCOUNT + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    PushRequestTable.COLUMN_AUTHN_REASON + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    PushRequestTable.COLUMN_CATEGORY + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    PushRequestTable.COLUMN_STATUS + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    PushRequestTable.COLUMN_OTP + TEXT_TYPE + NULL + COMMA_SEP +
                    PushRequestTable.COLUMN_TIMEOUT_SECONDS + INTEGER_TYPE + NULL + COMMA_SEP +
                    PushRequestTable.COLUMN_NOTIFICATION_ID + INTEGER_TYPE + NULL + COMMA_SEP +
                    PushRequestTable.COLUMN_RECEIVED_TIMESTAMP + TIMESTAMP_TYPE + NOT_NULL + " DEFAULT CURRENT_TIMESTAMP" +
                    " )"
            ;
    // V.2: Add column "otp TEXT NULL"...
    private static final String SQL_V2_PUSH_REQUEST_TABLE_ADD_COLUMN_OTP =
            "ALTER TABLE " +
                    PushRequestTable.TABLE_NAME +
                    " ADD " +
                    PushRequestTable.COLUMN_OTP + TEXT_TYPE + NULL
            ;
    /**
     * push_token has no unique constraint either, so saving the same username and server twice
     * adds a second row.
     */
    private static final String SQL_CREATE_PUSH_TOKEN_TABLE =
            "CREATE TABLE " +
                    PushTokenTable.TABLE_NAME + " (" +
                    PushTokenTable._ID + " INTEGER PRIMARY KEY," +
                    PushTokenTable.COLUMN_DATE_ADDED_TIMESTAMP + TIMESTAMP_TYPE + NOT_NULL + " DEFAULT CURRENT_TIMESTAMP" + COMMA_SEP +
                    PushTokenTable.COLUMN_DEVICE_ID + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    PushTokenTable.COLUMN_PROVISION_TOKEN + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    PushTokenTable.COLUMN_REQUIRE_AUTHENTICATION + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
                    PushTokenTable.COLUMN_SERVER + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    PushTokenTable.COLUMN_TENANT_ACCOUNT + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    PushTokenTable.COLUMN_USERNAME + TEXT_TYPE + NOT_NULL +
                    " )"
            ;

    private static final String TAG = "AuthenticatorDbHelper";
    private static final String DATABASE_NAME = "PushAuthenticator.db";
    /**
     * The version handed to SQLiteOpenHelper; onUpgrade runs only when this is higher than the
     * version stored in the file.
     */
    private static final int DATABASE_VERSION = 1;

    protected AuthenticatorDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Runs once, when the database file does not yet exist; the push_request statement already
        // contains otp, so a fresh database never needs the ALTER.
        db.execSQL(SQL_CREATE_PUSH_REQUEST_TABLE);
        db.execSQL(SQL_CREATE_PUSH_TOKEN_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // V.2: Add column "otp TEXT NULL"...
        switch (oldVersion) {
            // Only the step from version 1 to 2 is handled; any other pair of versions leaves the
            // schema unchanged.
            case 1:
                switch (newVersion) {
                    case 2:
                        db.execSQL(SQL_V2_PUSH_REQUEST_TABLE_ADD_COLUMN_OTP);
                        break;
                }
                break;
        }
    }
}
