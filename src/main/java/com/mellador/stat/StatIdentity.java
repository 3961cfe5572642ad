/*
 * Holds the SDK's identity data: a uuid kept in two places, plus the app name, channel and
 * version. The uuid is written to both system settings and private SharedPreferences, and read
 * from settings first with prefs as the fallback. Channel, app name and version stay null until
 * refreshConfig runs loadConfig. A first-install flag lives in the same prefs file. Each method
 * that fetches GameLauncher's context returns early with a default when it is null.
 */
package com.mellador.stat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.mellador.stat.core.data.bean.Uuid;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class StatIdentity {
    private String channel;
    private String versionName;
    private String appName;

    private static StatIdentity instance;
    private static final String PREFS_NAME = "wonderStatSdk";

    private StatIdentity() {

    }

    private void saveUuidToSettings(String uuid) {
        Context context = GameLauncher.getAppContext();
        if (context == null) {
            return;
        }

        // From Android M on, writing Settings.System needs the write-settings permission; below M
        // the write is simply tried. Any failure is swallowed, so saveUuid still goes on to write
        // the prefs copy.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context)) {
            try {
                Settings.System.putString(context.getContentResolver(), "wonder_uuid", uuid);
            } catch (Exception ignored) {
            }

        }
    }


    /**
     * Lazily creates the single instance; the lock is taken only while it is still null.
     */
    public static StatIdentity getInstance() {
        if (instance == null) {
            synchronized (StatIdentity.class) {
                if (instance == null) {
                    instance = new StatIdentity();
                }
            }
        }
        return instance;
    }

    private String readUuidFromPrefs() {
        Context context = GameLauncher.getAppContext();

        if (context == null) {
            return "";
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString("wonder_uuid", "");
    }

    private String readUuidFromSettings() {
        Context context = GameLauncher.getAppContext();
        if (context == null) {
            return "";
        }

        // The result is null when the key was never written; getUuid treats null the same as
        // empty.
        return Settings.System.getString(context.getContentResolver(), "wonder_uuid");
    }

    public void saveUuid(Uuid uuid) {
        // An empty uuid from the server leaves both stored copies unchanged.
        if (TextUtils.isEmpty(uuid.uuid)) {
            return;
        }

        saveUuidToSettings(uuid.uuid);
        saveUuidToPrefs(uuid.uuid);
    }

    public String getChannel() {
        return channel;
    }

    public String getUuid() {
        // Settings wins over prefs. If the settings value is null or empty, the prefs value is
        // returned, and "" when neither holds one.
        String uuid = readUuidFromSettings();
        if (!TextUtils.isEmpty(uuid)) {
            return uuid;
        }

        return readUuidFromPrefs();
    }


    public void refreshConfig() {
        Context context = GameLauncher.getAppContext();
        if (context == null) {
            return;
        }

        loadConfig(GameLauncher.getAppContext());
    }

    public boolean isFirstInstall() {
        Context context = GameLauncher.getAppContext();
        if (context == null) {
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The default is true, so this reads true until markInstalled has stored false.
        return prefs.getBoolean("FIRST_INSTALL", true);
    }

    public void markInstalled() {
        Context context = GameLauncher.getAppContext();
        if (context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean("FIRST_INSTALL", false).apply();
    }

    private void saveUuidToPrefs(String uuid) {
        Context context = GameLauncher.getAppContext();
        if (context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString("wonder_uuid", uuid).apply();
    }

    public String getVersion() {
        return versionName;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * The version comes from the package manager. App name and channel come from UnionConfig.json
     * keys bmsAppName and UMChannel; if either is still empty, BmsConfig.json is tried with
     * bmsAppName and bmsChannel. The result is true only when all three values are non-empty, and
     * refreshConfig ignores it.
     */
    private boolean loadConfig(Context context) {
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        String configJson = "";
        try (InputStream in = context.getAssets().open("UnionConfig.json")) {
            configJson = readStream(in);
        } catch (Exception ignored) {
        }

        if (!TextUtils.isEmpty(configJson)) {
            try {
                JSONObject obj = new JSONObject(configJson);
                this.appName = obj.getString("bmsAppName");
                // getString throws on a missing key. So when UMChannel is absent, appName is set
                // but channel keeps its old value, and an empty channel then triggers the
                // BmsConfig fallback.
                this.channel = obj.getString("UMChannel");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (TextUtils.isEmpty(this.appName) || TextUtils.isEmpty(this.channel)) {
            try (InputStream in = context.getAssets().open("BmsConfig.json")) {
                configJson = readStream(in);
                if (!TextUtils.isEmpty(configJson)) {
                    JSONObject obj = new JSONObject(configJson);
                    this.appName = obj.getString("bmsAppName");
                    this.channel = obj.getString("bmsChannel");
                }
            } catch (Exception ignored) {
            }
        }

        return !TextUtils.isEmpty(appName) && !TextUtils.isEmpty(channel) && !TextUtils.isEmpty(versionName);
    }

    private String readStream(InputStream stream) throws Exception {
        StringBuffer buffer = new StringBuffer();
        // Lines are joined with their line breaks dropped; a read error returns whatever was read
        // so far.
        try (InputStreamReader reader = new InputStreamReader(stream); BufferedReader bufferedReader = new BufferedReader(reader)) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line);
            }
        } catch (Exception ignored) {
        }
        return buffer.toString();
    }
}
