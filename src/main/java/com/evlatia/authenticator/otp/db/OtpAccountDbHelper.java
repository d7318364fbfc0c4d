/*
 * Process-wide SQLite helper that stores OTP accounts in one table. Its static methods all reach
 * the single instance created by initInstance, and any call made before initInstance throws
 * IllegalStateException. getOtpAccountList reads every row, sorted by issuer then account, into
 * OtpAccount objects. saveIfDoesNotExist looks up the label first and inserts only when no row has
 * that label; otherwise it reports whether the stored secret matches. Each write changes one row
 * by _ID inside its own transaction, and onUpgrade brings older schemas up to version 4 by adding
 * columns.
 */
package com.evlatia.authenticator.otp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.evlatia.authenticator.otp.model.OtpAccount;

import java.util.ArrayList;
import java.util.List;

public class OtpAccountDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "OtpAccount.db";
    /**
     * onCreate builds this version directly, and the cases in onUpgrade cover upgrades starting
     * from versions 1, 2 and 3.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * Set once by initInstance and never cleared, so later initInstance calls keep the first
     * context's helper.
     */
    private static OtpAccountDbHelper mInstance;

    /**
     * Result of saveIfDoesNotExist: NO means the account was inserted, DUPLICATE means a row
     * already has the same label and secret, and DUPLICATE_NEW_KEY means a row has the same label
     * but a different secret.
     */
    public enum Exists {NO, DUPLICATE, DUPLICATE_NEW_KEY}

    /**
     * Each SQL fragment starts with a space so plain concatenation stays valid; for example,
     * "label" + TEXT_TYPE + NOT_NULL gives "label TEXT NOT NULL".
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String TIMESTAMP_TYPE = " TIMESTAMP";
    private static final String NOT_NULL = " NOT NULL";
    private static final String NULL = " NULL";
    private static final String COMMA_SEP = ", ";

    /**
     * Fresh-install schema with these defaults: counter 0, digit_length 6, start_time 0, time_step
     * 30, and created_ts set to the insert time. The type column has no default and stays NULL
     * unless it is given.
     */
    private static final String SQL_CREATE_OTP_ACCOUNT_TABLE =
            "CREATE TABLE " + OtpAccountTable.TABLE_NAME + " (" +
                    OtpAccountTable._ID + " INTEGER PRIMARY KEY," +
                    OtpAccountTable.COLUMN_LABEL + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    OtpAccountTable.COLUMN_ACCOUNT + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    OtpAccountTable.COLUMN_ISSUER + TEXT_TYPE + NULL + COMMA_SEP +
                    OtpAccountTable.COLUMN_SECRET + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    OtpAccountTable.COLUMN_COUNTER + INTEGER_TYPE + " DEFAULT 0" + COMMA_SEP +
                    OtpAccountTable.COLUMN_DIGIT_LENGTH + INTEGER_TYPE + " DEFAULT 6" + COMMA_SEP +
                    OtpAccountTable.COLUMN_START_TIME + INTEGER_TYPE + " DEFAULT 0" + COMMA_SEP +
                    OtpAccountTable.COLUMN_TIME_STEP + INTEGER_TYPE + " DEFAULT 30" + COMMA_SEP +
                    OtpAccountTable.COLUMN_OTP_TYPE + INTEGER_TYPE +
                    COMMA_SEP + OtpAccountTable.COLUMN_CREATED_TS + TIMESTAMP_TYPE + NOT_NULL + " DEFAULT CURRENT_TIMESTAMP" +
                    " )";

    /**
     * Shared prefix for the upgrade statements; each one appends a column name and its type.
     */
    private static final String SQL_VX_ADD_COLUMN = "ALTER TABLE " + OtpAccountTable.TABLE_NAME + " ADD ";
    private static final String SQL_V2_ADD_ISSUER_COLUMN = SQL_VX_ADD_COLUMN + OtpAccountTable.COLUMN_ISSUER + TEXT_TYPE + NULL;
    /**
     * On upgraded databases label is added as a nullable column, unlike the NOT NULL label from
     * onCreate, so rows that existed before the upgrade hold NULL there.
     */
    private static final String SQL_V3_ADD_LABEL_COLUMN = SQL_VX_ADD_COLUMN + OtpAccountTable.COLUMN_LABEL + TEXT_TYPE + NULL;
    /**
     * The column gets no default, so rows that existed before this upgrade have NULL created_ts.
     */
    private static final String SQL_V4_ADD_DATE_ADDED_COLUMN = SQL_VX_ADD_COLUMN + OtpAccountTable.COLUMN_CREATED_TS + TIMESTAMP_TYPE;

    /**
     * In SQLite's ascending order NULL issuers sort first, and ties on issuer are broken by
     * account.
     */
    private static final String SQL_SELECT_OTP_ACCOUNT_LIST =
                    "SELECT * FROM " + OtpAccountTable.TABLE_NAME + " ORDER BY " + OtpAccountTable.COLUMN_ISSUER +
                    COMMA_SEP + OtpAccountTable.COLUMN_ACCOUNT;

    /**
     * Selects a constant because only the number of matching rows matters; the label and secret
     * are bound as parameters, not concatenated into the SQL.
     */
    private static final String SQL_OTPAUTH_LABEL_AND_SECRET_EXISTS =
            "SELECT 1 FROM " + OtpAccountTable.TABLE_NAME +
                    " WHERE " + OtpAccountTable.COLUMN_LABEL + " = ?" +
                    " AND " + OtpAccountTable.COLUMN_SECRET + " = ?";

    //Note: we will check this first before saving a new OTP Account. The label or issuer/account
    // should match exactly, so we only need to check that one existing entry.
    private static final String SQL_OTPAUTH_LABEL_EXISTS =
            "SELECT " + OtpAccountTable._ID + " FROM " + OtpAccountTable.TABLE_NAME +
                    " WHERE " + OtpAccountTable.COLUMN_LABEL + " = ?";

    /**
     * Shared WHERE clause for the update and delete methods, with the id bound as the single
     * argument.
     */
    private static final String WHERE_OTP_ACCOUNT_ID = OtpAccountTable._ID + " = ?";

    /**
     * Private so that initInstance is the only way to create the helper.
     */
    private OtpAccountDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private static OtpAccountDbHelper getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException("OtpAccountDbHelper instance has not been initialized.");
        }
        return mInstance;
    }

    /**
     * Only the first call creates the helper; later calls do nothing, whatever context they pass.
     */
    public static void initInstance(Context context) {
        if (mInstance == null) {
            mInstance = new OtpAccountDbHelper(context);
        }
    }

    /**
     * Column names for the table; _ID comes from BaseColumns as "_id".
     */
    private interface OtpAccountTable extends BaseColumns {
        String TABLE_NAME = "otp_db";
        String COLUMN_ISSUER = "issuer";
        String COLUMN_ACCOUNT = "account";
        String COLUMN_LABEL = "label";
        String COLUMN_SECRET = "secret";
        String COLUMN_COUNTER = "counter";
        String COLUMN_OTP_TYPE = "type";
        String COLUMN_DIGIT_LENGTH = "digit_length";
        String COLUMN_START_TIME = "start_time";
        String COLUMN_TIME_STEP = "time_step";
        String COLUMN_CREATED_TS = "created_ts";
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet; it creates the
     * version-4 schema in one step, so onUpgrade does not run for new installs.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_OTP_ACCOUNT_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step falls through to the next until the requested version is reached
        switch (oldVersion) {
            // Cases fall through in order: upgrading from 1 to 4 runs the V2, V3 and V4
            // statements; from 2 runs V3 and V4; from 3 runs V4 only.
            case 1:
                db.execSQL(SQL_V2_ADD_ISSUER_COLUMN);
                // Stops the fall-through when the target version is 2, so later columns are not
                // added early.
                if (newVersion == 2) {
                    break;
                }
            case 2:
                db.execSQL(SQL_V3_ADD_LABEL_COLUMN);
                if (newVersion == 3) {
                    break;
                }
            case 3:
                db.execSQL(SQL_V4_ADD_DATE_ADDED_COLUMN);
        }
    }

    /**
     * For an empty table moveToFirst fails and isAfterLast is already true, so the loop is skipped
     * and an empty list comes back.
     */
    public static List<OtpAccount> getOtpAccountList() {
        List<OtpAccount> otpAccountList = new ArrayList<>();
        OtpAccountDbHelper instance = getInstance();

        SQLiteDatabase db = instance.getReadableDatabase();
        String sql = SQL_SELECT_OTP_ACCOUNT_LIST;
        // Uses SELECT *, so each column is found by name with getColumnIndex rather than by
        // position.
        Cursor cursor = db.rawQuery(sql, null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            OtpAccount otpAccount = new OtpAccount();
            otpAccount.setId(cursor.getLong(cursor.getColumnIndex(OtpAccountTable._ID)));
            otpAccount.setAccount(cursor.getString(cursor.getColumnIndex(OtpAccountTable.COLUMN_ACCOUNT)));
            otpAccount.setIssuer(cursor.getString(cursor.getColumnIndex(OtpAccountTable.COLUMN_ISSUER)));

            //Note: Will not print secret in the log messages
            otpAccount.setSecret(cursor.getString(cursor.getColumnIndex(OtpAccountTable.COLUMN_SECRET)));

            otpAccount.setCounter(cursor.getInt(cursor.getColumnIndex(OtpAccountTable.COLUMN_COUNTER)));
            // The OTP type is stored as a plain integer and converted back through setTypeValue.
            otpAccount.setTypeValue(cursor.getInt(cursor.getColumnIndex(OtpAccountTable.COLUMN_OTP_TYPE)));
            otpAccount.setDigitLength(cursor.getInt(cursor.getColumnIndex(OtpAccountTable.COLUMN_DIGIT_LENGTH)));
            otpAccount.setTimeStep(cursor.getInt(cursor.getColumnIndex(OtpAccountTable.COLUMN_TIME_STEP)));
            otpAccount.setStartTimeSecsT0(cursor.getInt(cursor.getColumnIndex(OtpAccountTable.COLUMN_START_TIME)));

            otpAccountList.add(otpAccount);
        }
        // Only the cursor is closed; the database itself stays open and is managed by the helper.
        cursor.close();
        return otpAccountList;
    }

    /**
     * @param label String
     * @return long - Returns -1 if it doesn't exist
     */
    private long labelExists(String label) {
        // -1 cannot clash with an automatically assigned _ID, because those start at 1.
        long idFound = -1;

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(SQL_OTPAUTH_LABEL_EXISTS, new String[]{label});

        //Loop will never execute if cursor is empty
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // Takes only the first matching row; any further rows with the same label are ignored.
            idFound = cursor.getLong(cursor.getColumnIndex(OtpAccountTable._ID));
            break;
        }
        cursor.close();
        return idFound;
    }

    private boolean labelAndSecretExists(String label, String secret) {
        boolean exists = false;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(SQL_OTPAUTH_LABEL_AND_SECRET_EXISTS, new String[]{label, secret});
        // Any matching row, one or more, counts as existing.
        if (cursor.getCount() > 0) {
            exists = true;
        }
        cursor.close();
        return exists;
    }

    /**
     * Example: for a new label the account is inserted, gets its new id and NO is returned. If
     * label "x" is already stored with the same secret, DUPLICATE is returned; with a different
     * secret, DUPLICATE_NEW_KEY is returned. In both duplicate cases nothing is written.
     */
    public static Exists saveIfDoesNotExist(OtpAccount otpAccount) {
        OtpAccountDbHelper instance = getInstance();
        Exists exists = Exists.NO;
        long id = instance.labelExists(otpAccount.getLabel());
        if (id < 0) {
            exists = Exists.NO;
            instance.insertOtpAccount(otpAccount);
        } else {
            // Points the caller's object at the existing row, so that row can then be updated or
            // deleted by id.
            otpAccount.setId(id);
            //Duplicate
            if (instance.labelAndSecretExists(otpAccount.getLabel(), otpAccount.getSecret())) {
                //Same Secret
                exists = Exists.DUPLICATE;

            } else { //Duplicate but Secret is different
                exists = Exists.DUPLICATE_NEW_KEY;

            }
        }
        return exists;
    }

    /**
     * Inserts without any duplicate check, unlike saveIfDoesNotExist.
     */
    public static void addOtpAccount(OtpAccount otpAccount) {
        OtpAccountDbHelper instance = getInstance();
        instance.insertOtpAccount(otpAccount);
    }

    /**
     * Writes one row inside a transaction. created_ts is left to its column default, and label is
     * taken from the account object.
     */
    private void insertOtpAccount(OtpAccount otpAccount) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put(OtpAccountTable.COLUMN_LABEL, otpAccount.getLabel());
            values.put(OtpAccountTable.COLUMN_ACCOUNT, otpAccount.getAccount());
            values.put(OtpAccountTable.COLUMN_ISSUER, otpAccount.getIssuer());
            values.put(OtpAccountTable.COLUMN_SECRET, otpAccount.getSecret());
            values.put(OtpAccountTable.COLUMN_COUNTER, otpAccount.getCounter());
            values.put(OtpAccountTable.COLUMN_OTP_TYPE, otpAccount.getTypeValue());
            values.put(OtpAccountTable.COLUMN_DIGIT_LENGTH, otpAccount.getDigitLength());
            values.put(OtpAccountTable.COLUMN_TIME_STEP, otpAccount.getTimeStep());
            values.put(OtpAccountTable.COLUMN_START_TIME, otpAccount.getStartTimeSecsT0());

            // SQLiteDatabase.insert returns -1 on failure, and that -1 is then stored as the
            // account's id.
            long id = db.insert(OtpAccountTable.TABLE_NAME, null, values);
            otpAccount.setId(id);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Converts the id to a String because whereArgs holds only strings; a null counter stores
     * NULL.
     */
    public static void updateCounter(long id, Integer counter) {
        OtpAccountDbHelper instance = getInstance();
        instance.updateCounter(String.valueOf(id), counter);
    }

    private void updateCounter(String id, Integer counter) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // New map of values, where column names are the keys
            ContentValues updateValues = new ContentValues();
            updateValues.put(OtpAccountTable.COLUMN_COUNTER, counter);

            //take the account id to update and then do the update here
            String[] whereArgs = {id};
            // If no row has this id, nothing changes, and the returned row count is ignored.
            db.update(OtpAccountTable.TABLE_NAME, updateValues, WHERE_OTP_ACCOUNT_ID, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Changes only the account column; label and issuer keep their stored values.
     */
    public static void updateAccountName(long id, String accountName) {
        OtpAccountDbHelper instance = getInstance();
        instance.updateAccountName(String.valueOf(id), accountName);
    }

    private void updateAccountName(String id, String accountName) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // New map of values, where column names are the keys
            ContentValues updateValues = new ContentValues();
            updateValues.put(OtpAccountTable.COLUMN_ACCOUNT, accountName);

            //take the account id to update and then do the update here
            String[] whereArgs = {id};
            db.update(OtpAccountTable.TABLE_NAME, updateValues, WHERE_OTP_ACCOUNT_ID, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes by the object's id; an id not in the table deletes nothing.
     */
    public static void delete(OtpAccount otpAccount) {
        // Delete from the table
        OtpAccountDbHelper instance = getInstance();
        instance.delete(otpAccount.getId());
    }

    private void delete(long id) {
        // Delete from the table
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(OtpAccountTable.TABLE_NAME, WHERE_OTP_ACCOUNT_ID, new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Log tag used by dumpTable.
     */
    private static final String TAG = OtpAccountDbHelper.class.getSimpleName();


    /**
     * Output the contents of the otp table to the log in debug mode
     * <p>
     * useful for debugging code
     */
    public void dumpTable() {
        // Every value is read with getString, so numbers are logged as text and NULL values as
        // "null". The secret is replaced by a fixed placeholder, and label is not logged.
        Log.v(TAG, "dumpTable([]): START");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + OtpAccountTable.TABLE_NAME, null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            //Never print secret in the logs
            Log.d(TAG, "dumpTable: " +
                    "\n_id: " + cursor.getString(cursor.getColumnIndex(BaseColumns._ID)) +
                    "\naccount: " + cursor.getString(cursor.getColumnIndex(OtpAccountTable.COLUMN_ACCOUNT)) +
                    "\nissuer: " + cursor.getString(cursor.getColumnIndex(OtpAccountTable.COLUMN_ISSUER)) +
                    "\nsecret: <<< it's secret >>>" +
                    "\ncounter: " + cursor.getString(cursor.getColumnIndex(OtpAccountTable.COLUMN_COUNTER)) +
                    "\ntype: " + cursor.getString(cursor.getColumnIndex(OtpAccountTable.COLUMN_OTP_TYPE)) +
                    "\ndigit_length: " + cursor.getString(cursor.getColumnIndex(OtpAccountTable.COLUMN_DIGIT_LENGTH)) +
                    "\ntime_step: " + cursor.getString(cursor.getColumnIndex(OtpAccountTable.COLUMN_TIME_STEP)) +
                    "\nstart_time: " + cursor.getString(cursor.getColumnIndex(OtpAccountTable.COLUMN_START_TIME))+
                    "\ncreated_ts: " + cursor.getString(cursor.getColumnIndex(OtpAccountTable.COLUMN_CREATED_TS)));
        }
        cursor.close();
        Log.v(TAG, "dumpTable([]): END");
    }
}
