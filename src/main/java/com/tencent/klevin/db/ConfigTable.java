package com.tencent.klevin.db;

public class ConfigTable {

    /** The name of the table EntryTable creates; AdDatabaseHelper keys that table by it. */
    public static final String TABLE_NAME = "config";
}
