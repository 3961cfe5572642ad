/*
 * Error logging behind a static switch that is on by default.
 */
package com.mellador.stat;

import android.util.Log;

public class UnionLog {

    private static boolean logEnabled = true;

    /**
     * Every message is logged under this one tag, and the caller's tag goes into the text:
     * logError("Pay", "fail") logs "tag : Pay, msg : fail".
     */
    private static String TAG = "UnionSdk";

    public static void setEnabled(boolean isEnabled) {
        logEnabled = isEnabled;
    }


    /**
     * 输出错误级别日志
     *
     * @param tag 标签
     * @param msg 内容
     */
    public static void logError(String tag, String msg) {
        try {
            if (logEnabled) {
                Log.e(TAG, "tag : " + tag + ", msg : " + msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
