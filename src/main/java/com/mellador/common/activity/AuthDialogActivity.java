/*
 * Shows one of the SDK's blocking dialogs over the game, chosen by the state name in the launching
 * intent, and routes its sure button by the current state. The waiting states hand display to
 * LoadingDialog. The auth state validates the form locally, then either accepts it on a background
 * thread or asks the backend. It finishes only after AntiAddictionManager has recorded the pass.
 * The notice's exit finishes the cached game activity as well.
 */
package com.mellador.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mellador.common.AntiAddictionManager;
import com.mellador.common.CommonSdk;
import com.mellador.common.R;
import com.mellador.common.WonderSdkCore;
import com.mellador.common.utils.NetworkMonitor;
import com.mellador.httplib.okhttp.FailResponse;
import com.mellador.httplib.okhttp.RequestParams;
import com.mellador.httplib.okhttp.Result;
import com.mellador.httplib.okhttp.SuccessResponse;
import com.mellador.stat.GameLauncher;
import com.mellador.stat.LoadingDialog;
import com.mellador.stat.SdkConfigManager;
import com.mellador.stat.StatEventNames;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The SDK's modal screens on the game: no network, waiting for the config, the real-name auth
 * form and the anti-addiction notice.
 */
public class AuthDialogActivity extends Activity {
    private static final String EXTRA_STATE = "DIALOG_STATE";

    /**
     * Travels as name() and is restored with valueOf, so renaming a constant breaks intents built
     * with the old name.
     */
    public enum DialogState {
        noNetwork,
        timeout,
        loading,
        auth,
        antiAddiction
    }

    /**
     * onSure switches on this; show replaces it, turning timeout into loading.
     */
    private DialogState dialogState = DialogState.loading;

    public static Intent createNoNetworkIntent(Context context) {
        return createIntent(context, DialogState.noNetwork);
    }

    public static Intent createTimeoutIntent(Context context) {
        return createIntent(context, DialogState.timeout);
    }

    public static Intent createIntent(Context context, DialogState state) {
        return new Intent(context, AuthDialogActivity.class).putExtra(EXTRA_STATE, state.name());
    }

    public DialogState getDialogState() {
        return dialogState;
    }

    /** The backend's reply data for the real-name check. */
    static class CheckResult {
        boolean verified;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A touch outside the window does not finish it, in line with the ignored Back key.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.dlg_auth);
        String state = getIntent().getStringExtra(EXTRA_STATE);
        // A missing extra means loading; a name matching no constant makes valueOf throw
        // IllegalArgumentException.
        show(state == null ? DialogState.loading : DialogState.valueOf(state));
        findViewById(R.id.union_btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSure();
            }
        });
        // show makes this button visible in the auth state only when skipping is allowed; a tap
        // continues the game start with the cancel callback and closes the form.
        findViewById(R.id.union_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AntiAddictionManager.getInstance().authSkipped();
                finish();
            }
        });
    }

    /**
     * Every state waits for the SDK or the player: Back does not close it.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * May run again on the same activity, as when a retry moves noNetwork to loading.
     */
    private void show(DialogState state) {
        dialogState = state;
        TextView msg = findViewById(R.id.msg);
        TextView sure = findViewById(R.id.union_btn_sure);
        switch (state) {
            case noNetwork:
                msg.setText(R.string.auth_no_network);
                sure.setText(R.string.auth_retry);
                break;
            case auth:
                msg.setText(R.string.auth_form_msg);
                sure.setText(R.string.auth_submit);
                findViewById(R.id.auth_form).setVisibility(View.VISIBLE);
                findViewById(R.id.union_btn_cancel).setVisibility(
                        AntiAddictionManager.getInstance().isAllowSkipAuth() ? View.VISIBLE : View.GONE);
                CommonSdk.getInstance().logEvent(StatEventNames.realnameInfoShow, false, null);
                break;
            case antiAddiction:
                msg.setText(R.string.anti_addiction_msg);
                sure.setText(R.string.anti_addiction_exit);
                CommonSdk.getInstance().logEvent(StatEventNames.antiaddictionShow, false, null);
                break;
            default:
                // timeout and loading: wait for the config; applyConfig's dismissLoading then
                // finishes this activity through the loading dialog's dismiss listener.
                dialogState = DialogState.loading;
                // INVISIBLE keeps the panel's space in the layout while the loading dialog shows
                // over it.
                findViewById(R.id.auth_panel).setVisibility(View.INVISIBLE);
                // One waiting screen at a time: an earlier one finishes through that listener.
                LoadingDialog.getInstance().dismissLoading();
                LoadingDialog.getInstance().showLoadingOn(false, this);
                break;
        }
    }

    private void onSure() {
        switch (dialogState) {
            case noNetwork:
                // Retry moves on only when a connection is seen: the screen turns to waiting and
                // init runs again. Otherwise a toast repeats the message and the state stays
                // noNetwork.
                if (NetworkMonitor.getInstance().isNetworkConnected(this)) {
                    show(DialogState.loading);
                    WonderSdkCore.getInstance().initOnce();
                } else {
                    Toast.makeText(this, R.string.auth_no_network, Toast.LENGTH_SHORT).show();
                }
                break;
            case auth:
                submit();
                break;
            case antiAddiction:
                CommonSdk.getInstance().logEvent(StatEventNames.antiaddictionClick, false, null);
                // The cached activity is the game entry; finishing it here ends the game for a
                // minor past today's limit.
                if (GameLauncher.getCachedActivity() != null) {
                    GameLauncher.getCachedActivity().finish();
                }
                finish();
                break;
            default:
                break;
        }
    }

    private void submit() {
        final String name = ((EditText) findViewById(R.id.auth_name)).getText().toString().trim();
        // Upper-casing lets a lowercase x check digit pass the pattern in isValidIdNo.
        final String idNo = ((EditText) findViewById(R.id.auth_id_no)).getText().toString().trim().toUpperCase(Locale.US);
        CommonSdk.getInstance().logEvent(StatEventNames.realnameInfoClick, false, null);
        if (TextUtils.isEmpty(name) || !isValidIdNo(idNo)) {
            fail(R.string.auth_invalid);
            return;
        }
        final View sure = findViewById(R.id.union_btn_sure);
        // Stays disabled until an outcome: onFail re-enables it, and a pass finishes the activity
        // instead.
        sure.setEnabled(false);
        // Without the backend the form passes at once, but on a new thread, because authPassed
        // parses today's date, which is null on the main thread until the server time is known.
        if (!AntiAddictionManager.getInstance().isCallApi()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    passed(name, idNo);
                }
            }).start();
            return;
        }
        CommonSdk.getInstance().logEvent(StatEventNames.realnameApi, false, null);
        String appName = "";
        // appName stays empty when the union config is missing or not valid JSON.
        try {
            appName = new JSONObject(SdkConfigManager.getInstance().readUnionConfig()).optString("bmsAppName");
        } catch (Exception ignored) {
        }
        RequestParams params = new RequestParams.Builder(RequestParams.RequestType.POST)
                .path("/common/w-sdk/real-name-check")
                .addParams("app_name", appName)
                .addParams("name", name)
                .addParams("id_no", idNo)
                .build();
        Result<CheckResult> result = new Result<CheckResult>(false) {
            @Override
            public void onSuccess(SuccessResponse<CheckResult> successResponse) {
                // Only data saying verified passes; missing data goes through onFail with null.
                if (successResponse.data != null && successResponse.data.verified) {
                    passed(name, idNo);
                } else {
                    onFail(null);
                }
            }

            @Override
            public void onFail(FailResponse<CheckResult> failResponse) {
                // Button and toast are view work, so they run through runOnUiThread whichever
                // thread reports the failure.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sure.setEnabled(true);
                        fail(R.string.auth_failed);
                    }
                });
            }
        };
        result.setRequestParams(params);
        params.buildCall().execute(result);
    }

    /** Off the main thread: the manager stores the result and the game start goes on. */
    private void passed(String name, String idNo) {
        // authPassed stores the result and posts the game start to the main handler before the
        // form closes.
        AntiAddictionManager.getInstance().authPassed(name, idNo);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * Every rejection, local or from the backend, is logged as realnameVerifyFail.
     */
    private void fail(int message) {
        CommonSdk.getInstance().logEvent(StatEventNames.realnameVerifyFail, false, null);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * An 18-character ID number (GB 11643): 17 digits, a real birth date (digits 7-14) and the
     * check digit.
     */
    private static boolean isValidIdNo(String idNo) {
        // Exactly 17 digits then a digit or uppercase X; any other length fails here.
        if (!idNo.matches("\\d{17}[0-9X]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // Each character minus '0' is its digit value, weighted by position.
            sum += (idNo.charAt(i) - '0') * weights[i];
        }
        // sum % 11 is 0 to 10 and picks the expected last character from the 11-character table; a
        // remainder of 2, for example, requires X.
        if ("10X98765432".charAt(sum % 11) != idNo.charAt(17)) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Non-lenient parsing throws on 19900231 instead of rolling it into March; a birth date
        // not before now also fails.
        format.setLenient(false);
        try {
            return format.parse(idNo.substring(6, 14)).getTime() < System.currentTimeMillis();
        } catch (Exception e) {
            return false;
        }
    }
}
