package com.mellador.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class AuthDialogActivity extends Activity {
    private static final String EXTRA_STATE = "DIALOG_STATE";

    public enum DialogState {
        noNetwork,
        timeout,
        loading
    }

    private DialogState dialogState = DialogState.loading;

    public static Intent createNoNetworkIntent(Context context) {
        return new Intent(context, AuthDialogActivity.class).putExtra(EXTRA_STATE, DialogState.noNetwork.name());
    }

    public static Intent createTimeoutIntent(Context context) {
        return new Intent(context, AuthDialogActivity.class).putExtra(EXTRA_STATE, DialogState.timeout.name());
    }

    public DialogState getDialogState() {
        return dialogState;
    }
}
