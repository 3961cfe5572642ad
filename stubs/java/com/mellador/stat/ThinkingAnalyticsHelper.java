package com.mellador.stat;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ThinkingData tracking SDK (served by no registry this build reaches): it
 * logs the app id and server it starts with.
 */
public class ThinkingAnalyticsHelper {
    private static final ThinkingAnalyticsHelper INSTANCE = new ThinkingAnalyticsHelper();

    public static ThinkingAnalyticsHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, String serverUrl) {
        Log.i("ThinkingAnalytics", "init appId=" + appId + " server=" + serverUrl);
    }
}
