package com.mellador.stat;

/**
 * Where the id suppliers report what went wrong: the SDK's error log.
 */
class ErrorReporter {
    private static final String TAG = "DeviceId";

    static void logException(Exception e) {
        UnionLog.logError(TAG, String.valueOf(e));
    }

    static void logMessage(String msg) {
        UnionLog.logError(TAG, msg);
    }
}
