/*
 * Provides one shared token database named token_db and hands out its TokenDao. The database is
 * built lazily from the application context, with migrations covering versions 1 through 7.
 */
package com.evlatia.authenticator.room.db;

import android.content.Context;

import app.BaseApplication;

import d1.n_2;

import dao.TokenDao;

import migration.Migration1To2;
import migration.Migration2To3;
import migration.Migration3To4;
import migration.Migration4To5;
import migration.Migration5To6;
import migration.Migration6To7;

public abstract class TokenDatabase extends n_2
{
    /**
     * Volatile so that the double-checked locking in getTokenDao, which re-tests the field inside
     * the class lock, never reads a half-built instance.
     */
    public static volatile TokenDatabase instance;
    public abstract TokenDao tokenDao();

    private static void buildDatabase(Context context)
    {
        Context applicationContext = context.getApplicationContext();
        n_2.a_2 builder = new n_2.a_2<>(applicationContext, TokenDatabase.class, "token_db");
        // Each migration advances one version, chaining 1 to 7 so that a store at any of those
        // versions can reach version 7.
        builder.a(new Migration1To2(1, 2),
                  new Migration2To3(2, 3),
                  new Migration3To4(3, 4),
                  new Migration4To5(4, 5),
                  new Migration5To6(5, 6),
                  new Migration6To7(6, 7));
        instance = (TokenDatabase) builder.b();
    }

    public static TokenDao getTokenDao()
    {
        Context context = BaseApplication.getContext();
        if (instance == null) synchronized (TokenDatabase.class) {
            if (instance == null) buildDatabase(context); }
        return instance.tokenDao();
    }
}
