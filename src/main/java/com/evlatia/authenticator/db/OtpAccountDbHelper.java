/*
 * Opens the OtpAccount.db SQLite file, which holds one otp_db table of OTP accounts, and migrates
 * older files up to version 6. New installs get the full table from onCreate; existing files go
 * through onUpgrade, whose cases fall through so each step from the old version onward runs in
 * order. The last step rewrites each stored secret through encryptSecret, which subclasses supply.
 * The Exists enum names duplicate outcomes for callers that check accounts.
 */
package com.evlatia.authenticator.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Keep;

import entity.OtpAccount;
import app.BaseApplication;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class OtpAccountDbHelper extends SQLiteOpenHelper {
    public static final int DEFAULT_VALUE = 0;

    /** The current database version. */
    private static final int DEFAULT_VERSION            = 6;
    /** The initial version. */
    private static final int INITIAL_VERSION            = 1;
    /** Implements the account issuer separation. */
    private static final int ISSUER_SEPARATION_VERSION  = 2;
    /** Implements the account label. */
    private static final int EMAIL_ADDRESS_VERSION      = 3;
    /** Implements the account created timestamp. */
    private static final int CREATED_TIM_VERSION        = 4;
    /** Implements the account provisioned device id. */
    private static final int DEVICE_ID_VERSION          = 5;

    /**
     * Static enumeration definition for allowable duplicate statuses
     **/
    @Keep
    public static enum Exists {
        NO,                 //No duplicate
        DUPLICATE,          //Duplicate without new key
        DUPLICATE_NEW_KEY   //Duplicate with new key
    }

    /**
     * Takes the application context from BaseApplication, so the helper is built without a Context
     * argument; the version passed here decides whether onUpgrade runs when the file is first
     * opened.
     */
    public OtpAccountDbHelper() {
        super(BaseApplication.getAppContext(), "OtpAccount.db", null, DEFAULT_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // A fresh database gets every column at once, including the issuer, label, created_ts and
        // device_id columns that upgrades add one by one, and onUpgrade does not run afterwards.
        // Defaults give 6 digits, a 30 time step and a zero counter.
        String ddl = "CREATE TABLE otp_db ("
            + "_id INTEGER PRIMARY KEY,"
            + "label TEXT NOT NULL, "
            + "account TEXT NOT NULL, "           // account field
            + "issuer TEXT NULL, "                 // issuer field
            + "secret TEXT NOT NULL, "            // secret
            + "counter INTEGER DEFAULT 0, "       // counter
            + "digit_length INTEGER DEFAULT 6, "  // digit
            + "start_time INTEGER DEFAULT 0, "    // startTime
            + "time_step INTEGER DEFAULT 30, "    // timeWindow
            + "type INTEGER, "                    // type
            + "created_ts TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, "
            + "device_id TEXT NULL "              // device id
        + ")";

        database.execSQL(ddl);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // No case ends in break, so execution falls through: an oldVersion of 3 adds created_ts,
        // then device_id, then encrypts the secrets. Each newVersion check stops the chain once
        // the requested version is reached; with DEFAULT_VERSION at 6 none of them fire.
        switch (oldVersion) {
            case INITIAL_VERSION: {
                database.execSQL("ALTER TABLE otp_db ADD issuer TEXT NULL");

                if (newVersion == ISSUER_SEPARATION_VERSION) {
                    return;
                }
            }
            case ISSUER_SEPARATION_VERSION: {
                database.execSQL("ALTER TABLE otp_db ADD label TEXT NULL");

                if (newVersion == EMAIL_ADDRESS_VERSION) {
                    return;
                }
            }
            case EMAIL_ADDRESS_VERSION: {
                // Unlike the fresh schema, this added created_ts has no default, so existing rows
                // hold NULL there.
                database.execSQL("ALTER TABLE otp_db ADD created_ts TIMESTAMP");

                if (newVersion == CREATED_TIM_VERSION) {
                    return;
                }
            }
            case CREATED_TIM_VERSION: {
                database.execSQL("ALTER TABLE otp_db ADD device_id TEXT NULL");

                if (newVersion == DEVICE_ID_VERSION) {
                    return;
                }
            }
            case DEVICE_ID_VERSION: {
                // encrypt the stored secrets
                database.beginTransaction();
                try {
                    Cursor cursor = database.rawQuery("SELECT _id, secret FROM otp_db", null);
                    // On an empty table moveToFirst fails and isAfterLast is already true, so no
                    // accounts are collected and nothing is updated.
                    cursor.moveToFirst();

                    ArrayList<OtpAccount> otpAccounts = new ArrayList<>();
                    while(!cursor.isAfterLast()) {
                        OtpAccount otpAccount = new OtpAccount();
                        otpAccount.id = cursor.getLong(cursor.getColumnIndex("_id"));
                        otpAccount.secret = cursor.getString(cursor.getColumnIndex("secret"));

                        otpAccounts.add(otpAccount);
                        cursor.moveToNext();
                    }

                    cursor.close();

                    for (OtpAccount account : otpAccounts) {
                        String encryptedSecret = encryptSecret(account.decodeSecret());

                        ContentValues values = new ContentValues();
                        values.put("secret", encryptedSecret);
                        database.update("otp_db", values, "_id=?", new String[] { Long.toString(account.id) });
                    }

                    database.setTransactionSuccessful();
                }
                catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException
                    | UnrecoverableEntryException | KeyStoreException | BadPaddingException
                    | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
                    // On any listed crypto or keystore exception the stack trace is printed and
                    // setTransactionSuccessful is skipped, so endTransaction does not commit the
                    // rewritten secrets; onUpgrade then returns normally.
                    e.printStackTrace();
                }
                finally {
                    database.endTransaction();
                }
            }
        }
    }

    /**
     * Subclass hook: takes the raw secret bytes and returns the text stored in the secret column;
     * all its checked exceptions are among those onUpgrade catches.
     */
    public abstract String encryptSecret(byte[] secret)
        throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException,
        BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
}
