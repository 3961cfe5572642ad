package com.mellador.stat;

import android.content.Context;

public class DeviceIdUtils {

    public static String getOpenId() {
        throw new UnsupportedOperationException("issue #4: DeviceIdUtils");
    }

    public static String getImei(Context context) {
        throw new UnsupportedOperationException("issue #4: DeviceIdUtils");
    }

    public static String getOaid() {
        throw new UnsupportedOperationException("issue #4: DeviceIdUtils");
    }

    public static String getAdId(Context context) {
        throw new UnsupportedOperationException("issue #4: DeviceIdUtils");
    }

    public static String getMac(Context context) {
        throw new UnsupportedOperationException("issue #4: DeviceIdUtils");
    }

    public static String getSerial() {
        throw new UnsupportedOperationException("issue #4: DeviceIdUtils");
    }
}
