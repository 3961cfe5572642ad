/*
 * The contract for each table class: create, drop, and an init step that receives the helper.
 */
package com.tencent.klevin.storage.sqlite;

import android.database.sqlite.SQLiteDatabase;

public abstract class DbTable {

    public abstract void createTable(SQLiteDatabase db);

    public abstract void dropTable(SQLiteDatabase db);

    public abstract void init(DbHelper helper);
}
