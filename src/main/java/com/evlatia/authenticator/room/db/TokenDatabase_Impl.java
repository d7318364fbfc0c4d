/*
 * Supplies the concrete token database. d assembles an open callback for schema version 7: its a
 * method creates the four tables plus a master row holding an identity hash, and its b method
 * compares each live table with the expected columns, foreign keys and indices. d then returns a
 * helper built from the configuration's context and name. c lists the same four tables, e records
 * that TokenDao needs no type converters, and tokenDao lazily builds one DAO that shares this
 * database.
 */
package com.evlatia.authenticator.room.db;

import android.content.Context;

import d1.g_2;
import d1.l_2;
import d1.o_2;

import dao.TokenDao;
import dao.TokenDao_Impl;

import f1.e_2;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class TokenDatabase_Impl extends TokenDatabase {
  /**
   * Volatile so that the unlocked first check in tokenDao never sees a partly constructed DAO.
   */
  public volatile TokenDao _tokenDao;

  @Override
  public g1.b_2 d(g_2 config) {
    // The 7 matches the end of the 1-to-7 migration chain in TokenDatabase.
    final o_2 _openCallback = new o_2(config, new o_2.a_2(7) {
      @Override
      public void a(g1.a_2 _db) {
        _db.x("CREATE TABLE IF NOT EXISTS `token` (`device_id` TEXT NOT NULL, `issuer` TEXT NOT NULL, `name` TEXT NOT NULL, `exportable` INTEGER NOT NULL, `tenant_account` TEXT, `username` TEXT, `printed_serial_number` TEXT, `server` TEXT, `require_authentication` INTEGER NOT NULL, `created_ts` INTEGER NOT NULL, PRIMARY KEY(`device_id`))");
        // Deleting a token row cascades to its otp_token row, and push_token does the same on the
        // next line; update_token has no such link, so its rows outlive the token.
        _db.x("CREATE TABLE IF NOT EXISTS `otp_token` (`device_id` TEXT NOT NULL, `secret` TEXT NOT NULL, `counter` INTEGER NOT NULL, `digit_length` INTEGER NOT NULL, `otp_type` INTEGER NOT NULL, `algorithm` TEXT, `start_time` INTEGER NOT NULL, `time_step` INTEGER NOT NULL, `created_ts` INTEGER NOT NULL, PRIMARY KEY(`device_id`), FOREIGN KEY(`device_id`) REFERENCES `token`(`device_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.x("CREATE TABLE IF NOT EXISTS `push_token` (`device_id` TEXT NOT NULL, `provision_token` TEXT NOT NULL, `sign_counter` INTEGER NOT NULL, `created_ts` INTEGER NOT NULL, PRIMARY KEY(`device_id`), FOREIGN KEY(`device_id`) REFERENCES `token`(`device_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.x("CREATE TABLE IF NOT EXISTS `update_token` (`device_id` TEXT NOT NULL, `server` TEXT NOT NULL, `update_push_user_device_json` TEXT NOT NULL, `retry_count` INTEGER NOT NULL, `created_ts` INTEGER NOT NULL, PRIMARY KEY(`device_id`))");
        // The identity hash written here is the same string passed as the first hash at the end of
        // this callback, so the two must change together whenever the schema changes.
        _db.x("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.x("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '58be9e6705361c417f1747fcc249d733')");
      }

      // Validation checks the tables in the order token, otp_token, push_token, update_token and
      // returns a failure at the first mismatch. The failure message names the table, its entity
      // class, and the expected and found layouts.
      @Override
      public o_2.b_2 b(g1.a_2 _db) {
        final HashMap<String, e_2.a_2> _columnsToken = new HashMap<String, e_2.a_2>(10);
        // Each column entry mirrors the CREATE statement: the third argument is true exactly where
        // the column is NOT NULL, and the fourth is 1 only for the primary key. For example,
        // tenant_account is declared without NOT NULL, so it is passed false and 0.
        _columnsToken.put("device_id", new e_2.a_2("device_id", "TEXT", true, 1, null, 1));
        _columnsToken.put("issuer", new e_2.a_2("issuer", "TEXT", true, 0, null, 1));
        _columnsToken.put("name", new e_2.a_2("name", "TEXT", true, 0, null, 1));
        _columnsToken.put("exportable", new e_2.a_2("exportable", "INTEGER", true, 0, null, 1));
        _columnsToken.put("tenant_account", new e_2.a_2("tenant_account", "TEXT", false, 0, null, 1));
        _columnsToken.put("username", new e_2.a_2("username", "TEXT", false, 0, null, 1));
        _columnsToken.put("printed_serial_number", new e_2.a_2("printed_serial_number", "TEXT", false, 0, null, 1));
        _columnsToken.put("server", new e_2.a_2("server", "TEXT", false, 0, null, 1));
        _columnsToken.put("require_authentication", new e_2.a_2("require_authentication", "INTEGER", true, 0, null, 1));
        _columnsToken.put("created_ts", new e_2.a_2("created_ts", "INTEGER", true, 0, null, 1));
        // token has no foreign keys or indices, so both sets stay empty and the live table must
        // report none.
        final HashSet<e_2.b_2> _foreignKeysToken = new HashSet<e_2.b_2>(0);
        final HashSet<e_2.d_2> _indicesToken = new HashSet<e_2.d_2>(0);
        final e_2 _infoToken = new e_2("token", _columnsToken, _foreignKeysToken, _indicesToken);
        // Reads the actual layout of the token table from the open database for comparison.
        final e_2 _existingToken = e_2.a(_db, "token");
        if (!_infoToken.equals(_existingToken)) {
          return new o_2.b_2(false, "token(com.evlatia.authenticator.room.entity.Token).\n"
                  + " Expected:\n" + _infoToken + "\n"
                  + " Found:\n" + _existingToken);
        }
        final HashMap<String, e_2.a_2> _columnsOtpToken = new HashMap<String, e_2.a_2>(9);
        _columnsOtpToken.put("device_id", new e_2.a_2("device_id", "TEXT", true, 1, null, 1));
        _columnsOtpToken.put("secret", new e_2.a_2("secret", "TEXT", true, 0, null, 1));
        _columnsOtpToken.put("counter", new e_2.a_2("counter", "INTEGER", true, 0, null, 1));
        _columnsOtpToken.put("digit_length", new e_2.a_2("digit_length", "INTEGER", true, 0, null, 1));
        _columnsOtpToken.put("otp_type", new e_2.a_2("otp_type", "INTEGER", true, 0, null, 1));
        _columnsOtpToken.put("algorithm", new e_2.a_2("algorithm", "TEXT", false, 0, null, 1));
        _columnsOtpToken.put("start_time", new e_2.a_2("start_time", "INTEGER", true, 0, null, 1));
        _columnsOtpToken.put("time_step", new e_2.a_2("time_step", "INTEGER", true, 0, null, 1));
        _columnsOtpToken.put("created_ts", new e_2.a_2("created_ts", "INTEGER", true, 0, null, 1));
        final HashSet<e_2.b_2> _foreignKeysOtpToken = new HashSet<e_2.b_2>(1);
        // The two action strings follow the DDL's ON DELETE CASCADE and ON UPDATE NO ACTION, in
        // that order. Both column lists hold device_id because the key references the column of
        // the same name in token.
        _foreignKeysOtpToken.add(new e_2.b_2("token", "CASCADE", "NO ACTION", Arrays.asList("device_id"), Arrays.asList("device_id")));
        final HashSet<e_2.d_2> _indicesOtpToken = new HashSet<e_2.d_2>(0);
        final e_2 _infoOtpToken = new e_2("otp_token", _columnsOtpToken, _foreignKeysOtpToken, _indicesOtpToken);
        final e_2 _existingOtpToken = e_2.a(_db, "otp_token");
        if (!_infoOtpToken.equals(_existingOtpToken)) {
          return new o_2.b_2(false, "otp_token(com.evlatia.authenticator.room.entity.OtpToken).\n"
                  + " Expected:\n" + _infoOtpToken + "\n"
                  + " Found:\n" + _existingOtpToken);
        }
        final HashMap<String, e_2.a_2> _columnsPushToken = new HashMap<String, e_2.a_2>(4);
        _columnsPushToken.put("device_id", new e_2.a_2("device_id", "TEXT", true, 1, null, 1));
        _columnsPushToken.put("provision_token", new e_2.a_2("provision_token", "TEXT", true, 0, null, 1));
        _columnsPushToken.put("sign_counter", new e_2.a_2("sign_counter", "INTEGER", true, 0, null, 1));
        _columnsPushToken.put("created_ts", new e_2.a_2("created_ts", "INTEGER", true, 0, null, 1));
        final HashSet<e_2.b_2> _foreignKeysPushToken = new HashSet<e_2.b_2>(1);
        _foreignKeysPushToken.add(new e_2.b_2("token", "CASCADE", "NO ACTION", Arrays.asList("device_id"), Arrays.asList("device_id")));
        final HashSet<e_2.d_2> _indicesPushToken = new HashSet<e_2.d_2>(0);
        final e_2 _infoPushToken = new e_2("push_token", _columnsPushToken, _foreignKeysPushToken, _indicesPushToken);
        final e_2 _existingPushToken = e_2.a(_db, "push_token");
        if (!_infoPushToken.equals(_existingPushToken)) {
          return new o_2.b_2(false, "push_token(com.evlatia.authenticator.room.entity.PushToken).\n"
                  + " Expected:\n" + _infoPushToken + "\n"
                  + " Found:\n" + _existingPushToken);
        }
        final HashMap<String, e_2.a_2> _columnsUpdateToken = new HashMap<String, e_2.a_2>(5);
        _columnsUpdateToken.put("device_id", new e_2.a_2("device_id", "TEXT", true, 1, null, 1));
        _columnsUpdateToken.put("server", new e_2.a_2("server", "TEXT", true, 0, null, 1));
        // update_push_user_device_json is NOT NULL, so an upgraded store that left it nullable
        // fails here even when every column is present.
        _columnsUpdateToken.put("update_push_user_device_json", new e_2.a_2("update_push_user_device_json", "TEXT", true, 0, null, 1));
        _columnsUpdateToken.put("retry_count", new e_2.a_2("retry_count", "INTEGER", true, 0, null, 1));
        _columnsUpdateToken.put("created_ts", new e_2.a_2("created_ts", "INTEGER", true, 0, null, 1));
        final HashSet<e_2.b_2> _foreignKeysUpdateToken = new HashSet<e_2.b_2>(0);
        final HashSet<e_2.d_2> _indicesUpdateToken = new HashSet<e_2.d_2>(0);
        final e_2 _infoUpdateToken = new e_2("update_token", _columnsUpdateToken, _foreignKeysUpdateToken, _indicesUpdateToken);
        final e_2 _existingUpdateToken = e_2.a(_db, "update_token");
        if (!_infoUpdateToken.equals(_existingUpdateToken)) {
          return new o_2.b_2(false, "update_token(com.evlatia.authenticator.room.entity.UpdateToken).\n"
                  + " Expected:\n" + _infoUpdateToken + "\n"
                  + " Found:\n" + _existingUpdateToken);
        }
        // Reached only when all four tables match.
        return new o_2.b_2(true, null);
      }
    }, "58be9e6705361c417f1747fcc249d733", "2be84d5f29b24e68ba0dae60e536ef32");
    final Context _context = config.b;
    final String _name = config.c;
    // A null context is rejected here with this message, before the helper is built.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    return new h1.b_2(_context, _name, _openCallback, false);
  }

  @Override
  public l_2 c() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Passes the four table names with empty shadow-table and view maps; a new table has to be
    // added both here and in the callback above.
    return new l_2(this, _shadowTablesMap, _viewTables, "token","otp_token","push_token","update_token");
  }

  @Override
  public Map<Class<?>, List<Class<?>>> e() {
    final HashMap<Class<?>, List<Class<?>>> _typeConverters = new HashMap<Class<?>, List<Class<?>>>();
    // TokenDao maps to an empty list, recording that it needs no type converters.
    _typeConverters.put(TokenDao.class, Collections.emptyList());
    return _typeConverters;
  }

  /**
   * Uses double-checked locking on this instance: the unlocked read returns quickly once the DAO
   * is set, and the check inside the lock keeps two threads from each creating a TokenDao_Impl.
   */
  @Override
  public TokenDao tokenDao() {
    if (_tokenDao != null) {
      return _tokenDao;
    } else {
      synchronized(this) {
        if(_tokenDao == null) {
          _tokenDao = new TokenDao_Impl(this);
        }
        return _tokenDao;
      }
    }
  }
}
