package com.tencent.klevin.storage.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        throw new UnsupportedOperationException("issue #7: DbHelper");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new UnsupportedOperationException("issue #7: DbHelper");
    }

    protected abstract void createTables(SQLiteDatabase db);

    protected abstract void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion);

    protected abstract void downgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion);
}
