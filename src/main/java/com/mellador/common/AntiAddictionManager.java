package com.mellador.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.mellador.common.activity.AuthDialogActivity;
import com.mellador.stat.CallbackNames;
import com.mellador.stat.GameLauncher;
import com.mellador.stat.SdkStorage;
import com.mellador.stat.ServerTime;
import com.mellador.stat.StatEventNames;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 实名认证与防沉迷：认证弹窗、未成年人每日游戏时长计时
 */
public class AntiAddictionManager {
    private static final AntiAddictionManager INSTANCE = new AntiAddictionManager();

    /** 未成年人每日可玩时长（毫秒） */
    private static final long DAILY_LIMIT = 60 * 60 * 1000L;
    /** How often foreground play time is counted while the timer runs. */
    private static final long COUNT_INTERVAL = 60 * 1000L;
    /** The day (yyyyMMdd) that COUNT_TIME_DAILY belongs to. */
    private static final String COUNT_TIME_DAY = "COUNT_TIME_DAY";

    /** The backend's real-name check decides, rather than the local check. */
    private boolean callApi;
    /** The auth form offers a "暂不认证" button. */
    private boolean allowSkipAuth;
    /** The device clock instead of ServerTime. */
    private boolean useLocalTime;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;
    /** elapsedRealtime when play time was last counted. */
    private long lastCount;
    /** The anti-addiction notice was shown since the timer last started. */
    private boolean noticeShown;
    private volatile boolean clockKnown;
    /** Server time minus elapsedRealtime, so the server clock is read once, not on every count. */
    private volatile long clockOffset;

    private final Runnable countTask = new Runnable() {
        @Override
        public void run() {
            synchronized (AntiAddictionManager.this) {
                if (!running) {
                    return;
                }
                long todayTotal = countPlayTime();
                if (SdkStorage.getBoolean(SdkStorage.userNonageStatus, false) && todayTotal >= DAILY_LIMIT) {
                    stopTimer();
                    showNotice();
                } else {
                    handler.postDelayed(this, COUNT_INTERVAL);
                }
            }
        }
    };

    public static AntiAddictionManager getInstance() {
        return INSTANCE;
    }

    public void setCallApi(boolean callApi) {
        this.callApi = callApi;
    }

    public boolean isCallApi() {
        return callApi;
    }

    public void setAllowSkipAuth(boolean allowSkipAuth) {
        this.allowSkipAuth = allowSkipAuth;
    }

    public boolean isAllowSkipAuth() {
        return allowSkipAuth;
    }

    public void setUseLocalTime(boolean useLocalTime) {
        this.useLocalTime = useLocalTime;
    }

    /**
     * Shows the auth form to a player not yet identified, or the anti-addiction notice to a minor
     * whose play today has reached the limit; true while such a screen holds the game start.
     */
    public boolean showAuthIfNeeded() {
        if (!SdkStorage.getBoolean(SdkStorage.userIdentified, false)) {
            showDialog(AuthDialogActivity.DialogState.auth);
            return true;
        }
        // On the main thread before the server time is known today() is null: the timer's first
        // count, right after the server time arrives, shows the notice instead.
        if (SdkStorage.getBoolean(SdkStorage.userNonageStatus, false)
                && SdkStorage.getLong(SdkStorage.countTimeDaily, 0) >= DAILY_LIMIT
                && SdkStorage.getString(COUNT_TIME_DAY, "").equals(today())) {
            showNotice();
            return true;
        }
        return false;
    }

    public synchronized void startTimer() {
        if (running) {
            return;
        }
        running = true;
        noticeShown = false;
        lastCount = SystemClock.elapsedRealtime();
        if (useLocalTime || clockKnown) {
            handler.post(countTask);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                today();
                handler.removeCallbacks(countTask);
                handler.post(countTask);
            }
        }).start();
    }

    /**
     * Counts the play time so far and stops counting.
     */
    public synchronized void stopTimer() {
        if (!running) {
            return;
        }
        countPlayTime();
        running = false;
        handler.removeCallbacks(countTask);
    }

    /**
     * Adds the time since the last count to today's COUNT_TIME_DAILY (a new day starts at zero)
     * and gives today's total.
     */
    private long countPlayTime() {
        long now = SystemClock.elapsedRealtime();
        long played = now - lastCount;
        lastCount = now;
        String today = today();
        if (today == null) {
            return 0;
        }
        if (today.equals(SdkStorage.getString(COUNT_TIME_DAY, ""))) {
            played += SdkStorage.getLong(SdkStorage.countTimeDaily, 0);
        }
        SdkStorage.putString(COUNT_TIME_DAY, today);
        SdkStorage.putLong(SdkStorage.countTimeDaily, played);
        return played;
    }

    /**
     * Today as yyyyMMdd by the device clock (useLocalTime) or the server's. ServerTime blocks up
     * to 2 s, so on the main thread, while the server time is not known yet, this gives null.
     */
    private String today() {
        long now;
        if (useLocalTime) {
            now = System.currentTimeMillis();
        } else {
            if (!clockKnown) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    return null;
                }
                clockOffset = ServerTime.fetchServerTimeMillis() - SystemClock.elapsedRealtime();
                clockKnown = true;
            }
            now = SystemClock.elapsedRealtime() + clockOffset;
        }
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(now));
    }

    /**
     * Shows the anti-addiction notice unless the timer's count or the game start already did.
     */
    private synchronized void showNotice() {
        if (!noticeShown) {
            noticeShown = true;
            showDialog(AuthDialogActivity.DialogState.antiAddiction);
        }
    }

    private void showDialog(final AuthDialogActivity.DialogState state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Activity game = GameLauncher.getCachedActivity();
                Intent intent = AuthDialogActivity.createIntent(game != null ? game : GameLauncher.getAppContext(), state);
                if (game != null) {
                    game.startActivity(intent);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    GameLauncher.getAppContext().startActivity(intent);
                }
            }
        });
    }

    /**
     * The auth form passed (called off the main thread: the age needs today's date): the player
     * is stored as identified, a minor when under 18 by the ID's birth date, and the game start
     * goes on.
     */
    public void authPassed(String name, String idNo) {
        SdkStorage.putBoolean(SdkStorage.userIdentified, true);
        SdkStorage.putString(SdkStorage.authUserName, name);
        // yyyyMMdd + 18 years is the 18th birthday as a number, comparable with today's.
        SdkStorage.putBoolean(SdkStorage.userNonageStatus,
                Integer.parseInt(idNo.substring(6, 14)) + 180000 > Integer.parseInt(today()));
        CommonSdk.getInstance().logEvent(StatEventNames.realnameVerifySuccess, false, null);
        continueGameStart(CallbackNames.AUTH_SUCCESS_CALLBACK);
    }

    /**
     * "暂不认证": the game hears onAuthCancel and the game start goes on.
     */
    public void authSkipped() {
        CommonSdk.getInstance().logEvent(StatEventNames.realnameInfoClose, false, null);
        continueGameStart(CallbackNames.AUTH_CANCEL_CALLBACK);
    }

    /**
     * What WonderSdkCore.onGameStart/onGameResume skipped while the form held the game start.
     */
    private void continueGameStart(final String callbackName) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                GameLauncher.invokeCallback(callbackName);
                startTimer();
                WonderSdkCore.getInstance().initAdSdk();
                WonderSdkCore.getInstance().reportFirstEnterGame();
            }
        });
    }
}
