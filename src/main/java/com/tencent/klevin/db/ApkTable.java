package com.tencent.klevin.db;

import android.database.sqlite.SQLiteDatabase;

import com.tencent.klevin.storage.sqlite.DbHelper;
import com.tencent.klevin.storage.sqlite.DbTable;

public class ApkTable extends DbTable {

    @Override
    public void createTable(SQLiteDatabase db) {
        throw new UnsupportedOperationException("issue #7: ApkTable");
    }

    @Override
    public void dropTable(SQLiteDatabase db) {
        throw new UnsupportedOperationException("issue #7: ApkTable");
    }

    @Override
    public void init(DbHelper helper) {
        throw new UnsupportedOperationException("issue #7: ApkTable");
    }
}
