package com.mellador.stat;

import android.content.Context;
import android.os.Looper;

import com.mellador.stat.core.data.bean.Event;

import java.util.LinkedHashMap;

/**
 * The event statistics module. WonderSdkCore, UmengLifecycleHelper and SplashActivity reach it by
 * reflection; CommonSdk queues events through addEvent.
 * Events are stored in T_Event at once; they are sent merged only after the login (initInternal)
 * succeeded, every statInterval seconds while the game is in the foreground, or on
 * sendImmediately. A failed login or send stops the sending until the next login.
 */
public class StatSdk {
    private static final MainHandler handler = new MainHandler(Looper.getMainLooper());
    private static Context context;
    private static int statInterval = 40;
    private static volatile boolean started;
    private static volatile boolean foreground;

    private static final Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            schedule();
            sendImmediately();
        }
    };

    private static final StatListener statListener = new StatListener() {
        @Override
        public void onStart() {
            started = true;
            schedule();
        }

        @Override
        public void onStop() {
            started = false;
            schedule();
        }
    };

    /**
     * The config is applied, consent may still be missing: nothing is sent yet.
     */
    public static void preInit(Context context, int statInterval) {
        StatSdk.context = context;
        StatSdk.statInterval = statInterval;
        StatIdentity.getInstance().refreshConfig();
    }

    /**
     * After consent: logs in; the login's onStart starts the sending.
     */
    public static void initInternal(Context context) {
        StatSdk.context = context;
        new LoginRequest(statListener).send();
    }

    /**
     * The game started: the first start after install is reported once.
     */
    public static void init(Context context) {
        if (StatIdentity.getInstance().isFirstInstall()) {
            addEvent(StatEventNames.baseInstall, "首次安装", null);
            StatIdentity.getInstance().markInstalled();
        }
    }

    /**
     * Sends the stored events now, once logged in.
     */
    public static void sendImmediately() {
        if (!started || context == null) {
            return;
        }
        new SendEventsRequest(statListener, EventStore.getInstance(context).queryEvents()).send();
    }

    public static void onResume(Context context) {
        foreground = true;
        schedule();
    }

    public static void onPause(Context context) {
        foreground = false;
        schedule();
    }

    public static void onDestroy() {
        started = false;
        schedule();
    }

    /**
     * Stores one event in T_Event for the next send; this works before preInit and login too.
     */
    public static void addEvent(String name, String desc, LinkedHashMap<String, String> params) {
        StatDbHelper.create(GameLauncher.getAppContext()).insertEvent(new Event(name, desc, params));
    }

    /**
     * The next periodic send is due in statInterval seconds while logged in and in the
     * foreground; otherwise none is pending.
     */
    private static synchronized void schedule() {
        handler.removeCallbacks(sendTask);
        if (started && foreground) {
            handler.postDelayed(sendTask, statInterval * 1000L);
        }
    }
}
