/*
 * Entry activity that decides between starting the game immediately and first showing the privacy
 * consent page. It launches straight away only when the app has not been updated since the stored
 * update time and consent is stored; otherwise it loads remote config and shows the page when
 * privacyOpen is 1. showPrivacyPage is also reachable from other activities and reports consent
 * through two callbacks: accept stores the flag and runs onAccept, and quit runs onQuit.
 * launchGame starts the configured entry activity with no transition animation, finishes the
 * splash, and then starts ThinkingAnalytics from union config. The back key is swallowed.
 */
package com.mellador.common.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.mellador.common.CommonSdk;
import com.mellador.common.R;
import com.mellador.common.bean.OtherConfig;
import com.mellador.stat.ColoredClickableSpan;
import com.mellador.stat.ConfigCallback;
import com.mellador.stat.GameLauncher;
import com.mellador.stat.SdkConfigManager;
import com.mellador.stat.SdkStorage;
import com.mellador.stat.StatEventNames;
import com.mellador.stat.ThinkingAnalyticsHelper;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class SplashActivity extends Activity {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A splash that is not the root of its task finishes at once, so it never opens another
        // game instance above an existing task.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        // hasAppUpdated is evaluated first and stores the current update time on every launch, so
        // after an update the consent check runs once before direct launches resume.
        if (!hasAppUpdated(this) && SdkStorage.getBoolean(SdkStorage.privacyKey, false)) {
            launchGame();
        } else {
            if (TextUtils.isEmpty(SdkConfigManager.getInstance().getUnionAppId())) {
                // Without a union app id, the config is not requested and the splash stays open
                // with no content.
                return;
            }
            SdkConfigManager.getInstance().initWithListener(new ConfigCallback() {
                @Override
                public void onConfigLoaded(final OtherConfig config) {

                    // The config callback may arrive off the main thread, and the view work must
                    // run on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (config.privacyOpen == 1) {
                                showPrivacyDialog(config.privacyLink, config.termsLink);
                            } else {
                                launchGame();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Left empty so the back button cannot dismiss the splash or the privacy page.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes only the back key's down event; other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Compares the package's lastUpdateTime with the stored value and always saves the new one.
     * Example: stored 0 at first install and current 1500 gives true, while the next launch
     * compares 1500 with 1500 and gives false.
     */
    private boolean hasAppUpdated(Context context) {
        boolean updated = false;
        long lastUpdateTime = SdkStorage.getLastUpdateTime();
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long currentUpdateTime = pi.lastUpdateTime;
            SdkStorage.setLastUpdateTime(currentUpdateTime);
            if (currentUpdateTime > lastUpdateTime) {
                updated = true;
            }

        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the stored time is unchanged and the result is false.
            e.printStackTrace();
        }
        return updated;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // The mask includes FLAG_TRANSLUCENT_STATUS but the value does not, so this call sets
            // the draw-bar-backgrounds flag and clears translucent status, which lets
            // setStatusBarColor take effect.
            window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(activity.getResources().getColor(color));
        }
    }

    private void showPrivacyDialog(final String linkPrivacy, final String terms) {
        // Accept continues into the game; quitting from the confirm dialog finishes the splash
        // without storing consent.
        showPrivacyPage(this, linkPrivacy, terms, new Runnable() {
            @Override
            public void run() {
                launchGame();
            }
        }, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * The privacy page on the given activity, here and in PrivacyActivity: accept stores consent
     * and runs onAccept; the confirm's cancel runs onQuit.
     */
    static void showPrivacyPage(final Activity activity, final String linkPrivacy, final String terms,
                                final Runnable onAccept, final Runnable onQuit) {

        // Replaces the activity's whole content with the privacy layout, so the calling activity's
        // previous views are gone.
        activity.setContentView(R.layout.dlg_privacy);

        CommonSdk.getInstance().bmsStatEvent(StatEventNames.basePrivacy, "隐私弹窗显示", null);
        CommonSdk.getInstance().umengEvent(StatEventNames.basePrivacy, null);

//        立刻上传日志
        try {
            Class<?> statSdk = Class.forName("com.mellador.stat.StatSdk");
            // getDeclaredMethod and setAccessible allow the call even if sendImmediately is not
            // public; any reflection failure is only printed.
            Method method = statSdk.getDeclaredMethod("sendImmediately");
            method.setAccessible(true);
            method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        setStatusBarColor(activity, android.R.color.transparent);

        SdkConfigManager.getInstance().readUnionConfig();

        SpannableString spanAgreement = new SpannableString("《用户协议》");
        // The span covers indices 0 to 6, the whole six-character bracketed title, and both the
        // normal and pressed colors are black.
        spanAgreement.setSpan(new LinkSpan(terms, Color.parseColor("#000000"),
                        Color.parseColor("#000000")),
                0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString spanPrivacy = new SpannableString("《隐私政策》");
        spanPrivacy.setSpan(new LinkSpan(linkPrivacy, Color.parseColor("#000000"),
                        Color.parseColor("#000000")),
                0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("欢迎使用本游戏，在使用本游戏前，请您充分阅读并理解");
        builder.append(spanAgreement);
        builder.append("和");
        builder.append(spanPrivacy);
        builder.append("的内容。");


        // Cancel does not leave the page by itself; it only reports the choice and opens the
        // confirm dialog.
        activity.findViewById(R.id.union_btn_cancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            LinkedHashMap<String, String> params = new LinkedHashMap<>();
                            params.put("tab1", "取消");
                            CommonSdk.getInstance().bmsStatEvent(StatEventNames.basePrivacyClick, "隐私弹窗操作", params);
                            LinkedHashMap<String, Object> uParams = new LinkedHashMap<>();
                            uParams.put("tab", "取消");
                            CommonSdk.getInstance().umengEvent(StatEventNames.basePrivacyClick, uParams);

                            // Cancel opens a second, non-cancelable confirm. Its sure button
                            // returns to the privacy page; its cancel button runs onQuit
                            // without storing consent.
                            View privacyConfirm = LayoutInflater.from(activity)
                                    .inflate(R.layout.dlg_privacy_confirm,null);
                            final AlertDialog privacyConfirmDialog = new AlertDialog.Builder(activity,
                                    R.style.Theme_AppCompat_Light_Dialog_Alert)
                                    .setView(privacyConfirm).setCancelable(false).create();

                            privacyConfirm.findViewById(R.id.union_btn_sure)
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            privacyConfirmDialog.dismiss();
                                        }
                                    });
                            privacyConfirm.findViewById(R.id.union_btn_cancel)
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            privacyConfirmDialog.dismiss();
                                            onQuit.run();
                                        }
                                    });
                            Window privacyConfirmWindow = privacyConfirmDialog.getWindow();
                            privacyConfirmWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            privacyConfirmDialog.show();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        activity.findViewById(R.id.union_btn_sure)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LinkedHashMap<String, String> params = new LinkedHashMap<>();
                        params.put("tab1", "确定");
                        CommonSdk.getInstance().bmsStatEvent(StatEventNames.basePrivacyClick, "隐私弹窗操作", params);
                        LinkedHashMap<String, Object> uParams = new LinkedHashMap<>();
                        uParams.put("tab", "确定");
                        CommonSdk.getInstance().umengEvent(StatEventNames.basePrivacyClick, uParams);

                        // Consent is stored before onAccept runs, so the splash and
                        // UmengLifecycleHelper's pause hook both see the flag from then on.
                        SdkStorage.putBoolean(SdkStorage.privacyKey, true);
                        onAccept.run();
                    }
                });
        TextView tvMsg = activity.findViewById(R.id.msg);
        tvMsg.setText(builder);
        // Without LinkMovementMethod, the LinkSpan click handlers in the message would not receive
        // taps.
        tvMsg.setMovementMethod(LinkMovementMethod.getInstance());

        try {
            ApplicationInfo appInfo = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo != null
                    && appInfo.metaData != null
                    && appInfo.metaData.containsKey("PRIVACY_BUTTON")) {
                // getString returns null for a non-string value, which throws on equalsIgnoreCase;
                // the empty catch below then leaves the default layout.
                String orientation = appInfo.metaData.getString("PRIVACY_BUTTON");

                if (orientation.equalsIgnoreCase("HORIZONTAL")) {
                    LinearLayout llBottomBtn = activity.findViewById(R.id.ll_bottom_btn);

                    llBottomBtn.setOrientation(LinearLayout.HORIZONTAL);
                    TextView btnCancel = activity.findViewById(R.id.union_btn_cancel);

                    btnCancel.setBackground(activity.getResources().getDrawable(R.drawable.btn_white_bg));
                    btnCancel.setPadding(0, 0, 0, 0);

                    TextView btnSure = activity.findViewById(R.id.union_btn_sure);
                    // Sizes are converted from dp to pixels. Example: density 2.0 gives 150 by 70
                    // px buttons with 30 px side margins and a 2 px bottom margin.
                    int width = (int) (75 * activity.getResources().getDisplayMetrics().density);
                    int height = (int) (35 * activity.getResources().getDisplayMetrics().density);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
                    params.topMargin = 0;
                    params.bottomMargin = (int) (1 * activity.getResources().getDisplayMetrics().density);
                    params.leftMargin = (int) (15 * activity.getResources().getDisplayMetrics().density);
                    params.rightMargin = (int) (15 * activity.getResources().getDisplayMetrics().density);
                    // The same LayoutParams object is given to both buttons, so they share one
                    // size and one set of margins.
                    btnSure.setLayoutParams(params);
                    btnCancel.setLayoutParams(params);
                }
            }
        } catch (Exception e) {
        }
    }

    private void launchGame() {
        final String launchActivity = GameLauncher.getGameEntryClass(this);
        if (TextUtils.isEmpty(launchActivity)) {
            // A missing GAME_ENTRY aborts with an exception instead of leaving the user on the
            // splash.
            throw new RuntimeException("GAME_ENTRY为空，请检查GAME_ENTRY配置");
        }
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(this, launchActivity));
            startActivity(intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Zero transition animations are requested both before and after finish, so the
                // handoff from splash to game shows no animation.
                overridePendingTransition(0, 0);
            }
            finish();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                overridePendingTransition(0, 0);
            }
        } catch (ActivityNotFoundException e) {
            // If the entry activity cannot be found, the splash shows a toast and is not finished.
            Toast.makeText(this, "未找到Activity，请确认包名类名是否正确", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after any caught launch failure too, so tracking starts even when the game activity
        // did not open.
        initTrackingSdk();
    }

    private void initTrackingSdk() {
        String taKey = "";
        String taUrl = "https://analytics.example";
        try {
            // TAAppId is read before TAUrl, so a config missing TAUrl keeps its app id and uses
            // the default URL, while a missing TAAppId leaves the key empty and skips init.
            String myConfigStr = SdkConfigManager.getInstance().readUnionConfig();
            if (!TextUtils.isEmpty(myConfigStr)) {
                JSONObject configJson = new JSONObject(myConfigStr);
                taKey = configJson.getString("TAAppId");
                String url = configJson.getString("TAUrl");
                // An empty TAUrl also falls back to the default URL.
                if (!TextUtils.isEmpty(url)) {
                    taUrl = url;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(taKey)) {
            ThinkingAnalyticsHelper.getInstance().init(this, taKey, taUrl);
        }
    }

    /**
     * A click opens BrowserActivity from the activity that shows the text.
     */
    public static class LinkSpan extends ColoredClickableSpan {

        /**
         * Target address passed to BrowserActivity as the "url" extra.
         */
        private String url;

        public LinkSpan(String url, int color, int pressedColor) {
            super(color, pressedColor, true);
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            // The intent is built from the clicked view's own context.
            Intent intent = new Intent(widget.getContext(), BrowserActivity.class);
            intent.putExtra("url", url);
            widget.getContext().startActivity(intent);
        }
    }
}
