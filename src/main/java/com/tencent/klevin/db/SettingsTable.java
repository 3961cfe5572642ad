package com.tencent.klevin.db;

public class SettingsTable {

    /** The name of the table CacheTable creates; AdDatabaseHelper keys that table by it. */
    public static final String TABLE_NAME = "settings";
}
