/*
 * Runs the SDK's startup sequence from a process-wide singleton. onActivityReady caches the
 * activity, then either calls initOnce or shows a no-network screen. initOnce fetches remote
 * config under a 3-second timeout dialog; applyConfig then starts the union or stat module and
 * reports install and config events. It then either shows the privacy screen or goes straight to
 * initStatSdk. That leads into the permission check, which ends in onGameResume or onGameStart,
 * where real-name auth may stop the flow before ads start and game entry is reported. Optional
 * modules are reached by reflection, so their absence is caught rather than failing the build or
 * the call.
 */
package com.mellador.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.mellador.common.activity.AuthDialogActivity;
import com.mellador.common.activity.PrivacyActivity;
import com.mellador.common.activity.RequestActivity;
import com.mellador.common.bean.OtherConfig;
import com.mellador.common.utils.NetworkMonitor;
import com.mellador.stat.CallbackNames;
import com.mellador.stat.ConfigCallback;
import com.mellador.stat.GameLauncher;
import com.mellador.stat.LoadingDialog;
import com.mellador.stat.SdkConfigManager;
import com.mellador.stat.SdkStorage;
import com.mellador.stat.StatEventNames;
import com.mellador.stat.UnionLog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * WonderSdk 核心逻辑类，管理SDK的初始化、权限处理、游戏生命周期等
 */
public class WonderSdkCore {
    /**
     * volatile so that the double-checked locking in getInstance never hands out a reference to a
     * half-built object.
     */
    private static volatile WonderSdkCore instance; // 单例实例
    /**
     * Set true only after requestRemoteConfig returns without throwing; if it throws, the flag
     * stays false and a later initOnce tries again.
     */
    private boolean initialized = false; // 是否已初始化

    private WonderSdkCore() {
    }

    /**
     * 获取单例实例，双重校验锁实现线程安全
     */
    public static WonderSdkCore getInstance() {
        // The unlocked check skips synchronization once the instance exists.
        if (instance == null) {
            synchronized (WonderSdkCore.class) {
                // The second check stops two threads that both passed the outer check from each
                // creating an instance.
                if (instance == null) {
                    instance = new WonderSdkCore();
                }
            }
        }
        return instance;
    }

    protected void resetInstance() {
        // After clearing, the next getInstance builds a new object with initialized false and its
        // own handler and timeout task.
        instance = null;
    }

    /**
     * Bound to the main looper, so posted tasks run on the UI thread whichever thread posts them.
     * authTimeoutTask must be posted and removed through this same handler for the removal to take
     * effect.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 获取主线程Handler，用于在UI线程中执行任务
     */
    protected Handler getMainHandler() {
        return mainHandler;
    }

    protected void reportFirstEnterGame() {
        // Defaults to true, so a missing key counts as the first entry. The flag is written false
        // after the first report, so every later call takes the else branch.
        boolean isFirst = SdkStorage.getBoolean(SdkStorage.sdkFirstEnterGame, true);
        if (isFirst) {
            // 第一次进入游戏
            LinkedHashMap<String, String> bundle = new LinkedHashMap<>();
            // The bms event takes a String map under "tab1", while the umeng event takes an Object
            // map under "tab", both carrying the same label.
            bundle.put("tab1", "首次");
            LinkedHashMap<String, Object> params = new LinkedHashMap<>();
            params.put("tab", "首次");
            CommonSdk.getInstance().bmsStatEvent(StatEventNames.baseGameStart, "用户进入游戏", bundle);
            CommonSdk.getInstance().umengEvent(StatEventNames.baseGameStart, params);
            SdkStorage.putBoolean(SdkStorage.sdkFirstEnterGame, false);
        } else {
            // 非第一次进入游戏
            LinkedHashMap<String, String> bundle = new LinkedHashMap<>();
            bundle.put("tab1", "非首次");
            LinkedHashMap<String, Object> params = new LinkedHashMap<>();
            params.put("tab", "非首次");
            CommonSdk.getInstance().bmsStatEvent(StatEventNames.baseGameStart, "用户进入游戏", bundle);
            CommonSdk.getInstance().umengEvent(StatEventNames.baseGameStart, params);
        }
        // Flushes the stat queue right after recording. setAccessible is needed because
        // getDeclaredMethod can return a non-public method.
        try {
            Class<?> statSdk = Class.forName("com.mellador.stat.StatSdk");
            Method method = statSdk.getDeclaredMethod("sendImmediately");
            method.setAccessible(true);
            method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化SDK核心功能（通过反射调用stat模块）
     */
    public void initStatSdk() {
        // Any failure here, including an absent stat module, is swallowed silently so the steps
        // below still run.
        try {
            Class<?> statSdk = Class.forName("com.mellador.stat.StatSdk");
            Method method = statSdk.getMethod("initInternal", Context.class);
            method.invoke(null, GameLauncher.getAppContext());
        } catch (Exception e) {
            // stat模块未引入时忽略异常
        }
        // The privacy-accept callback fires whether or not the stat module is present.
        GameLauncher.invokeCallback(CallbackNames.PRIVACY_ACCEPT_CALLBACK);
        // Umeng is started only when the application context is a BaseApplication.
        if (GameLauncher.getAppContext() instanceof BaseApplication) {
            ((BaseApplication) GameLauncher.getAppContext()).sdkInitializer.startUmengIfNeeded();
        }
        try {
            Class<?> statSdk = Class.forName("com.mellador.stat.StatSdk");
            Method method = statSdk.getDeclaredMethod("sendImmediately");
            method.setAccessible(true);
            method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Continues into the permission flow, which ends in onGameResume, onGameStart or the
        // permission screen.
        refreshPermissions();
    }

    /**
     * 获取下发配置信息
     */
    private synchronized void requestRemoteConfig() {
        // If the config callback has not arrived within 3000 ms, authTimeoutTask shows the timeout
        // screen. An earlier callback removes the task first; a later one still applies the
        // config.
        getMainHandler().postDelayed(authTimeoutTask, 3000);
        SdkConfigManager.getInstance().initWithListener(new ConfigCallback() {
            @Override
            public void onConfigLoaded(OtherConfig config) {
                getMainHandler().removeCallbacks(authTimeoutTask);
                // Only the value 1 turns these flags on; any other value means off.
                AntiAddictionManager.getInstance().setCallApi(config.apiAuth == 1);
                AntiAddictionManager.getInstance().setAllowSkipAuth(config.skipAuth == 1);
                String unionAppId = SdkConfigManager.getInstance().readUnionConfig();
                applyConfig(unionAppId, config);
                UnionLog.setEnabled(false);
            }
        });
    }

    /**
     * 应用配置，初始化联盟SDK和统计SDK
     */
    private void applyConfig(String unionAppId, OtherConfig config) {
        try {
            CommonSdk.getInstance().setOtherConfig(config);
            Class<?> unionSdkUtils = Class.forName("com.mellador.unionsdk.UnionSdkUtils");
            Method initMethod = unionSdkUtils.getMethod("init", String.class);
            initMethod.invoke(null, unionAppId);
            Method statInitMethod = unionSdkUtils.getMethod("initStat", int.class);
            // A non-positive interval falls back to 40. For example, statInterval 0 gives 40,
            // while 30 is passed through unchanged.
            statInitMethod.invoke(null, config.statInterval <= 0 ? 40 : config.statInterval);
        } catch (ClassNotFoundException e) {
            // 尝试使用stat模块初始化
            try {
                // Reached only when the union module class is absent; preInit uses the same
                // interval rule written the other way round.
                Class<?> statSdk = Class.forName("com.mellador.stat.StatSdk");
                Method method = statSdk.getMethod("preInit", Context.class, int.class);
                method.invoke(null, GameLauncher.getAppContext(), config.statInterval > 0 ? config.statInterval : 40);
            } catch (Exception ignored) {
                // stat模块未引入时忽略异常
            }
        } catch (Exception ignored) {
        } finally {
            // The finally block runs after success, fallback or any caught failure, so the loading
            // dialog is always dismissed and startup always continues.
            LoadingDialog.getInstance().dismissLoading();
            // The install event is sent once: the flag defaults to true and is cleared right after
            // reporting.
            if (SdkStorage.getBoolean(SdkStorage.sdkInstall, true)) {
                // 上报安装事件
                CommonSdk.getInstance().umengEvent(StatEventNames.baseInstall, null);
                SdkStorage.putBoolean(SdkStorage.sdkInstall, false);
            }
            LinkedHashMap<String, String> bundle = new LinkedHashMap<>();
            bundle.put("tab1", SdkConfigManager.getInstance().getUnionAppId());
            CommonSdk.getInstance().bmsStatEvent("ad_appid", "获取下发配置-广告AppID", bundle);
            CommonSdk.getInstance().bmsStatEvent(StatEventNames.baseJson, "获取下发配置-是否打开隐私协议/实名认证", null);
            // Sent only for config that came from the server. For example, realNameAuthOpen 1,
            // apiAuth 0 and skipAuth 1 give "ON:OFF:ON".
            if (config.fromServer == 1) {
                LinkedHashMap<String, String> bundle2 = new LinkedHashMap<>();
                String result = (config.realNameAuthOpen == 0 ? "OFF:" : "ON:") +
                        (config.apiAuth == 0 ? "OFF:" : "ON:") +
                        (config.skipAuth == 0 ? "OFF" : "ON");
                bundle2.put("tab1", result);
                CommonSdk.getInstance().logEvent(StatEventNames.realnameJson, true, bundle2);
            }
            // Only privacyOpen 1 goes through the privacy screen; any other value proceeds
            // straight to initStatSdk.
            if (config.privacyOpen == 1) {
                showPrivacyPolicy(config.privacyLink, config.termsLink);
            } else {
                initStatSdk();
            }
        }
    }

    /**
     * 显示隐私政策弹窗
     */
    protected void showPrivacyPolicy(String privacyLink, String termsLink) {
        try {
            // The acceptance flag is read when the task runs on the main thread. If it is already
            // set, the screen is skipped and initStatSdk runs directly; otherwise startup waits at
            // PrivacyActivity.
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean isAccepted = SdkStorage.getBoolean(SdkStorage.privacyKey, false);
                        if (!isAccepted) {
                            Intent intent = new Intent(GameLauncher.getAppContext(), PrivacyActivity.class);
                            // NEW_TASK is required because the start comes from the application
                            // context rather than an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("PRIVACY_LINK_KEY", privacyLink); // 隐私政策链接
                            intent.putExtra("TERMS_LINK_KEY", termsLink); // 用户协议链接
                            GameLauncher.getAppContext().startActivity(intent);
                        } else {
                            initStatSdk();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化SDK（确保只初始化一次）
     */
    public void initOnce() {
        try {
            if (initialized) {
                return;
            }
            requestRemoteConfig(); // 请求远程配置
            initialized = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 当Activity就绪时调用，处理Activity相关初始化
     */
    protected void onActivityReady(Activity activity) {
        GameLauncher.getActivity();
        try {
            Class<?> utilsClass = Class.forName("com.mellador.unionsdk.utils.Utils");
            Method method = utilsClass.getMethod("findAct");
            method.invoke(null);
        } catch (Exception ignored) {
        }
        // An activity is cached only when none is cached yet, so the first ready activity is kept,
        // and the union Utils receives that same one.
        if (null == GameLauncher.getCachedActivity()) {
            GameLauncher.setActivity(activity);
            try {
                Class<?> utilsClass = Class.forName("com.mellador.unionsdk.utils.Utils");
                Method method = utilsClass.getMethod("setActivity", Activity.class);
                method.invoke(null, activity);
            } catch (Exception ignored) {
            }
        }
        // Without a network, initOnce is not called here, and config loading waits for a later
        // call.
        if (NetworkMonitor.getInstance().isNetworkConnected(activity)) {
            initOnce();
        } else {
            Intent intent = AuthDialogActivity.createNoNetworkIntent(activity);
            activity.startActivity(intent);
        }
    }

    private Runnable authTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // With no cached activity, the timeout passes silently and nothing is shown.
            if (GameLauncher.getCachedActivity() != null) {
                Intent intent = AuthDialogActivity.createTimeoutIntent(GameLauncher.getCachedActivity());
                GameLauncher.getCachedActivity().startActivity(intent);
            }
        }
    };

    /**
     * 探测小米配置文件是否存在（用于权限申请逻辑）
     */
    private void probeXiaomiConfig(Context context) {
        // The probe runs only while the request flag is false. If XiaomiConfig.json exists in
        // assets, the stored flag becomes true, which makes checkAndRequestPermissions skip the
        // permission screen.
        boolean hasRequested = SdkStorage.getBoolean(SdkStorage.requestPermission, false);
        if (!hasRequested) {
            boolean configExists = false;
            try {
                // A successful open is enough to count the file as present; the stream is closed
                // immediately.
                InputStream inputStream = context.getAssets().open("XiaomiConfig.json");
                configExists = true;
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ignored) {
                configExists = false;
            }
            SdkStorage.putBoolean(SdkStorage.requestPermission, configExists);
        }
    }

    private void requestPermissionsIfNeeded() {
        // Runtime permissions exist from API 23; on older versions they are granted at install, so
        // the flow goes straight to onGameResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermissions(GameLauncher.getAppContext());
        } else {
            onGameResume();
        }
    }

    /**
     * 处理权限申请逻辑
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermissions(Context context) {
        List<String> permissions = new ArrayList<>();
        // READ_PHONE_STATE is requested only below API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            }
        }
        if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // With every listed permission already granted, the flow goes to onGameResume.
        if (permissions.size() == 0) {
            onGameResume();
        } else {
            try {
                probeXiaomiConfig(context);
                boolean requested = SdkStorage.getBoolean(SdkStorage.requestPermission, false);
                // The flag is set right after launching RequestActivity, so the screen appears at
                // most once. For example, a first launch without the Xiaomi file and with storage
                // missing opens RequestActivity, and the next launch goes to onGameStart.
                if (!requested) {
                    Intent intent = new Intent(GameLauncher.getAppContext(), RequestActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    SdkStorage.putBoolean(SdkStorage.requestPermission, true);
                } else {
                    onGameStart();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshPermissions() {
        // Only delegates, so the version check in requestPermissionsIfNeeded always applies.
        requestPermissionsIfNeeded();
    }

    public void onAppForeground() {
        // Only fires the permissions-fail callback entry.
        GameLauncher.invokeCallback(CallbackNames.PERMISSIONS_FAIL_CALLBACK);
    }

    public void onGameStart() {
        // Same as onGameResume except for the callback fired. When real-name auth is on and
        // needed, a shown auth dialog returns early and skips ads and the entry report; otherwise
        // the anti-addiction timer starts and the flow continues.
        GameLauncher.invokeCallback(CallbackNames.REQUEST_FAIL_NEVER_ASK_CALLBACK);
        if (SdkConfigManager.getInstance().isRealNameAuth()) {
            if (CommonSdk.getInstance().isNeedAuth()) {
                boolean showAuth = AntiAddictionManager.getInstance().showAuthIfNeeded();
                if (showAuth) return;
                AntiAddictionManager.getInstance().startTimer();
            }
        }
        initAdSdk();
        reportFirstEnterGame();
    }

    public void onGameResume() {
        // A shown auth dialog returns before initAdSdk and reportFirstEnterGame, so the user must
        // finish auth before these run.
        GameLauncher.invokeCallback(CallbackNames.PERMISSIONS_SUCCESS_CALLBACK);
        if (SdkConfigManager.getInstance().isRealNameAuth()) {
            if (CommonSdk.getInstance().isNeedAuth()) {
                boolean showAuth = AntiAddictionManager.getInstance().showAuthIfNeeded();
                if (showAuth) return;
                AntiAddictionManager.getInstance().startTimer();
            }
        }
        initAdSdk();
        reportFirstEnterGame();
    }

    /**
     * 在主线程初始化广告，未引入联盟模块时改用stat模块初始化
     */
    protected void initAdSdk() {
        // Runs on the main thread. The union module's initAdv is preferred; the stat module's init
        // is used only when the union class is missing, and other failures are printed.
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> unionSdkUtils = Class.forName("com.mellador.unionsdk.UnionSdkUtils");
                    Method method = unionSdkUtils.getMethod("initAdv");
                    method.invoke(null);
                } catch (ClassNotFoundException e) {
                    try {
                        Class<?> statSdk = Class.forName("com.mellador.stat.StatSdk");
                        Method method = statSdk.getMethod("init", Context.class);
                        method.invoke(null, GameLauncher.getAppContext());
                    } catch (Exception ignored) {
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
