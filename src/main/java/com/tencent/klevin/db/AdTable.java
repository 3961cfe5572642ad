package com.tencent.klevin.db;

public class AdTable {

    public static final String TABLE_NAME = "ad";
}
