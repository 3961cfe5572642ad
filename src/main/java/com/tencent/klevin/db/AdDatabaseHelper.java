/*
 * Keeps one process-wide SQLite helper for klevin_ad.db at schema version 4, which owns three
 * DbTable objects in a map keyed by table name. Callers get the singleton, call initTables to pass
 * this helper to each table, and then fetch tables through the typed getters. Any version upgrade
 * or downgrade drops every table and rebuilds it in place of a migration.
 */
package com.tencent.klevin.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.klevin.base.log.Logger;
import com.tencent.klevin.storage.sqlite.DbHelper;
import com.tencent.klevin.storage.sqlite.DbTable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdDatabaseHelper extends DbHelper {
    private static volatile AdDatabaseHelper instance;
    private Map<String, DbTable> tables;
    /**
     * Starts true and is cleared by the first initTables call, so table init runs at most once per
     * process.
     */
    private static volatile boolean tablesReady = true;

    private AdDatabaseHelper(Context context) {
        // Only the application context is kept, so an Activity passed to getInstance is not held
        // by the singleton.
        super(context.getApplicationContext(), "klevin_ad.db", null, 4);
        this.tables = new HashMap<>(4);
        this.tables.put(ConfigTable.TABLE_NAME, new EntryTable());
        this.tables.put(SettingsTable.TABLE_NAME, new CacheTable());
        this.tables.put(AdTable.TABLE_NAME, new ApkTable());
    }

    public static AdDatabaseHelper getInstance(Context context) {
        // Double-checked locking uses the volatile field, so the unlocked check skips the lock
        // once the instance exists. The second check under the lock stops two threads from each
        // building an instance. Only the Context from the first call is used.
        if (instance == null) {
            synchronized (AdDatabaseHelper.class) {
                if (instance == null) {
                    instance = new AdDatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    private void dropAllTables(SQLiteDatabase db) {
        if (db == null) {
            Logger.warn("KLEVINSDK_db", "db is null");
            return;
        }
        try {
            db.beginTransaction();
            for (DbTable table : tables.values()) {
                table.dropTable(db);
            }
            // If any drop throws, this line is skipped, so the endTransaction below rolls back
            // every drop in the batch.
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            // Failures while dropping are ignored; the transaction is still ended below.
        }
        db.endTransaction();
    }

    private void endTransactionSafely(SQLiteDatabase db) {
        try {
            db.endTransaction();
        } catch (Exception e) {
            Logger.error("KLEVINSDK_db", "endTransaction exception", e);
        }
    }

    public ApkTable getAdTable() {
        DbTable table = this.tables.get(AdTable.TABLE_NAME);
        // Returns null when the entry under that key is missing or is not an ApkTable.
        if (table instanceof ApkTable) {
            return (ApkTable) table;
        }
        return null;
    }

    public EntryTable getCacheTable() {
        DbTable table = this.tables.get(ConfigTable.TABLE_NAME);
        if (table instanceof EntryTable) {
            return (EntryTable) table;
        }
        return null;
    }

    public CacheTable getConfigTable() {
        if (this.tables.containsKey(SettingsTable.TABLE_NAME)) {
            DbTable table = this.tables.get(SettingsTable.TABLE_NAME);
            if (table instanceof CacheTable) {
                return (CacheTable) table;
            }
        }
        return null;
    }

    public void initTables() {
        if (!tablesReady) {
            return;
        }
        Iterator<DbTable> it = tables.values().iterator();
        while (it.hasNext()) {
            DbTable table = it.next();
            if (table != null) {
                table.init(this);
            }
        }
        tablesReady = false;
    }

    @Override
    protected void createTables(SQLiteDatabase db) {
        if (db == null) {
            Logger.warn("KLEVINSDK_db", "createTables failed, db is null");
            return;
        }
        try {
            db.beginTransaction();
            Iterator<DbTable> it = tables.values().iterator();
            while (it.hasNext()) {
                it.next().createTable(db);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.error("KLEVINSDK_db", "createTables failed: " + e.getMessage(), e);
        } finally {
            // Ending the transaction in finally closes it even when a createTable throws. Without
            // the success mark, that end rolls the whole batch back.
            endTransactionSafely(db);
        }
    }

    @Override
    protected void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.info("KLEVINSDK_db", "upgradeDatabase oldVersion: " + oldVersion + ", newVersion: " + newVersion);
        // Existing rows are discarded rather than migrated. The drops run first, so createTables
        // builds each table afresh.
        dropAllTables(db);
        createTables(db);
    }

    @Override
    protected void downgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropAllTables(db);
        createTables(db);
    }
}
