/*
 * Sends error messages to UnionLog.logError, always under the tag StatSdk.
 */
package com.mellador.stat.utils;

import com.mellador.stat.UnionLog;

public class Log {

    public static void e(String msg) {
        UnionLog.logError("StatSdk", msg);
    }
}
