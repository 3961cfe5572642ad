/*
 * Ties Umeng analytics setup and SDK hooks to the lifecycle of the game's entry activity, whose
 * class name is read once from GameLauncher. The constructor always pre-initializes Umeng, and it
 * fully initializes Umeng when the SdkStorage privacy flag is already set; otherwise
 * startUmengIfNeeded finishes the init later. Each lifecycle callback compares the activity's
 * class name with the entry name. Creation wraps the window callback and notifies WonderSdkCore,
 * resume and pause start and stop the anti-addiction timer, and destruction tears the SDKs down.
 * StatSdk and UnionSdkUtils are reached only by reflection, and failures there are caught.
 */
package com.mellador.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.mellador.stat.GameLauncher;
import com.mellador.stat.DialogKeyInterceptor;
import com.mellador.stat.SdkConfigManager;
import com.mellador.stat.SdkStorage;
import com.mellador.stat.StatEventNames;
import com.mellador.stat.UnionLog;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONObject;

public class UmengLifecycleHelper implements Application.ActivityLifecycleCallbacks {
    /**
     * Fully qualified class name of the game entry activity; when it is empty, every
     * entry-activity branch in the callbacks is skipped.
     */
    private String mainActivityName;
    private Context appContext;
    /**
     * Tag passed to UnionLog when no Umeng key is found.
     */
    private String logTag = "";
    /**
     * Set only after UMConfigure.init runs, so a pre-init alone leaves it false and
     * startUmengIfNeeded will still run the full init.
     */
    private boolean umengInitialized = false;
    /**
     * Static, so the result of the latest class probe is shared across instances.
     */
    public static boolean umengAvailable;

    public UmengLifecycleHelper(Context appContext) {
        this.mainActivityName = GameLauncher.getGameEntryClass(appContext);
        this.appContext = appContext;
        // Passing true as preInitFirst means that, with consent already stored, the constructor
        // runs preInit and then init; without consent it runs only preInit.
        initUmengSdk(SdkStorage.getBoolean(SdkStorage.privacyKey, false), true);
    }

    private boolean checkUmengAvailable() {
        // Reset first, so a failed lookup after an earlier success reports false.
        umengAvailable = false;
        try {
            Class.forName("com.umeng.commonsdk.UMConfigure");
            umengAvailable = true;
        } catch (Exception ignored) {
        }
        return umengAvailable;
    }

    public boolean isUmengInitialized() {
        return umengInitialized;
    }

    /**
     * Runs the full init without a second preInit, because the constructor already ran one.
     */
    protected void startUmengIfNeeded() {
        if (!umengInitialized) {
            initUmengSdk(true, false);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        try {
            if (TextUtils.isEmpty(mainActivityName)) {
                return;
            }
            // Only the entry activity gets the auth setting, the wrapped window and the ready
            // notification; other activities return here.
            if (!activity.getClass().getName().equals(mainActivityName)) {
                return;
            }
            try {
                Bundle metaData = appContext.getPackageManager().getApplicationInfo(
                        appContext.getPackageName(),
                        PackageManager.GET_META_DATA).metaData;
                if (metaData != null) {
                    // TEST_AUTH defaults to false when the meta-data key is absent.
                    boolean testAuth = metaData.getBoolean("TEST_AUTH", false);
                    AntiAddictionManager.getInstance().setUseLocalTime(testAuth);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The window is wrapped even when reading the meta-data failed, because that failure
            // is caught on its own above.
            wrapWindowCallback(activity, activity.getWindow());
            WonderSdkCore.getInstance().onActivityReady(activity);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            if (!TextUtils.isEmpty(mainActivityName)
                    && activity.getClass().getName().equals(mainActivityName)) {
                if (SdkConfigManager.getInstance().isRealNameAuth()) {
                    AntiAddictionManager.getInstance().startTimer();
                }
            }

            // Runs for every resumed activity, not only the entry activity.
            try {
                Class<?> clz = Class.forName("com.mellador.stat.StatSdk");
                Method method = clz.getMethod("onResume", Context.class);
                method.invoke(null, activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            if (!TextUtils.isEmpty(mainActivityName)
                    && activity.getClass().getName().equals(mainActivityName)) {
                if (SdkConfigManager.getInstance().isRealNameAuth()) {
                    // 游戏暂停时，停止计时。游戏在前台继续计时，防止沉迷游戏
                    AntiAddictionManager.getInstance().stopTimer();
                }
            }
            // Unlike resume, the StatSdk pause hook runs only after privacy consent has been
            // stored.
            if (SdkStorage.getBoolean(SdkStorage.privacyKey, false)) {
                try {
                    Class<?> clz = Class.forName("com.mellador.stat.StatSdk");
                    Method method = clz.getMethod("onPause", Context.class);
                    method.invoke(null, activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception ignored) {
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            if (!TextUtils.isEmpty(mainActivityName)
                    && activity.getClass().getName().equals(mainActivityName)) {
                CommonSdk.destroy();
                GameLauncher.clearActivity();
                // StatSdk.onDestroy runs before UnionSdkUtils.release, so a missing UnionSdkUtils
                // only skips the release.
                Class<?> statSdk = Class.forName("com.mellador.stat.StatSdk");
                Method onDestroyMethod = statSdk.getMethod("onDestroy");
                onDestroyMethod.invoke(null);

                Class<?> unionSdkUtils = Class.forName("com.mellador.unionsdk.UnionSdkUtils");
                Method releaseMethod = unionSdkUtils.getMethod("release");
                releaseMethod.invoke(null);
            }
        } catch (Exception ignored) {
        }
    }

    private void wrapWindowCallback(Activity activity, Window window) {
        // The original callback is captured before replacement so the interceptor can pass events
        // on to it.
        Window.Callback callback = window.getCallback();
        boolean enable = false;
        try {
            ApplicationInfo appInfo = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(),
                            PackageManager.GET_META_DATA);
            // The conditional applies to the whole && test: absent meta-data or a missing
            // W_EXIT_DIALOG key gives true, and only an explicit false turns the wrapper off.
            enable = appInfo.metaData != null
                    && appInfo.metaData.containsKey("W_EXIT_DIALOG")
                    ? appInfo.metaData.getBoolean("W_EXIT_DIALOG")
                    : true;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed meta-data lookup falls back to wrapping the window.
            enable = true;
        }
        if (enable) {
            DialogKeyInterceptor handler = new DialogKeyInterceptor(activity, callback);
            // The proxy implements only Window.Callback, and every call on it goes to
            // DialogKeyInterceptor.
            window.setCallback((Window.Callback) Proxy.newProxyInstance(
                    Window.Callback.class.getClassLoader(), new Class[]{Window.Callback.class}, handler));
        }
    }

    private void initUmengSdk(boolean startNow, boolean preInitFirst) {
        // Without the Umeng classes on the classpath, init is skipped and umengInitialized stays
        // false.
        if (!checkUmengAvailable()) {
            return;
        }

        UMConfigure.setLogEnabled(true);
        String umengKey = "";
        String umengChannel = "";
        try {
            String config = SdkConfigManager.getInstance().readUnionConfig();
            if (!TextUtils.isEmpty(config)) {
                JSONObject configJson = new JSONObject(config);
                // getString throws when a key is missing; if UMKey exists but UMChannel does not,
                // the key is kept and the channel stays empty.
                umengKey = configJson.getString("UMKey");
                umengChannel = configJson.getString("UMChannel");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The manifest is read only when the union config gave no key, so config values take
        // precedence over UM_KEY and UM_CHANNEL.
        if (TextUtils.isEmpty(umengKey)) {
            try {
                ApplicationInfo appInfo = appContext.getPackageManager()
                        .getApplicationInfo(appContext.getPackageName(),
                                PackageManager.GET_META_DATA);
                Bundle metadata = appInfo.metaData;
                if (metadata != null) {
                    umengKey = metadata.getString("UM_KEY");
                    umengChannel = appInfo.metaData.getString("UM_CHANNEL");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Both values are reset so a partial read is not used.
                umengKey = "";
                umengChannel = "";
            }
        }

        if (TextUtils.isEmpty(umengKey)) {
            UnionLog.logError(logTag, "友盟初始化失败,请检查Manifest中是否配置了UM_KEY");
            return;
        }


        if (startNow) {
            if (preInitFirst) {
                UMConfigure.preInit(appContext, umengKey, umengChannel);
            }
            UMConfigure.init(appContext, umengKey, umengChannel, UMConfigure.DEVICE_TYPE_PHONE, null);
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
            umengInitialized = true;
            // The init event is sent only after umengInitialized is set.
            CommonSdk.getInstance().umengEvent(StatEventNames.umengInit, null);
        } else {
            // 友盟预初始化
            UMConfigure.preInit(appContext, umengKey, umengChannel);
        }
    }
}
