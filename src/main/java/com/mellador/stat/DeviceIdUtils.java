package com.mellador.stat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The device ids a login carries; an id the device does not give is "".
 */
public class DeviceIdUtils {
    private static volatile String adId;

    /**
     * This install's ANDROID_ID.
     */
    public static String getOpenId() {
        try {
            String id = Settings.Secure.getString(GameLauncher.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getImei(Context context) {
        try {
            if (context.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE,
                    context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                return imei == null ? "" : imei;
            }
        } catch (Exception ignored) {
            // 高版本系统不向普通应用提供IMEI
        }
        return "";
    }

    /**
     * No OAID provider is part of this build.
     */
    public static String getOaid() {
        return "";
    }

    /**
     * The advertising id from Play services, asked for once it is needed and kept once answered;
     * "" until then or when the device has none.
     */
    public static String getAdId(Context context) {
        if (adId == null) {
            OaidProvider provider = new GoogleAdIdSupplier(context);
            if (!provider.isSupported()) {
                provider = new UnsupportedIdSupplier();
            }
            provider.requestOaid(new OaidCallback() {
                @Override
                public void onOaid(String id) {
                    adId = id;
                }

                @Override
                public void onError(IdException e) {
                    ErrorReporter.logException(e);
                }
            });
        }
        return adId == null ? "" : adId;
    }

    public static String getMac(Context context) {
        return NetworkUtils.getMacAddress("wlan0");
    }

    public static String getSerial() {
        try {
            String serial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
            return serial == null || Build.UNKNOWN.equals(serial) ? "" : serial;
        } catch (Exception e) {
            return "";
        }
    }
}
