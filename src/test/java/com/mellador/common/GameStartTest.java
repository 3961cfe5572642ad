/*
 * Drives the launch gate and the game activity's startup with Robolectric against a MockWebServer.
 * Its dispatcher answers by path: the config info path turns the real-name flags on, any
 * /game/common/ path returns a privacy page with the terms link, and every other path gets an
 * empty success. The server's address reaches the SDK through RequestParams.BACKEND_PROPERTY,
 * which setUp sets after starting the server and tearDown clears. Each test reads the next started
 * screen from the application's shadow, builds that screen from its intent and presses its
 * buttons. Outcomes are checked through the following intent, the finishing flags, the stored
 * PRIVACY_KEY flag and the recorded callback names.
 */
package com.mellador.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.game.GameActivity;
import com.mellador.common.activity.AuthDialogActivity;
import com.mellador.common.activity.BrowserActivity;
import com.mellador.common.activity.PrivacyActivity;
import com.mellador.common.activity.RequestActivity;
import com.mellador.common.activity.SplashActivity;
import com.mellador.common.callback.CommonSdkCallback;
import com.mellador.httplib.okhttp.RequestParams;
import com.mellador.stat.GameLauncher;
import com.mellador.stat.SdkConfigManager;
import com.mellador.stat.SdkStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The launch gate (SplashActivity) and the game entry's start (WonderSdkCore with PrivacyActivity,
 * RequestActivity, BrowserActivity). Singletons outlive a test: @Before resets WonderSdkCore, the
 * cached game activity, CommonSdk's config and callback, and SdkConfigManager's reply counter.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    /**
     * The dispatcher returns this as termsLink. The browser URL and the privacy intent extra are
     * both compared to it.
     */
    private static final String TERMS = "https://terms.example/t";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        WonderSdkCore.getInstance().resetInstance();
        GameLauncher.clearActivity();
        CommonSdk.getInstance().setOtherConfig(null);
        // setAccessible lets the test write the field whatever its access. A fresh zero
        // AtomicInteger keeps a count left by an earlier test from carrying over.
        Field counter = SdkConfigManager.class.getDeclaredField("callCounter");
        counter.setAccessible(true);
        counter.set(SdkConfigManager.getInstance(), new AtomicInteger());
        CommonSdk.getInstance().setCommonSdkCallback((CommonSdkCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{CommonSdkCallback.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Only the method name is recorded, in call order.
                        calls.add(method.getName());
                        return null;
                    }
                }));
        // A dispatcher rather than a queue, so any number of requests are answered in any order.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body = "{\"code\":0,\"data\":{}}";
                // The config path is matched as a prefix, so query strings still match; the game
                // path may appear anywhere in the path.
                if (request.getPath().startsWith("/common/config/v2/info")) {
                    body = "{\"code\":0,\"data\":{\"rnAuth\":1,\"rnAuthApi\":1,\"rnNoAuthBtn\":1,\"content\":{}}}";
                } else if (request.getPath().contains("/game/common/")) {
                    // Unlike the other replies, this one is not wrapped in code and data.
                    body = "{\"privacyOpen\":1,\"privacyLink\":\"https://privacy.example/p\",\"termsLink\":\"" + TERMS + "\"}";
                }
                return new MockResponse().setBody(body);
            }
        });
        server.start();
        // Only the address and port are given; the SDK adds the paths.
        System.setProperty(RequestParams.BACKEND_PROPERTY, "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(RequestParams.BACKEND_PROPERTY);
        server.shutdown();
    }

    /** Waits (bounded) until the config reply's work has run: a privacy page shows or a screen starts. */
    private void awaitConfig(Activity activity) throws InterruptedException {
        // Stops when the privacy text R.id.msg appears in the activity or the application has a
        // pending start, after at most 500 rounds of 10 ms. Peeking does not consume the start, so
        // next() still gets it.
        for (int i = 0; i < 500 && activity.findViewById(R.id.msg) == null
                && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent next() {
        // Consumes the start, so the next call returns the start after it, or null.
        return shadowOf(app).getNextStartedActivity();
    }

    private GameActivity launchGame(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online) {
            // Both INTERNET and VALIDATED are added, because NetworkMonitorTest shows that
            // INTERNET alone does not count as connected.
            NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
            shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        } else {
            shadowOf(cm).clearAllNetworks();
        }
        // setup() runs create, start and resume, so the SDK's startup work begins here.
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** The system's answer: each asked permission as the app now holds it. */
    private RequestActivity answer(RequestActivity request) {
        // Answers the last request the activity made with the permissions the app holds now.
        // Granting before this call acts as an accept; granting nothing makes every result
        // PERMISSION_DENIED.
        ShadowActivity.PermissionsRequest asked = shadowOf(request).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = request.checkSelfPermission(asked.requestedPermissions[i]);
        }
        request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        return request;
    }

    @Test
    public void splashAsksOnceThenLaunchesGameEntry() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The first launch has no stored consent, so the privacy text is awaited before tapping
        // confirm.
        awaitConfig(splash);
        splash.findViewById(R.id.union_btn_sure).performClick();
        // Confirming stores consent under PRIVACY_KEY.
        assertTrue(SdkStorage.getBoolean("PRIVACY_KEY", false));
        assertEquals(GameActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Confirming also starts analytics; its first log line carries the app id and server.
        assertEquals("init appId=example-ta-app server=https://analytics.example",
                ShadowLog.getLogsForTag("ThinkingAnalytics").get(0).msg);

        // With consent already stored, the next launch forwards to the game at once, without
        // waiting for config.
        SplashActivity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(GameActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    @Test
    public void splashPageButtonsLinksAndCancel() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("PRIVACY_BUTTON", "horizontal");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        awaitConfig(splash);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) splash.findViewById(R.id.ll_bottom_btn)).getOrientation());

        TextView msg = splash.findViewById(R.id.msg);
        ((Spanned) msg.getText()).getSpans(0, msg.length(), ClickableSpan.class)[0].onClick(msg);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, next()).setup().get();
        // The browser's WebView is the first child of its content view.
        WebView web = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(TERMS, shadowOf(web).getLastLoadedUrl());

        splash.findViewById(R.id.union_btn_cancel).performClick();
        // Cancel does not leave directly; it shows a confirmation dialog first.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // Cancelling in the dialog finishes the splash screen without storing consent.
        confirm.findViewById(R.id.union_btn_cancel).performClick();
        assertTrue(splash.isFinishing());
        assertFalse(SdkStorage.getBoolean("PRIVACY_KEY", false));
    }

    @Test
    public void gameEntryWithoutNetworkOpensNoNetworkScreen() {
        launchGame(false);
        // toUri(0) compares action, component, flags and extras as text, so the intent must match
        // the factory's exactly.
        assertEquals(AuthDialogActivity.createNoNetworkIntent(app).toUri(0), next().toUri(0));
    }

    @Test
    public void backOnGameEntryAsksBeforeExit() {
        GameActivity game = launchGame(false);
        // The back key is sent through the window callback, the way the system delivers it.
        game.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key alone only opens the dialog.
        assertFalse(game.isFinishing());
        // In this dialog the negative button is the one that exits.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void gameEntryRunsToPermissionsAndTellsTheGame() throws Exception {
        // Consent is stored in advance, so the privacy page is skipped and config leads to
        // RequestActivity.
        SdkStorage.putBoolean("PRIVACY_KEY", true);
        awaitConfig(launchGame(true));
        Intent intent = next();
        assertEquals(RequestActivity.class.getName(), intent.getComponent().getClassName());
        RequestActivity request = Robolectric.buildActivity(RequestActivity.class, intent).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both storage permissions are granted before answering, so the request finishes.
        assertTrue(answer(request).isFinishing());
        // onPrivacyAccept is reported even though consent was stored before launch, and it comes
        // before the permission result.
        assertEquals(Arrays.asList("onPrivacyAccept", "onRequestPermissionsSuccess"), calls);
    }

    @Test
    public void deniedPermissionsStillStartTheGame() {
        RequestActivity request = Robolectric.buildActivity(RequestActivity.class).setup().get();
        // Built without an intent, the screen asks for read and write storage on setup.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(request).getLastRequestedPermission().requestedPermissions));
        // Nothing was granted, so both answers are denials, yet the screen still finishes.
        assertTrue(answer(request).isFinishing());
        // A denial is reported only as onRequestFailAndNeverAsk.
        assertEquals(Arrays.asList("onRequestFailAndNeverAsk"), calls);
    }

    @Test
    public void realNameFallbackFromManifestShowsAuthForm() throws Exception {
        // No version name: no app config can be requested, so REAL_NAME_AUTH decides.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = null;
        // The manifest flag that decides when no config is requested.
        info.applicationInfo.metaData.putBoolean("REAL_NAME_AUTH", true);
        SdkStorage.putBoolean("PRIVACY_KEY", true);
        // Consent and both permissions are in place, so startup runs through to the real-name
        // check.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        awaitConfig(launchGame(true));
        // The auth path may start the singleton's timer; it is stopped so it does not run into
        // later tests.
        AntiAddictionManager.getInstance().stopTimer();
        // The fallback flag led to the auth form.
        assertEquals("auth", next().getStringExtra("DIALOG_STATE"));
        assertEquals(Arrays.asList("onPrivacyAccept", "onRequestPermissionsSuccess"), calls);
    }

    @Test
    public void missingConsentOpensPrivacyPage() throws Exception {
        GameActivity game = launchGame(true);
        awaitConfig(game);
        Intent intent = next();
        // Without stored consent, config leads to the privacy page rather than the permission
        // request.
        assertEquals(PrivacyActivity.class.getName(), intent.getComponent().getClassName());
        // The terms link from the /game/common/ reply is passed on as an intent extra.
        assertEquals(TERMS, intent.getStringExtra("TERMS_LINK_KEY"));

        PrivacyActivity quit = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
        quit.findViewById(R.id.union_btn_cancel).performClick();
        // Quitting goes through the same confirmation dialog as the splash screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.union_btn_cancel).performClick();
        assertTrue(quit.isFinishing());
        // Quitting the privacy page also ends the game activity.
        assertTrue(game.isFinishing());

        // A new instance built from the same intent tests the accept path.
        PrivacyActivity accept = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
        accept.findViewById(R.id.union_btn_sure).performClick();
        assertTrue(accept.isFinishing());
        assertTrue(SdkStorage.getBoolean("PRIVACY_KEY", false));
        assertEquals(Arrays.asList("onPrivacyAccept"), calls);
        // After acceptance, startup continues to the permission request.
        assertEquals(RequestActivity.class.getName(), next().getComponent().getClassName());
    }
}
