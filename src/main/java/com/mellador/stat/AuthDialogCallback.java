/*
 * Callback contract letting an auth dialog read and toggle its loading flag and receive view
 * clicks.
 */
package com.mellador.stat;

import android.view.View;

/**
 * 授权弹窗回调
 */
public interface AuthDialogCallback {

    boolean isLoading();

    void setLoading(boolean isLoading);

    void onClick(View view);


}
