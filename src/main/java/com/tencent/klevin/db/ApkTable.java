/*
 * Defines the SQLite table named by AdTable.TABLE_NAME, keyed by url, with a package name and file
 * path for each row. Create and drop are guarded with IF NOT EXISTS and IF EXISTS, so repeating
 * either one does not fail.
 */
package com.tencent.klevin.db;

import android.database.sqlite.SQLiteDatabase;

import com.tencent.klevin.base.log.Logger;
import com.tencent.klevin.storage.sqlite.DbHelper;
import com.tencent.klevin.storage.sqlite.DbTable;

/**
 * Downloaded ad packages, stored in the table named AdTable.TABLE_NAME.
 */
public class ApkTable extends DbTable {

    @Override
    public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + AdTable.TABLE_NAME + " (url TEXT PRIMARY KEY, package_name TEXT, file_path TEXT)");
    }

    @Override
    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + AdTable.TABLE_NAME);
    }

    @Override
    public void init(DbHelper helper) {
        // Only logs the table name; no rows are read or changed.
        Logger.info("KLEVINSDK_db", "init " + AdTable.TABLE_NAME);
    }
}
