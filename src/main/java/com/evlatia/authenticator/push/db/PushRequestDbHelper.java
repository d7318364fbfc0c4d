/*
 * Keeps push authentication requests in the push_request table behind a process-wide singleton;
 * initInstance must run before any static method, or getInstance throws IllegalStateException.
 * Inserts and status changes each run in their own transaction and then notify the single
 * registered PushRequestDbListener, which is the one piece of mutable state shared with the
 * screens that register and remove it. getPushRequestList returns every request newest first. As
 * it reads, it turns NEW requests whose timeout has passed into TIMED_OUT, both in the returned
 * items and in the table, which also notifies the listener.
 */
package com.evlatia.authenticator.push.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evlatia.authenticator.push.model.PushRequestItem;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class PushRequestDbHelper extends AuthenticatorDbHelper {

    private static final String TAG = "PushRequestDbHelper";
    /**
     * Created by the first initInstance call; later calls keep that instance, whatever context
     * they pass.
     */
    private static PushRequestDbHelper mInstance = null;
    /**
     * Holds one listener at a time; setPushDbListener replaces any earlier one.
     */
    private PushRequestDbListener mListener;
    /**
     * Orders by the text timestamp. The YYYY-MM-DD HH:MM:SS form sorts in time order, and requests
     * received within the same second come back in no defined order.
     */
    private static final String SQL_SELECT_PUSH_REQUEST_LIST =
            "SELECT * FROM " +
                    PushRequestTable.TABLE_NAME +
                    " ORDER BY " +
                    PushRequestTable.COLUMN_RECEIVED_TIMESTAMP +
                    " DESC";
    /**
     * Fetches the database-assigned received time of one row by _ID, right after an insert.
     */
    private static final String SQL_SELECT_PUSH_REQUEST_RECEIVED_TIMESTAMP =
            "SELECT " +
                    PushRequestTable.COLUMN_RECEIVED_TIMESTAMP +
                    " FROM " +
                    PushRequestTable.TABLE_NAME +
                    " WHERE " +
                    PushRequestTable._ID + " = ?"
            ;
    /**
     * Status updates match on app_req_id, not _ID, so every row sharing that value changes
     * together.
     */
    private static final String WHERE_PUSH_APP_REQ_ID =
            PushRequestTable.COLUMN_APP_REQ_ID + " = ?"
            ;

    protected PushRequestDbHelper(Context context) {
        super(context);
    }

    public static void setPushDbListener(PushRequestDbListener listener) {
        getInstance().setPushDbListenerInstance(listener);
    }

    public void setPushDbListenerInstance(PushRequestDbListener listener) {
        mListener = listener;
    }

    /**
     * Clears the listener only while it is still the given one, so an old screen's adapter does
     * not unregister the current one.
     */
    public static void removePushDbListener(PushRequestDbListener listener) {
        // Reference comparison: a different listener object, even an equal one, leaves the current
        // registration in place.
        if (getInstance().mListener == listener) {
            getInstance().mListener = null;
        }
    }

    public static void initInstance(Context context) {

        if (mInstance == null)
            mInstance = new PushRequestDbHelper(context);
    }

    private static PushRequestDbHelper getInstance() {

        if (mInstance == null) {
            // Any static call made before initInstance lands here.
            throw new IllegalStateException(TAG + " instance has not been initialized.");
        }
        return mInstance;
    }

    public static List<PushRequestItem> getPushRequestList() {

        List<PushRequestItem> pushRequestList = new ArrayList<PushRequestItem>();

        AuthenticatorDbHelper dbHelper = getInstance();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor;
        String SQL_STATEMENT = SQL_SELECT_PUSH_REQUEST_LIST;

        Log.d(TAG, "getPushRequestList: SQL_SELECT_PUSH_REQUEST_LIST: " + SQL_STATEMENT);

        cursor = db.rawQuery(SQL_STATEMENT, null);

        // On an empty table, moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final PushRequestItem pushRequestItem = new PushRequestItem();
            // _ID is inherited
            pushRequestItem.setId(cursor.getLong(cursor.getColumnIndex(PushRequestTable._ID)));
            pushRequestItem.setRequestId(cursor.getLong(cursor.getColumnIndex(PushRequestTable.COLUMN_REQUEST_ID)));
            pushRequestItem.setAppName(cursor.getString(cursor.getColumnIndex(PushRequestTable.COLUMN_APP_NAME)));
            pushRequestItem.setAppReqId(cursor.getString(cursor.getColumnIndex(PushRequestTable.COLUMN_APP_REQ_ID)));
            pushRequestItem.setAuthnAccount(cursor.getString(cursor.getColumnIndex(PushRequestTable.COLUMN_AUTHN_ACCOUNT)));
            pushRequestItem.setAuthnReason(cursor.getString(cursor.getColumnIndex(PushRequestTable.COLUMN_AUTHN_REASON)));
            pushRequestItem.setCategory(cursor.getString(cursor.getColumnIndex(PushRequestTable.COLUMN_CATEGORY)));
            pushRequestItem.setStatus(cursor.getString(cursor.getColumnIndex(PushRequestTable.COLUMN_STATUS)));
            pushRequestItem.setOtp(cursor.getString(cursor.getColumnIndex(PushRequestTable.COLUMN_OTP)));
            // The received timestamp is set by the database (DEFAULT CURRENT_TIMESTAMP).
            pushRequestItem.setReceivedTimestamp(Timestamp.valueOf(cursor.getString(cursor.getColumnIndex(PushRequestTable.COLUMN_RECEIVED_TIMESTAMP))));
            pushRequestItem.setTimeoutSeconds(cursor.getInt(cursor.getColumnIndex(PushRequestTable.COLUMN_TIMEOUT_SECONDS)));
            pushRequestItem.setNotificationId(cursor.getInt(cursor.getColumnIndex(PushRequestTable.COLUMN_NOTIFICATION_ID)));

            Log.d(TAG, "getPushRequestList: pushRequestItem.getStatus(): " + pushRequestItem.getStatus());

            // Only NEW requests are checked for expiry; every other status is returned as stored.
            if (pushRequestItem.getStatus().equals(PushRequestItem.STATUS_NEW)) {
                // Mark the request as timed out once its timeout has elapsed...

                long now = System.currentTimeMillis();
                long then = pushRequestItem.getReceivedDateForLocalTimeZone().getTime();

                Log.d(TAG, "getPushRequestList: now:  " + now);
                Log.d(TAG, "getPushRequestList: then: " + then);
                Log.d(TAG, "getPushRequestList: (now - then): " + (now - then));
                Log.d(TAG, "getPushRequestList: pushRequestItem.getTimeoutSeconds(): " + pushRequestItem.getTimeoutSeconds());

                // The test is strictly greater than. With a 60 s timeout the limit is 60000 ms, so
                // a request 61000 ms old times out while one exactly 60000 ms old stays NEW. The
                // 1000L makes the product a long, so large timeouts do not overflow int.
                if (now - then > (pushRequestItem.getTimeoutSeconds() * 1000L)) {
                    Log.d(TAG, "getPushRequestList: HIA: 1");
                    pushRequestItem.setStatus(PushRequestItem.STATUS_TIMED_OUT);
                    // Persists the change in a separate write transaction while this cursor is
                    // still open, and fires pushRequestUpdated; every row with the same app_req_id
                    // is changed.
                    updateStatus(pushRequestItem.getAppReqId(), PushRequestItem.STATUS_TIMED_OUT);
                }
                else {
                    Log.d(TAG, "getPushRequestList: HIA: 2");
                }
            }

            pushRequestList.add(pushRequestItem);
            cursor.moveToNext();
        }

        cursor.close();

        return pushRequestList;
    }

    /**
     * save and addPushRequest both go straight to insertPushRequest and behave the same.
     */
    public static void save(PushRequestItem pushRequestItem) {
        getInstance().insertPushRequest(pushRequestItem);
    }

    public static void addPushRequest(PushRequestItem pushRequestItem) {
        getInstance().insertPushRequest(pushRequestItem);
    }

    private void insertPushRequest(final PushRequestItem pushRequestItem) {

        final String funcName = "insertPushRequest([pushRequestItem])";
        Log.v(TAG, funcName + ": START");

        final SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        // Stays -1 when insert fails or throws, which later skips the listener read-back; insert
        // itself returns -1 on failure, such as a NOT NULL violation.
        long rowId = -1L;
        try {
            ContentValues values = new ContentValues();
            // _ID is inherited
            values.put(PushRequestTable.COLUMN_REQUEST_ID, pushRequestItem.getRequestId());
            values.put(PushRequestTable.COLUMN_APP_NAME, pushRequestItem.getAppName());
            // A null app request ID is stored as an empty string.
            values.put(PushRequestTable.COLUMN_APP_REQ_ID, pushRequestItem.getAppReqId() == null ? "" : pushRequestItem.getAppReqId());
            values.put(PushRequestTable.COLUMN_AUTHN_ACCOUNT, pushRequestItem.getAuthnAccount());
            values.put(PushRequestTable.COLUMN_AUTHN_REASON, pushRequestItem.getAuthnReason());
            values.put(PushRequestTable.COLUMN_CATEGORY, pushRequestItem.getCategory());
            values.put(PushRequestTable.COLUMN_STATUS, pushRequestItem.getStatus());
            values.put(PushRequestTable.COLUMN_OTP, pushRequestItem.getOtp());
            values.put(PushRequestTable.COLUMN_TIMEOUT_SECONDS, pushRequestItem.getTimeoutSeconds());
            values.put(PushRequestTable.COLUMN_NOTIFICATION_ID, pushRequestItem.getNotificationId());

            rowId = db.insert(PushRequestTable.TABLE_NAME, null, values);

            // A row ID greater than or equal to zero indicates success...

            pushRequestItem.setId(rowId);

            // Reached whatever rowId holds; after a failed insert the item's ID is -1 and no row
            // is stored.
            db.setTransactionSuccessful();

        } finally {
            // Ending the transaction first commits the row, so the read-back below can see it.
            // Because this sits in finally, it also runs when the try throws, but then rowId is
            // usually still -1 and nothing is read.
            db.endTransaction();
            if ((mListener != null) && (rowId >= 0)) {
                // Read back the received timestamp assigned by the database.
                Cursor cursor = db.rawQuery(SQL_SELECT_PUSH_REQUEST_RECEIVED_TIMESTAMP, new String[] { String.valueOf(rowId) });
                cursor.moveToFirst();
                if (cursor.isAfterLast() == false) {
                    pushRequestItem.setReceivedTimestamp(Timestamp.valueOf(cursor.getString(0)));
                    // Called on the inserting thread after the commit, with the item carrying its
                    // new ID and stored timestamp.
                    mListener.pushRequestAdded(pushRequestItem);
                }
                cursor.close();
            }
        }
    }

    public static void updateStatus(String appReqId, String newStatus) {
        getInstance().updateStatusInstance(appReqId, newStatus);
    }

    private void updateStatusInstance(String appReqId, String newStatus) {

        final SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(PushRequestTable.COLUMN_STATUS, newStatus);

            // Matching no rows is not an error; the transaction still commits and the listener is
            // still told.
            db.update(PushRequestTable.TABLE_NAME, values, WHERE_PUSH_APP_REQ_ID, new String[] {appReqId});
            db.setTransactionSuccessful();
            // The listener runs before endTransaction; because success is already marked, an
            // exception it throws still leaves the update committed.
            if (mListener != null) {
                mListener.pushRequestUpdated(appReqId, newStatus);
            }
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes every request row and notifies no listener.
     */
    public static void deleteAll() {
        getInstance().deleteAllInstance();
    }

    private void deleteAllInstance() {

        final SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            db.delete(PushRequestTable.TABLE_NAME, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Logs the first eight columns of every request row at debug level.
     */
    public void dumpTable() {

        final String funcName = "dumpTable([])";
        Log.v(TAG, funcName + ": START");

        final SQLiteDatabase db = getReadableDatabase();

        Cursor cursor;
        String SQL_STATEMENT = "select * from " + PushRequestTable.TABLE_NAME;

        cursor = db.rawQuery(SQL_STATEMENT, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            // getString returns integer columns such as _ID as their decimal text.
            Log.d(TAG, "dumpTable: " +
                            "\n" + PushRequestTable._ID + ": " + cursor.getString(cursor.getColumnIndex(PushRequestTable._ID)) +
                            "\n" + PushRequestTable.COLUMN_REQUEST_ID + ": " + cursor.getString(cursor.getColumnIndex(PushRequestTable.COLUMN_REQUEST_ID)) +
                            "\n" + PushRequestTable.COLUMN_APP_NAME + ": " + cursor.getString(cursor.getColumnIndex(PushRequestTable.COLUMN_APP_NAME)) +
                            "\n" + PushRequestTable.COLUMN_APP_REQ_ID + ": " + cursor.getString(cursor.getColumnIndex(PushRequestTable.COLUMN_APP_REQ_ID)) +
                            "\n" + PushRequestTable.COLUMN_AUTHN_ACCOUNT + ": " + cursor.getString(cursor.getColumnIndex(PushRequestTable.COLUMN_AUTHN_ACCOUNT)) +
                            "\n" + PushRequestTable.COLUMN_AUTHN_REASON + ": " + cursor.getString(cursor.getColumnIndex(PushRequestTable.COLUMN_AUTHN_REASON)) +
                            "\n" + PushRequestTable.COLUMN_CATEGORY + ": " + cursor.getString(cursor.getColumnIndex(PushRequestTable.COLUMN_CATEGORY)) +
                            "\n" + PushRequestTable.COLUMN_STATUS + ": " + cursor.getString(cursor.getColumnIndex(PushRequestTable.COLUMN_STATUS)));
            cursor.moveToNext();
        }

        cursor.close();

        Log.v(TAG, funcName + ": END");
    }
}
