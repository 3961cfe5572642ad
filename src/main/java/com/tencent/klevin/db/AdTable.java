package com.tencent.klevin.db;

public class AdTable {

    /** The name of the table ApkTable creates; AdDatabaseHelper keys that table by it. */
    public static final String TABLE_NAME = "ad";
}
