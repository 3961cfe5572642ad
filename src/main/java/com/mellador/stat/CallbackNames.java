/*
 * Holds the callback name strings for login authorization and for privacy and permission events;
 * the first two are final, while the other four are non-final and can be reassigned at run time.
 */
package com.mellador.stat;

public class CallbackNames {

    //统计登录相关
    //登陆授权成功回调
    public static final String AUTH_SUCCESS_CALLBACK = "onAuthSuccess";

    //为固定回调
    public static final String AUTH_CANCEL_CALLBACK = "onAuthCancel";

    //以下回调可自行设置
    public static String PRIVACY_ACCEPT_CALLBACK = "onPrivacyAccept";

    public static String PERMISSIONS_SUCCESS_CALLBACK = "onRequestPermissionsSuccess";

    public static String REQUEST_FAIL_NEVER_ASK_CALLBACK = "onRequestFailAndNeverAsk";

    public static String PERMISSIONS_FAIL_CALLBACK = "onRequestPermissionsFail";

}
