package com.mellador.stat.utils;

public class Log {

    public static void e(String msg) {
        throw new UnsupportedOperationException("issue #4: Log");
    }
}
