/*
 * Defines the key/value SQLite table named by ConfigTable.TABLE_NAME, with key as the primary key.
 * Create and drop use IF NOT EXISTS and IF EXISTS, so calling either one again is harmless.
 */
package com.tencent.klevin.db;

import android.database.sqlite.SQLiteDatabase;

import com.tencent.klevin.base.log.Logger;
import com.tencent.klevin.storage.sqlite.DbHelper;
import com.tencent.klevin.storage.sqlite.DbTable;

/**
 * Key/value entries, stored in the table named ConfigTable.TABLE_NAME.
 */
public class EntryTable extends DbTable {

    @Override
    public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + ConfigTable.TABLE_NAME + " (key TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + ConfigTable.TABLE_NAME);
    }

    @Override
    public void init(DbHelper helper) {
        // Only logs; no rows are touched.
        Logger.info("KLEVINSDK_db", "init " + ConfigTable.TABLE_NAME);
    }
}
