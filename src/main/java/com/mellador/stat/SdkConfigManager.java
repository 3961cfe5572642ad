/*
 * Loads the SDK's startup configuration into one shared OtherConfig and reports it through a
 * ConfigCallback. initWithListener starts two independent flows. The first reads the app name and
 * version from manifest meta-data or the UnionConfig.json asset and posts them for the real-name
 * settings, optionally followed by a city lookup that adjusts them. The second fetches a per-app
 * JSON file for privacy links and the stat interval. The flows write different fields of the same
 * OtherConfig and each ends by calling notifyIfReady once, which invokes the listener on every
 * second call, so it fires after both have finished.
 */
package com.mellador.stat;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.mellador.common.CommonSdk;
import com.mellador.common.bean.BmsConfig;
import com.mellador.common.bean.IpSkipAuth;
import com.mellador.common.bean.OtherConfig;
import com.mellador.httplib.okhttp.FailResponse;
import com.mellador.httplib.okhttp.RequestParams;
import com.mellador.httplib.okhttp.Result;
import com.mellador.httplib.okhttp.SuccessResponse;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkConfigManager {
    /**
     * Set by initWithListener before any request starts; notifyIfReady skips the call while it is
     * null.
     */
    private ConfigCallback listener;
    /**
     * Read through isRealNameAuth; it stays false until the BMS response, its failure path, the
     * manifest fallback or the city check sets it.
     */
    private boolean realNameAuth = false;
    /**
     * Counts notifyIfReady calls over the instance's life and is never reset, so a second
     * initWithListener produces calls 3 and 4.
     */
    private AtomicInteger callCounter = new AtomicInteger();
    /**
     * Single instance filled in by both flows and handed to the listener as is; fields neither
     * flow sets keep their OtherConfig defaults.
     */
    private OtherConfig otherConfig = new OtherConfig();

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization keeps it to one.
     */
    private static final class SingletonHolder {
        private static final SdkConfigManager INSTANCE = new SdkConfigManager();
    }

    private SdkConfigManager() {

    }

    /**
     * Always writes the value, so a missing or zero skipLogin in the remote config stores false.
     */
    private void cacheSkipLogin(boolean skipLogin) {
        SdkStorage.putBoolean("skipLogin", skipLogin);
    }

    /**
     * Only ever stores true; a zero leaves any earlier stored value in place.
     */
    private void cachePermissionRequest(boolean request) {
        if (request) {
            SdkStorage.putBoolean(SdkStorage.requestPermission, true);
        }
    }

    /**
     * Stores false under firstEnterTips only when skipAgeTip is non-zero; otherwise the stored
     * value is untouched.
     */
    private void cacheFirstEnterTips(boolean skipTips) {
        if (skipTips) {
            SdkStorage.putBoolean(SdkStorage.firstEnterTips, false);
        }
    }

    /**
     * 读取 umchannel
     */
    private String getUmChannel() {
        // Stays empty when the asset is missing or unparsable or has no UMChannel key, since
        // optString yields an empty string for an absent key.
        String umChannel = "";
        try {
            String jsonContent = readUnionConfig();
            if (!TextUtils.isEmpty(jsonContent)) {
                JSONObject jsonObject = new JSONObject(jsonContent);
                umChannel = jsonObject.optString("UMChannel");
            }
        } catch (JSONException ignored) {
        }
        return umChannel;
    }

    public boolean isRealNameAuth() {
        return realNameAuth;
    }

    public static SdkConfigManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Parses the response's content object, persists three skip flags, then either hands off to
     * the city check or notifies directly; only one of those paths runs, so this flow counts once
     * in notifyIfReady.
     */
    private void applyRemoteConfig(String versionName, String appName, String channel, String config) {
        JSONObject contentObject = null;
        try {
            contentObject = new JSONObject(config).optJSONObject("content");
        } catch (JSONException ignored) {
        }
        if (contentObject != null) {
            // optInt gives 0 for a missing key, so absent flags count as off.
            cacheFirstEnterTips(contentObject.optInt("skipAgeTip") != 0);
            cachePermissionRequest(contentObject.optInt("skipPermission") != 0);
            cacheSkipLogin(contentObject.optInt("skipLogin") != 0);
            JSONArray ywIpBlockCitys = contentObject.optJSONArray("ywIpBlockCitys"); // 地区封禁黑名单
            JSONArray ywIpWhiteCitys = contentObject.optJSONArray("ywIpWhiteCitys"); // 地区封禁白名单
            // The channel from CommonSdk wins; the UMChannel read by loadAppConfig is only a
            // fallback.
            String channelToUse = TextUtils.isEmpty(CommonSdk.getChannel()) ? channel : CommonSdk.getChannel();
            // The city lookup needs a channel and at least one list: a set channel with a one-city
            // block list triggers it, while an empty channel goes straight to notifyIfReady.
            if (!TextUtils.isEmpty(channelToUse) && (ywIpBlockCitys != null || ywIpWhiteCitys != null)) {
                // 此处单独处理IP地址，其它的参数已经解析完成
                checkIpSkipAuth(versionName, appName, channelToUse, ywIpBlockCitys, ywIpWhiteCitys);
                // Returning here keeps this flow from notifying twice, because checkIpSkipAuth
                // notifies from its own callbacks.
                return;
            }
        }
        // 未走IP地址处理（解析失败、渠道为空或无城市名单），立即通知回调执行其它流程
        notifyIfReady();
    }

    /**
     * Resolves app name, version and UM channel, then posts them for the real-name settings;
     * without both name and version it uses manifest meta-data instead and notifies at once.
     */
    private void loadAppConfig() {
        String appName = "";
        String versionName = "";
        try {
            ApplicationInfo appInfo = GameLauncher.getAppContext().getPackageManager()
                    .getApplicationInfo(GameLauncher.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                // Name and version come from meta-data only when the name key exists; a missing
                // version key leaves versionName empty for the package fallback below.
                if (appInfo.metaData.containsKey("BMS_CONFIG_APP_NAME")) {
                    appName = appInfo.metaData.getString("BMS_CONFIG_APP_NAME", "");
                    versionName = appInfo.metaData.getString("BMS_CONFIG_VERSION", "");
                }
            }
        } catch (Exception ignored) {
        }

        String umChannel = "";
        if (TextUtils.isEmpty(appName)) {
            String jsonContent = readUnionConfig();
            if (!TextUtils.isEmpty(jsonContent)) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonContent);
                    // getString throws when bmsAppName is absent, which also skips reading
                    // UMChannel here; getUmChannel below reads it again in that case.
                    appName = jsonObject.getString("bmsAppName");
                    umChannel = jsonObject.optString("UMChannel");
                } catch (JSONException ignored) {
                }
            }
        }
        // Falls back to the installed package's versionName when meta-data gave none.
        if (TextUtils.isEmpty(versionName)) {
            try {
                PackageInfo packageInfo = GameLauncher.getAppContext()
                        .getPackageManager()
                        .getPackageInfo(GameLauncher.getAppContext().getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        if (TextUtils.isEmpty(umChannel)) {
            umChannel = getUmChannel();
        }

        if (!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(versionName)) {
            RequestParams.Builder requestBuilder = new RequestParams.Builder(RequestParams.RequestType.POST)
                    .url("https://game.union-sdk.example/common/config/v2/info")
                    .addParams("version", versionName)
                    .addParams("app_name", appName);
            String finalVersionName = versionName;
            String finalAppName = appName;
            String finalUmChannel = umChannel;
            Result<BmsConfig> requestResult = new Result<BmsConfig>(false) {
                @Override
                public void onFail(FailResponse<BmsConfig> failResponse) {
                    // On request failure, real-name auth is on and API auth and skip-auth are off;
                    // fromServer is left unset and no SdkStorage flags are written.
                    setRealNameAuth(true);
                    otherConfig.realNameAuthOpen = 1;
                    otherConfig.apiAuth = 0;
                    otherConfig.skipAuth = 0;
                    notifyIfReady();
                }

                @Override
                public void onSuccess(SuccessResponse<BmsConfig> successResponse) {
                    // The raw response is stored under bmsConfigJson before the fields are mapped.
                    SdkStorage.putString(SdkStorage.bmsConfigJson, successResponse.jsonString);
                    // Values are inverted: rnAuth 0 gives realNameAuth true and realNameAuthOpen
                    // 1, and rnAuth 1 gives false and 0.
                    setRealNameAuth(successResponse.data.rnAuth == 0);
                    otherConfig.realNameAuthOpen = (successResponse.data.rnAuth == 1) ? 0 : 1;
                    // Same inversion: a field value of 1 stores 0, and any other value stores 1.
                    otherConfig.apiAuth = (successResponse.data.rnAuthApi == 1) ? 0 : 1;
                    otherConfig.skipAuth = (successResponse.data.rnNoAuthBtn == 1) ? 0 : 1;
                    otherConfig.fromServer = 1;
                    // Passes the full JSON on so its content section can be parsed; that call, not
                    // onSuccess, does the notifying.
                    applyRemoteConfig(finalVersionName, finalAppName, finalUmChannel, successResponse.jsonString);
                }
            };
            // Sets Result's private retryCount to 3 by reflection; if the field cannot be found or
            // set, the trace is printed and the request still runs with the Result's own value.
            try {
                Class<?> clazz = Class.forName("com.mellador.httplib.okhttp.Result");
                Field retryCountField = clazz.getDeclaredField("retryCount");
                retryCountField.setAccessible(true);
                retryCountField.set(requestResult, 3);
            } catch (Exception e) {
                e.printStackTrace();
            }
            RequestParams requestParams = requestBuilder.build();
            requestResult.setRequestParams(requestParams);
            // Connect, write and read timeouts are each 5000 ms; the outcome arrives through the
            // callbacks above.
            requestParams.buildCall().connTimeOut(5000L).writeTimeOut(5000L).readTimeOut(5000L).execute(requestResult);
        } else {
            // 未获取到应用名或版本名，尝试读取默认实名配置
            try {
                ApplicationInfo appInfo = GameLauncher.getAppContext().getPackageManager()
                        .getApplicationInfo(GameLauncher.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo.metaData != null) {
                    if (appInfo.metaData.containsKey("REAL_NAME_AUTH")) {
                        // When no remote query is possible, REAL_NAME_AUTH from the manifest sets
                        // the flag and realNameAuthOpen, defaulting to false. If that key is
                        // absent, the current value is kept.
                        setRealNameAuth(appInfo.metaData.getBoolean("REAL_NAME_AUTH", false));
                        // realNameAuthOpen follows the flag: true gives 1, false gives 0.
                        otherConfig.realNameAuthOpen = realNameAuth ? 1 : 0;
                    }
                }
            } catch (Exception ignored) {
            }
            // Counts as this flow's single notification even when no meta-data was found.
            notifyIfReady();
        }
    }

    /**
     * Returns the UnionConfig.json asset text, or an empty string on any failure, including a null
     * context; exceptions print a stack trace, while other throwables are dropped silently.
     */
    public String readUnionConfig() {
        try {
            InputStream inputStream = GameLauncher.getAppContext().getAssets().open("UnionConfig.json");
            return GameLauncher.readStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Posts version, app name and channel to look up the caller's city, then sets realNameAuthOpen
     * from the block or white list; on failure the BMS values stay and the flow just notifies.
     */
    private void checkIpSkipAuth(String versionName, String appName, String channelToUse, JSONArray ywIpBlockCitys, JSONArray ywIpWhiteCitys) {
        RequestParams.Builder reqBuilder = new RequestParams.Builder(RequestParams.RequestType.POST)
                .url("https://op-data.union-sdk.example/common/is/v2/is")
                .addParams("version", versionName)
                .addParams("app_name", appName)
                .addParams("channel", channelToUse);
        Result<IpSkipAuth> reqResult = new Result<IpSkipAuth>(false) {
            @Override
            public void onFail(FailResponse<IpSkipAuth> failResponse) {
                notifyIfReady();
            }

            @Override
            public void onSuccess(SuccessResponse<IpSkipAuth> successResponse) {
                String cityName = "";
                try {
                    IpSkipAuth ipSkipAuth = successResponse.data;
                    // A missing data or info object throws here and leaves cityName empty.
                    cityName = ipSkipAuth.info.city;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With no city, realNameAuthOpen keeps the BMS value and only the flag is
                // re-synced below.
                if (!TextUtils.isEmpty(cityName)) {
                    // A non-empty block list takes precedence; the white list is checked only when
                    // the block list is absent or empty.
                    if (ywIpBlockCitys != null && ywIpBlockCitys.length() > 0) {
                        // 黑名单方式，默认关闭实名，当找到名单中的地区，则开启实名，直接退出循环
                        otherConfig.realNameAuthOpen = 0;
                        for (int i = 0; i < ywIpBlockCitys.length(); i++) {
                            if (cityName.equals(ywIpBlockCitys.optString(i))) {
                                otherConfig.realNameAuthOpen = 1;
                                break;
                            }
                        }
                    } else if (ywIpWhiteCitys != null && ywIpWhiteCitys.length() > 0) {
                        // 白名单方式，当找到名单中的城市，则关闭实名，直接退出循环
                        for (int i = 0; i < ywIpWhiteCitys.length(); i++) {
                            // Without a match the BMS value stays: city B with white list [A]
                            // keeps realNameAuthOpen at 1.
                            if (cityName.equals(ywIpWhiteCitys.optString(i))) {
                                otherConfig.realNameAuthOpen = 0;
                                break;
                            }
                        }
                    }
                }
                // The flag is re-derived from realNameAuthOpen, so the two agree afterwards; block
                // list [A] with city B gives 0 and false.
                setRealNameAuth(otherConfig.realNameAuthOpen == 1);
                notifyIfReady();
            }
        };
        RequestParams requestParams = reqBuilder.build();
        reqResult.setRequestParams(requestParams);
        requestParams.buildCall().connTimeOut(5000L).writeTimeOut(5000L).readTimeOut(5000L).execute(reqResult);
    }

    private void setRealNameAuth(boolean realNameAuth) {
        this.realNameAuth = realNameAuth;
    }

    /**
     * Sets the listener before starting either flow because both can call notifyIfReady
     * synchronously, and the second call must find the listener in place.
     */
    public void initWithListener(final ConfigCallback callback) {
        final String unionSdkAppId = getUnionAppId();
        this.listener = callback;
        // 获取BMS配置
        loadAppConfig();

        // Without a union app id the privacy flow finishes immediately with privacyOpen set to 1.
        if (!TextUtils.isEmpty(unionSdkAppId)) {
            String unionSdkConfigUri = "https://config-bucket.union-sdk.example/union_sdk/v1.1/pro/game/common/" + unionSdkAppId + ".json";
            RequestParams.Builder builder = new RequestParams.Builder(RequestParams.RequestType.GET)
                    .url(unionSdkConfigUri);
            Result<OtherConfig> result = new Result<OtherConfig>(false) {
                @Override
                public void onFail(FailResponse<OtherConfig> failResponse) {
                    // A failed fetch turns privacy on and keeps the existing links.
                    otherConfig.privacyOpen = 1;
                    notifyIfReady();
                }

                // The raw body is parsed here with Gson; onSuccess is empty, so all handling
                // happens in this override.
                @Override
                public void onResponse(String result) {
                    try {
                        Gson gson = new Gson();
                        OtherConfig config = gson.fromJson(result, OtherConfig.class);
                        // privacyOpen and statInterval are copied as parsed, while links are
                        // copied only when non-empty, so the existing ones survive blanks.
                        otherConfig.privacyOpen = config.privacyOpen;
                        if (!TextUtils.isEmpty(config.privacyLink)) {
                            otherConfig.privacyLink = config.privacyLink;
                        }
                        if (!TextUtils.isEmpty(config.termsLink)) {
                            otherConfig.termsLink = config.termsLink;
                        }
                        otherConfig.statInterval = config.statInterval;
                    } catch (Exception ignored) {
                    }
                    // Notifies even when parsing failed, so this flow still counts once.
                    notifyIfReady();
                }

                @Override
                public void onSuccess(SuccessResponse<OtherConfig> successResponse) {
                }
            };
            try {
                Class<?> clazz = Class.forName("com.mellador.httplib.okhttp.Result");
                Field retryCountField = clazz.getDeclaredField("retryCount");
                retryCountField.setAccessible(true);
                retryCountField.set(result, 3);
            } catch (Exception e) {
                e.printStackTrace();
            }
            RequestParams requestParams = builder.build();
            result.setRequestParams(requestParams);
            requestParams.buildCall().connTimeOut(5000L).writeTimeOut(5000L).readTimeOut(5000L).execute(result);

        } else {
            otherConfig.privacyOpen = 1;
            notifyIfReady();
        }
    }

    /**
     * Checks UNION_APP_ID in manifest meta-data, then unionSdkAppId in UnionConfig.json; returns
     * an empty string when both are missing, since getString throws on an absent key and the catch
     * falls through.
     */
    public String getUnionAppId() {
        try {
            if (GameLauncher.getAppContext() == null) {
                return "";
            }
            ApplicationInfo appInfo = GameLauncher.getAppContext().getPackageManager()
                    .getApplicationInfo(GameLauncher.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                String id = appInfo.metaData.getString("UNION_APP_ID");
                if (!TextUtils.isEmpty(id)) {
                    return id;
                }
            }

            String jsonContent = readUnionConfig();
            if (!TextUtils.isEmpty(jsonContent)) {
                JSONObject jsonObject = new JSONObject(jsonContent);
                String id = jsonObject.getString("unionSdkAppId");
                if (!TextUtils.isEmpty(id)) {
                    return id;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * @description 当加载到所有信息后进行回调
     */
    private synchronized void notifyIfReady() {
        callCounter.addAndGet(1);
        // Fires only on even counts: within one initWithListener, the first flow to finish makes 1
        // and is ignored, and the second makes 2 and delivers the merged config.
        if (callCounter.get() % 2 == 0) {
            if (listener != null) {
                listener.onConfigLoaded(otherConfig);
            }
        }
    }
}
