package com.mellador.stat;

import android.content.Context;

import java.util.LinkedHashMap;

/**
 * The event statistics module. WonderSdkCore, UmengLifecycleHelper and SplashActivity reach it by
 * reflection; CommonSdk queues events through addEvent.
 */
public class StatSdk {

    public static void preInit(Context context, int statInterval) {
        throw new UnsupportedOperationException("issue #4: StatSdk");
    }

    public static void initInternal(Context context) {
        throw new UnsupportedOperationException("issue #4: StatSdk");
    }

    public static void init(Context context) {
        throw new UnsupportedOperationException("issue #4: StatSdk");
    }

    public static void sendImmediately() {
        throw new UnsupportedOperationException("issue #4: StatSdk");
    }

    public static void onResume(Context context) {
        throw new UnsupportedOperationException("issue #4: StatSdk");
    }

    public static void onPause(Context context) {
        throw new UnsupportedOperationException("issue #4: StatSdk");
    }

    public static void onDestroy() {
        throw new UnsupportedOperationException("issue #4: StatSdk");
    }

    /**
     * Stores one event in T_Event for the next send.
     */
    public static void addEvent(String name, String desc, LinkedHashMap<String, String> params) {
        throw new UnsupportedOperationException("issue #4: StatSdk");
    }
}
