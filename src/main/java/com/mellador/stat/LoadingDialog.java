/*
 * Shows one loading dialog with a transparent background, through a process-wide singleton that
 * holds the current AlertDialog. showLoading uses the activity cached by GameLauncher, and
 * showLoadingOn uses the activity it is given. dismissLoading closes the dialog and clears the
 * field, so the next show builds a new one. On any dismissal, an AuthDialogActivity host still in
 * loading state is finished too.
 */
package com.mellador.stat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;

import com.mellador.common.activity.AuthDialogActivity;

public class LoadingDialog {

    /**
     * Dialog from the last show, or null after dismissLoading; it may belong to an activity other
     * than the next one passed in.
     */
    private AlertDialog dialog;

    // 静态内部类实现单例模式
    private static final class InstanceHolder {
        /**
         * Built the first time getInstance touches InstanceHolder; JVM class initialization makes
         * this lazy and thread-safe without a lock.
         */
        private static final LoadingDialog instance = new LoadingDialog();
    }

    public static LoadingDialog getInstance() {
        return InstanceHolder.instance;
    }

    public void showLoading(boolean cancelable) {
        // With no cached activity there is nothing to attach the dialog to, so the call is dropped
        // silently.
        if (GameLauncher.getCachedActivity() == null) {
            return;
        }
        showLoadingOn(cancelable, GameLauncher.getCachedActivity());
    }

    private LoadingDialog() {
    }

    public void showLoadingOn(boolean cancelable, Activity act) {
        // A dialog already on screen is kept as it is, even if act or cancelable differ from the
        // earlier call.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new AlertDialog.Builder(act)
                .setView(LayoutInflater.from(act).inflate(com.mellador.common.R.layout.utils_loading, null))
                .setCancelable(cancelable).create();
        // The transparent window background leaves only the inflated layout visible, without the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Fires on every dismissal, including dismissLoading and a cancel when cancelable
                // is true, so an auth activity still in loading state closes along with the
                // dialog.
                if (act instanceof AuthDialogActivity && ((AuthDialogActivity) act).getDialogState() == AuthDialogActivity.DialogState.loading) {
                    act.finish();
                }
            }
        });
        dialog.show();
    }


    public void dismissLoading() {
        if (null != dialog) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
