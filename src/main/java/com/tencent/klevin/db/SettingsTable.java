package com.tencent.klevin.db;

public class SettingsTable {

    public static final String TABLE_NAME = "settings";
}
