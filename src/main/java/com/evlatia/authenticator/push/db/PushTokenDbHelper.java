/*
 * Keeps provisioned push accounts in the push_token table behind a singleton with the same
 * contract as the request helper: initInstance first, or getInstance throws IllegalStateException.
 * Accounts are listed ordered by username, and each is inserted with its database-assigned added
 * time read back. Accounts are deleted by username and server together, and looked up by username
 * to find their server. A single PushAccountDbListener is notified after successful inserts only;
 * deletions notify nobody.
 */
package com.evlatia.authenticator.push.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evlatia.authenticator.push.model.PushAccountItem;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class PushTokenDbHelper extends AuthenticatorDbHelper {

    /**
     * Uses SQLite's default BINARY collation, so usernames sort by byte value and uppercase names
     * come before lowercase ones.
     */
    private static final String SQL_SELECT_PUSH_TOKEN_LIST =
            "SELECT * FROM " +
                    PushTokenTable.TABLE_NAME +
                    " ORDER BY " +
                    PushTokenTable.COLUMN_USERNAME
                    ;
    private static final String SQL_SELECT_PUSH_TOKEN_DATE_ADDED_TIMESTAMP =
            "SELECT " +
                    PushTokenTable.COLUMN_DATE_ADDED_TIMESTAMP +
                    " FROM " +
                    PushTokenTable.TABLE_NAME +
                    " WHERE " +
                    PushTokenTable._ID + " = ?"
            ;
    /**
     * Matches on username only; when several rows share it, getPushServerUrl takes whichever row
     * the cursor returns first.
     */
    private static final String SQL_SELECT_PUSH_SERVER_URL =
            "SELECT " +
                    PushTokenTable.COLUMN_SERVER +
                    " FROM " +
                    PushTokenTable.TABLE_NAME +
                    " WHERE " +
                    PushTokenTable.COLUMN_USERNAME + " = ?"
            ;
    /**
     * Both username and server must match; every row with that pair is deleted, duplicates
     * included.
     */
    private static final String DELETE_WHERE =
            PushTokenTable.COLUMN_USERNAME +
                    " = ?" +
                    " AND " +
                    PushTokenTable.COLUMN_SERVER +
                    " = ?"
            ;
    /**
     * Created by the first initInstance call and kept for the process; later calls with another
     * context are ignored.
     */
    private static PushTokenDbHelper mInstance = null;
    private static final String TAG = "PushTokenDbHelper";
    private PushAccountDbListener mListener;

    /**
     * Private, so initInstance is the only way to create the helper.
     */
    private PushTokenDbHelper(Context context) {
        super(context);
    }

    public static void setPushDbListener(PushAccountDbListener listener) {
        getInstance().setPushDbListenerInstance(listener);
    }

    private void setPushDbListenerInstance(PushAccountDbListener listener) {
        mListener = listener;
    }

    /**
     * Clears the listener only while it is still the given one, so an old screen's adapter does
     * not unregister the current one.
     */
    public static void removePushDbListener(PushAccountDbListener listener) {
        // Reference comparison: only the exact registered object is cleared.
        if (getInstance().mListener == listener) {
            getInstance().mListener = null;
        }
    }

    public static void initInstance(Context context) {

        if (mInstance == null)
            mInstance = new PushTokenDbHelper(context);
    }

    private static PushTokenDbHelper getInstance() {

        if (mInstance == null) {
            // Reached by any static call made before initInstance.
            throw new IllegalStateException(TAG + " instance has not been initialized.");
        }
        return mInstance;
    }

    public static List<PushAccountItem> getPushAccountList() {

        List<PushAccountItem> pushTokenList = new ArrayList<PushAccountItem>();

        AuthenticatorDbHelper dbHelper = getInstance();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor;
        String SQL_STATEMENT = SQL_SELECT_PUSH_TOKEN_LIST;

        cursor = db.rawQuery(SQL_STATEMENT, null);

        cursor.moveToFirst();
        // An empty table leaves the cursor after the last row at once, giving an empty list.
        while (!cursor.isAfterLast()) {
            final PushAccountItem pushTokenItem = new PushAccountItem();
            // _ID is inherited
            pushTokenItem.setId(cursor.getLong(cursor.getColumnIndex(PushTokenTable._ID)));
            pushTokenItem.setUsername(cursor.getString(cursor.getColumnIndex(PushTokenTable.COLUMN_USERNAME)));
            pushTokenItem.setServer(cursor.getString(cursor.getColumnIndex(PushTokenTable.COLUMN_SERVER)));
            pushTokenItem.setTenantAccount(cursor.getString(cursor.getColumnIndex(PushTokenTable.COLUMN_TENANT_ACCOUNT)));
            pushTokenItem.setDeviceId(cursor.getString(cursor.getColumnIndex(PushTokenTable.COLUMN_DEVICE_ID)));
            pushTokenItem.setProvisionToken(cursor.getString(cursor.getColumnIndex(PushTokenTable.COLUMN_PROVISION_TOKEN)));
            // Stored as 0 or 1; any value other than 1 reads as false.
            pushTokenItem.setRequireAuthentication(cursor.getInt(cursor.getColumnIndex(PushTokenTable.COLUMN_REQUIRE_AUTHENTICATION)) == 1);
            // The column holds SQLite's CURRENT_TIMESTAMP text, which Timestamp.valueOf parses;
            // text in another format throws IllegalArgumentException.
            pushTokenItem.setDateAddedTimestamp(Timestamp.valueOf(cursor.getString(cursor.getColumnIndex(PushTokenTable.COLUMN_DATE_ADDED_TIMESTAMP))));
            pushTokenList.add(pushTokenItem);
            cursor.moveToNext();
        }

        cursor.close();

        return pushTokenList;
    }

    /**
     * There is no check for an existing row with the same username and server, so saving twice
     * stores a duplicate.
     */
    public static void save(PushAccountItem pushTokenItem) {
        getInstance().insertPushAccount(pushTokenItem);
    }

    private void insertPushAccount(final PushAccountItem pushTokenItem) {

        final String funcName = "insertPushAccount([pushAccountItem])";
        Log.v(TAG, funcName + ": START");

        final SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        // Stays -1 until insert succeeds; insert itself returns -1 when, for example, a null field
        // violates NOT NULL.
        long rowId = -1L;
        try {
            ContentValues values = new ContentValues();
            // _ID is inherited
            values.put(PushTokenTable.COLUMN_DEVICE_ID, pushTokenItem.getDeviceId());
            values.put(PushTokenTable.COLUMN_PROVISION_TOKEN, pushTokenItem.getProvisionToken());
            // Booleans become 1 or 0 to match the INTEGER column that getPushAccountList reads
            // back.
            values.put(PushTokenTable.COLUMN_REQUIRE_AUTHENTICATION, pushTokenItem.isRequireAuthentication()
                    ? 1
                    : 0);
            values.put(PushTokenTable.COLUMN_SERVER, pushTokenItem.getServer());
            values.put(PushTokenTable.COLUMN_TENANT_ACCOUNT, pushTokenItem.getTenantAccount());
            values.put(PushTokenTable.COLUMN_USERNAME, pushTokenItem.getUsername());

            rowId = db.insert(PushTokenTable.TABLE_NAME, null, values);

            // A row ID greater than or equal to zero indicates success...

            pushTokenItem.setId(rowId);

            // Reached whatever rowId holds; after a failed insert the item's ID is -1 and no row
            // is stored.
            db.setTransactionSuccessful();

        } finally {
            // Committing before the read-back lets the query see the new row. The block sits in
            // finally, so it is also reached when the try throws, but the rowId >= 0 check skips
            // the read unless the insert had already succeeded.
            db.endTransaction();
            if ((mListener != null) && (rowId >= 0)) {
                // Reads the database-assigned added time only when a listener exists; without one,
                // the item keeps the timestamp the caller set.
                Cursor cursor = db.rawQuery(SQL_SELECT_PUSH_TOKEN_DATE_ADDED_TIMESTAMP, new String[] { String.valueOf(rowId) });
                cursor.moveToFirst();
                if (cursor.isAfterLast() == false) {
                    pushTokenItem.setDateAddedTimestamp(Timestamp.valueOf(cursor.getString(0)));
                    // Called on the inserting thread after the commit, with the item carrying its
                    // ID and stored added time.
                    mListener.pushAccountAdded(pushTokenItem);
                }
                cursor.close();
            }
        }
    }

    /**
     * Removes every account row and notifies no listener.
     */
    public static void deleteAll() {
        getInstance().deleteAllInstance();
    }

    private void deleteAllInstance() {

        final SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            db.delete(PushTokenTable.TABLE_NAME, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes by the account's username and server rather than by its _ID.
     */
    public static void delete(final PushAccountItem account) {
        getInstance().delete(account.getUsername(), account.getServer());
    }

    private void delete(final String username, final String server) {

        final SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            // Matching no rows is not an error and still commits.
            db.delete(PushTokenTable.TABLE_NAME, DELETE_WHERE, new String[]{username, server});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Logs each row of the push_request table, column by column, at debug level.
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

    /**
     * Returns the server column of the first row whose username equals authnAccount, or null when
     * none does. String.valueOf turns a null authnAccount into the literal text null before
     * matching.
     */
    public static String getPushServerUrl(final String authnAccount) {

        final String funcName = "getPushServerUrl([authnAccount])";
        Log.v(TAG, funcName + ": START");

        String lookupServerUrl = null;

        SQLiteDatabase db = getInstance().getReadableDatabase();

        Cursor cursor = db.rawQuery(SQL_SELECT_PUSH_SERVER_URL, new String[] { String.valueOf(authnAccount) });
        cursor.moveToFirst();
        if (cursor.isAfterLast() == false) {
            lookupServerUrl = cursor.getString(0);
        }
        Log.v(TAG, funcName + ": url: " + lookupServerUrl);
        cursor.close();
        return lookupServerUrl;
    }
}
