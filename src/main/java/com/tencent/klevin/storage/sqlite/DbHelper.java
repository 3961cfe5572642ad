/*
 * Adapts SQLiteOpenHelper so that a subclass supplies all schema work. The open helper calls
 * onCreate when the file is new, and onUpgrade or onDowngrade when the stored version differs from
 * the version given here. Each callback passes straight to its abstract counterpart.
 */
package com.tencent.klevin.storage.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLiteOpenHelper whose create, upgrade and downgrade hand over to the subclass's table work.
 */
public abstract class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradeDatabase(db, oldVersion, newVersion);
    }

    /**
     * Overriding this replaces SQLiteOpenHelper's default, which throws on a version downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        downgradeDatabase(db, oldVersion, newVersion);
    }

    protected abstract void createTables(SQLiteDatabase db);

    protected abstract void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion);

    protected abstract void downgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion);
}
