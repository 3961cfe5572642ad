package com.tencent.klevin.db;

public class ConfigTable {

    public static final String TABLE_NAME = "config";
}
