/*
 * Maps a numeric ad style to an AdType, to a display name and to a numeric code;
 * getAdTypeNameForStyle passes the AdType from getAdType through the same name table that
 * getAdTypeName uses.
 */
package com.tencent.klevin.ad;

public class AdTypeMapper {
    public static AdType getAdType(long style) {
        // The long is narrowed to int before matching, so only its low 32 bits count: 4294967397
        // (2^32 + 101) becomes 101 and maps to SPLASH_AD.
        int i = (int) style;
        switch (i) {
            case 101:
            case 100:
                return AdType.SPLASH_AD;
            case 105:
            case 104:
                return AdType.INTERSTITIAL_AD;
            case 302:
            case 301:
            case 103:
            case 102:
                return AdType.REWARD_AD;
            default:
                switch (i) {
                    case 204:
                    case 203:
                    case 202:
                    case 201:
                        return AdType.NATIVE_AD;
                    default:
                        // Any style not listed above, including 0 or a negative value, falls
                        // through to NATIVE_EXPRESS_AD instead of failing.
                        return AdType.NATIVE_EXPRESS_AD;
                }
        }
    }

    public static String getAdTypeNameForStyle(long style) {
        AdType adType = getAdType(style);
        switch (adType) {
            case SPLASH_AD:
                return "NewSplashAD";
            case REWARD_AD:
                return "EncourageAD";
            case INTERSTITIAL_AD:
                return "InterstitialAD";
            case NATIVE_AD:
                return "NativeAD";
            case NATIVE_EXPRESS_AD:
                return "TemplateAD";
            default:
                return "";
        }
    }

    public static String getAdTypeName(AdType adType) {
        switch (adType) {
            case SPLASH_AD:
                return "NewSplashAD";
            case REWARD_AD:
                return "EncourageAD";
            case INTERSTITIAL_AD:
                return "InterstitialAD";
            case NATIVE_AD:
                return "NativeAD";
            case NATIVE_EXPRESS_AD:
                return "TemplateAD";
            default:
                return "";
        }
    }

    public static int getAdTypeCode(long style) {
        int code = (int) style;
        // Groups styles into codes: 100/101 give 10001, 102/103 give 10002, 104/105 give 10003,
        // 201 to 204 give 10004, 301/302 give 10005, and anything else gives 10000. Unlike
        // getAdType, this splits 102/103 and 301/302 into separate codes.
        return (code == 301 || code == 302) ? 10005 : (code == 201 || code == 202 || code == 203 || code == 204) ? 10004 : code != 104 ? code != 105 ? (code == 100 || code == 101) ? 10001 : (code == 102 || code == 103) ? 10002 : 10000 : 10003 : 10003;
    }
}
