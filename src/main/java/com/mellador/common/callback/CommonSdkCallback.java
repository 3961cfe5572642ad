package com.mellador.common.callback;

/**
 * The game's callback; GameLauncher.invokeCallback finds these methods by the names in
 * CallbackNames.
 */
public interface CommonSdkCallback {

    void onAuthSuccess();

    void onAuthCancel();

    void onPrivacyAccept();

    void onRequestPermissionsSuccess();

    void onRequestFailAndNeverAsk();

    void onRequestPermissionsFail();
}
