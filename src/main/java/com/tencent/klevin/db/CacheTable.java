package com.tencent.klevin.db;

import android.database.sqlite.SQLiteDatabase;

import com.tencent.klevin.base.log.Logger;
import com.tencent.klevin.storage.sqlite.DbHelper;
import com.tencent.klevin.storage.sqlite.DbTable;

/**
 * Cached values with an expiry time (milliseconds since the epoch), stored in the table named
 * SettingsTable.TABLE_NAME.
 */
public class CacheTable extends DbTable {

    @Override
    public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SettingsTable.TABLE_NAME + " (key TEXT PRIMARY KEY, value TEXT, expire_time INTEGER)");
    }

    @Override
    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + SettingsTable.TABLE_NAME);
    }

    /**
     * Clears the entries that have expired.
     */
    @Override
    public void init(DbHelper helper) {
        int count = helper.getWritableDatabase().delete(SettingsTable.TABLE_NAME, "expire_time < ?",
                new String[]{String.valueOf(System.currentTimeMillis())});
        Logger.info("KLEVINSDK_db", "init " + SettingsTable.TABLE_NAME + ", expired rows cleared: " + count);
    }
}
