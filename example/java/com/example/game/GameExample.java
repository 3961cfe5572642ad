/*
 * Runs the SDK's start-up flow from the game's side inside Robolectric and prints what a player
 * sees and what the game hears. Connectivity and a device id are set first, then the callback is
 * registered. Each later screen is built from the intent the previous one started, found by
 * polling with idle(). Screens are read through show() and tapped through tap(). The permission
 * dialog is answered by calling the activity's result callback directly.
 */
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mellador.common.R;
import com.mellador.common.activity.AuthDialogActivity;
import com.mellador.common.activity.RequestActivity;
import com.mellador.common.activity.SplashActivity;
import com.mellador.common.callback.CommonSdkCallback;
import com.mellador.common.CommonSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The example: plays only the game's part, with Robolectric as the host and the stand-in backend
 * behind the mellador.backend property (example/run starts both). BaseApplication starts, the
 * splash launches, and each screen's text is printed while a player accepts the privacy terms,
 * grants the permissions and passes the real-name form. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Robolectric's application for this run; its shadow records the activities started from it
     * and holds granted permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void play() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network reports both INTERNET and VALIDATED, so a capability check on it sees
        // a working connection.
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        // Gives any code reading Settings.Secure a fixed ANDROID_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device-1");

        // Registered before the splash is built so start-up callbacks already reach it; each one
        // only prints its name.
        CommonSdk.getInstance().setCommonSdkCallback(new CommonSdkCallback() {
            @Override
            public void onAuthSuccess() {
                heard("onAuthSuccess");
            }

            @Override
            public void onAuthCancel() {
                heard("onAuthCancel");
            }

            @Override
            public void onPrivacyAccept() {
                heard("onPrivacyAccept");
            }

            @Override
            public void onRequestPermissionsSuccess() {
                heard("onRequestPermissionsSuccess");
            }

            @Override
            public void onRequestFailAndNeverAsk() {
                heard("onRequestFailAndNeverAsk");
            }

            @Override
            public void onRequestPermissionsFail() {
                heard("onRequestPermissionsFail");
            }
        });

        // setup() runs create, start and resume; await then polls until the msg view exists and
        // gives up silently after 1000 rounds.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await(splash, R.id.msg);
        show("SplashActivity", splash);
        tap(splash, R.id.union_btn_sure);

        // getNextStartedActivity removes the oldest recorded intent, the splash's start of the
        // game entry; building GameActivity from it runs a lifecycle that BaseApplication's
        // registered callbacks observe.
        Intent gameIntent = shadowOf(app).getNextStartedActivity();
        GameActivity game = Robolectric.buildActivity(GameActivity.class, gameIntent).setup().get();
        show("GameActivity", game);
        // The next SDK screen comes from posted or background work, so it is polled for rather
        // than read at once.
        Intent requestIntent = awaitStarted();
        RequestActivity request = Robolectric.buildActivity(RequestActivity.class, requestIntent).setup().get();
        // No system dialog appears; the shadow keeps the permissions and request code that
        // requestPermissions received.
        ShadowActivity.PermissionsRequest asked = shadowOf(request).getLastRequestedPermission();
        System.out.println("[RequestActivity] asks for " + String.join(", ", asked.requestedPermissions));
        // Granting in the shadow first makes later checkSelfPermission calls see the storage
        // permissions as granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        System.out.println("> the player grants them");
        // A new int array is all zeros, and zero is PERMISSION_GRANTED, so every requested
        // permission is reported granted and RequestActivity takes its onGameResume branch.
        int[] granted = new int[asked.requestedPermissions.length];
        request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

        // The form is filled in only when the started component's class name is
        // AuthDialogActivity.
        Intent authIntent = awaitStarted();
        if (authIntent.getComponent().getClassName().equals(AuthDialogActivity.class.getName())) {
            AuthDialogActivity auth = Robolectric.buildActivity(AuthDialogActivity.class, authIntent).setup().get();
            show("AuthDialogActivity", auth);
            ((EditText) auth.findViewById(R.id.auth_name)).setText("张三");
            ((EditText) auth.findViewById(R.id.auth_id_no)).setText("110105199003078035");
            System.out.println("> the player enters 张三 / 110105199003078035");
            tap(auth, R.id.union_btn_sure);
            // The form finishes through runOnUiThread after another thread stores the result, so
            // the main looper keeps running, up to 500 rounds, until isFinishing is true.
            for (int i = 0; i < 500 && !auth.isFinishing(); i++) {
                idle();
            }
            System.out.println("[AuthDialogActivity] " + (auth.isFinishing() ? "closed" : "still open"));
        }
        // These rounds let the work that continueGameStart posts to the main handler run: the game
        // callback, the timer start and the later start steps.
        for (int i = 0; i < 100; i++) {
            idle();
        }
        // The anti-addiction notice's exit finishes the game entry, so true means no such exit
        // happened.
        System.out.println("The game runs: " + !game.isFinishing());
    }

    private static void heard(String name) {
        System.out.println("game heard: " + name);
    }

    /**
     * The sleep gives background threads time to post their results; idle then runs what is queued
     * on the main looper.
     */
    private void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(Activity activity, int id) throws InterruptedException {
        for (int i = 0; i < 1000 && activity.findViewById(id) == null; i++) {
            idle();
        }
    }

    /** The next screen the SDK starts (the system's permission dialog aside). */
    private Intent awaitStarted() throws InterruptedException {
        // Intents without a component are discarded, so only a named screen is returned; after
        // 1000 empty rounds it throws.
        for (int i = 0; i < 1000; i++) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                return intent;
            }
            idle();
        }
        throw new IllegalStateException("no screen started");
    }

    /**
     * Buttons are TextViews, so the label can be printed; performClick runs the listener at once
     * on this thread.
     */
    private void tap(Activity activity, int id) {
        TextView button = activity.findViewById(id);
        System.out.println("> the player taps " + button.getText());
        button.performClick();
    }

    private static void show(String screen, Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        System.out.println("[" + screen + "]" + text);
    }

    /**
     * Depth-first over the view tree; an INVISIBLE or GONE view hides its whole subtree, such as
     * the auth panel made INVISIBLE while waiting.
     */
    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is a TextView too, so entered text prints along with labels; empty views add
        // nothing.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            text.append("\n    ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
