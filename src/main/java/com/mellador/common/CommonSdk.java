package com.mellador.common;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.mellador.common.bean.OtherConfig;
import com.mellador.common.callback.CommonSdkCallback;
import com.mellador.stat.GameLauncher;
import com.mellador.stat.LoadingDialog;
import com.mellador.stat.StatEventNames;
import com.mellador.stat.StatSdk;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedHashMap;

/**
 * The SDK's facade for the game: its callback, the applied config and event reporting.
 */
public class CommonSdk {
    private static final CommonSdk INSTANCE = new CommonSdk();

    private CommonSdkCallback commonSdkCallback;
    private OtherConfig otherConfig;

    private CommonSdk() {
    }

    public static CommonSdk getInstance() {
        return INSTANCE;
    }

    /**
     * The game registers its callback here; it then hears every SDK callback instead of the
     * engine script.
     */
    public void setCommonSdkCallback(CommonSdkCallback callback) {
        this.commonSdkCallback = callback;
    }

    public CommonSdkCallback getCommonSdkCallback() {
        return commonSdkCallback;
    }

    public void setOtherConfig(OtherConfig config) {
        this.otherConfig = config;
    }

    /**
     * The applied config asks for real-name auth.
     */
    public boolean isNeedAuth() {
        return otherConfig != null && otherConfig.realNameAuthOpen == 1;
    }

    /**
     * Queues an event for the stat backend.
     */
    public void bmsStatEvent(String eventName, String desc, LinkedHashMap<String, String> params) {
        try {
            StatSdk.addEvent(eventName, desc, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an event to Umeng once Umeng is available.
     */
    public void umengEvent(String eventName, LinkedHashMap<String, Object> params) {
        if (!UmengLifecycleHelper.umengAvailable) {
            return;
        }
        try {
            MobclickAgent.onEventObject(GameLauncher.getAppContext(), eventName, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues an event under its description from StatEventNames; with toUmeng it goes to Umeng
     * too.
     */
    public void logEvent(String eventName, boolean toUmeng, LinkedHashMap<String, String> params) {
        bmsStatEvent(eventName, StatEventNames.eventDescriptions.get(eventName), params);
        if (toUmeng) {
            umengEvent(eventName, params == null ? null : new LinkedHashMap<String, Object>(params));
        }
    }

    /**
     * The channel the app declares in its UM_CHANNEL meta-data, or "" when none.
     */
    public static String getChannel() {
        try {
            ApplicationInfo appInfo = GameLauncher.getAppContext().getPackageManager()
                    .getApplicationInfo(GameLauncher.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                return appInfo.metaData.getString("UM_CHANNEL", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The game entry is gone: stops what runs for it, and the next entry starts afresh.
     */
    public static void destroy() {
        LoadingDialog.getInstance().dismissLoading();
        AntiAddictionManager.getInstance().stopTimer();
        WonderSdkCore.getInstance().resetInstance();
    }
}
