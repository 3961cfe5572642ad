/*
 * Robolectric tests of the real-name check and the play-time limit, which AntiAddictionManager
 * drives and AuthDialogActivity shows. setUp resets the singleton's three switches and installs a
 * dynamic proxy for CommonSdkCallback that records the name of every method the SDK calls, so each
 * outcome is checked as one list. The helpers chain together: authForm asks the manager whether
 * the form is needed, takes the intent it started and builds the activity from it. submit fills
 * the two fields and taps confirm. awaitOutcome polls the main looper until the form reacts.
 * tearDown clears the timer, callback, cached activity and backend property, because these outlive
 * a test.
 */
package com.mellador.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.mellador.common.activity.AuthDialogActivity;
import com.mellador.common.callback.CommonSdkCallback;
import com.mellador.httplib.okhttp.RequestParams;
import com.mellador.stat.GameLauncher;
import com.mellador.stat.LoadingDialog;
import com.mellador.stat.SdkStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest {
    private static final String ADULT_ID = "11010519491231002X";
    private static final String MINOR_ID = "110105201501010017";
    /**
     * Milliseconds in a minute; countTimeDaily is stored in milliseconds, so 60 * MINUTE is
     * 3,600,000.
     */
    private static final long MINUTE = 60 * 1000L;

    private final List<String> heard = new ArrayList<>();
    /**
     * A singleton shared by every test, which is why setUp sets its switches each time.
     */
    private final AntiAddictionManager manager = AntiAddictionManager.getInstance();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager.setUseLocalTime(true);
        // With the API call off, only the manager's local check decides;
        // backendDecidesAndBadInputSendsNothing turns it on to reach the mock server.
        manager.setCallApi(false);
        // With skipping disallowed, the form hides its cancel button, as the first test checks.
        manager.setAllowSkipAuth(false);
        CommonSdk.getInstance().setCommonSdkCallback((CommonSdkCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{CommonSdkCallback.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Only the method name is kept; arguments are ignored.
                        heard.add(method.getName());
                        return null;
                    }
                }));
    }

    @After
    public void tearDown() {
        manager.stopTimer();
        CommonSdk.getInstance().setCommonSdkCallback(null);
        GameLauncher.clearActivity();
        System.clearProperty(RequestParams.BACKEND_PROPERTY);
    }

    /** The intent the manager started, checked to be the screen in the given state. */
    private Intent started(Context from, String state) {
        // The manager may post the start to the main looper, so the looper is idled before the
        // start is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records starts per context, so this reads from the activity when one is
        // given and from the application otherwise. Reading an intent consumes it.
        Intent intent = shadowOf(from instanceof Activity ? (Activity) from : app).getNextStartedActivity();
        assertEquals(AuthDialogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(state, intent.getStringExtra("DIALOG_STATE"));
        return intent;
    }

    private AuthDialogActivity authForm() {
        // A true result means the game start is held and the form was launched.
        assertTrue(manager.showAuthIfNeeded());
        // setup() runs create, start and resume, so the form's views exist afterwards.
        return Robolectric.buildActivity(AuthDialogActivity.class, started(app, "auth")).setup().get();
    }

    private void submit(AuthDialogActivity form, String name, String idNo) {
        ((EditText) form.findViewById(R.id.auth_name)).setText(name);
        ((EditText) form.findViewById(R.id.auth_id_no)).setText(idNo);
        form.findViewById(R.id.union_btn_sure).performClick();
    }

    /** Idles the main looper until the form finishes or shows a new message (bounded). */
    private void awaitOutcome(AuthDialogActivity form) throws InterruptedException {
        CharSequence before = ShadowToast.getTextOfLatestToast();
        // The loop runs at most 500 rounds of 10 ms, about 5 seconds. The toast check is by
        // reference, so it stops once the latest toast text is a different object from the one
        // seen at entry.
        for (int i = 0; i < 500 && !form.isFinishing() && ShadowToast.getTextOfLatestToast() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void validAdultIdPassesAndGameStartGoesOn() throws Exception {
        AuthDialogActivity form = authForm();
        // The cancel button is hidden because setUp disallowed skipping.
        assertEquals(View.GONE, form.findViewById(R.id.union_btn_cancel).getVisibility());
        submit(form, "张三", ADULT_ID);
        awaitOutcome(form);
        assertTrue(form.isFinishing());
        // Exactly one callback was made, and it was the success.
        assertEquals("[onAuthSuccess]", heard.toString());
        assertTrue(SdkStorage.getBoolean(SdkStorage.userIdentified, false));
        // The default here is true, so a false result proves the manager wrote the flag.
        assertFalse(SdkStorage.getBoolean(SdkStorage.userNonageStatus, true));
        assertEquals("张三", SdkStorage.getString(SdkStorage.authUserName, ""));
        // Once the user is stored as identified, the form is not asked for again.
        assertFalse(manager.showAuthIfNeeded());
    }

    @Test
    public void skipWhereAllowedCancelsAndGameStartGoesOn() {
        manager.setAllowSkipAuth(true);
        AuthDialogActivity form = authForm();
        form.findViewById(R.id.union_btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());
        // Skipping reports a cancel and leaves the user unidentified.
        assertEquals("[onAuthCancel]", heard.toString());
        assertFalse(SdkStorage.getBoolean(SdkStorage.userIdentified, false));
    }

    @Test
    public void backendDecidesAndBadInputSendsNothing() throws Exception {
        MockWebServer server = new MockWebServer();
        // The two replies are served in queue order: first not verified, then verified.
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"msg\":\"ok\",\"data\":{\"verified\":false}}"));
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"msg\":\"ok\",\"data\":{\"verified\":true}}"));
        server.start();
        try {
            // The trailing slash is stripped from the mock server's base URL before the URL is
            // handed to the SDK through the system property.
            System.setProperty(RequestParams.BACKEND_PROPERTY, server.url("").toString().replaceAll("/$", ""));
            manager.setCallApi(true);
            AuthDialogActivity form = authForm();
            submit(form, "张三", "110105194912310021");
            // This number is rejected on the form with auth_invalid, before any request is made.
            assertEquals(app.getString(R.string.auth_invalid), ShadowToast.getTextOfLatestToast());
            submit(form, "", ADULT_ID);
            // Neither bad input reached the server, so both queued replies are still waiting.
            assertEquals(0, server.getRequestCount());

            submit(form, "李四", MINOR_ID);
            // This submit gets the first reply, verified false. The form stays open and shows
            // auth_failed.
            awaitOutcome(form);
            assertFalse(form.isFinishing());
            assertEquals(app.getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast());
            // The request waits at most one second. The body is checked for the app name and the
            // submitted ID, with the body itself as the failure message.
            String body = server.takeRequest(1, TimeUnit.SECONDS).getBody().readUtf8();
            assertTrue(body, body.contains("app_name=demo_game") && body.contains("id_no=" + MINOR_ID));

            // The same submit now gets the verified reply, which finishes the form.
            submit(form, "李四", MINOR_ID);
            awaitOutcome(form);
            assertTrue(form.isFinishing());
            assertEquals("[onAuthSuccess]", heard.toString());
            // A verified minor is stored as nonage.
            assertTrue(SdkStorage.getBoolean(SdkStorage.userNonageStatus, false));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void minorTimerReachesLimitAndNoticeEndsGame() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        GameLauncher.setActivity(game);
        // The user is stored as identified and as a minor, so only the time limit applies.
        SdkStorage.putBoolean(SdkStorage.userIdentified, true);
        SdkStorage.putBoolean(SdkStorage.userNonageStatus, true);
        // Yesterday's full hour does not count today.
        SdkStorage.putString("COUNT_TIME_DAY", "20000101");
        // 3,600,000 ms, the full hour, stored against the old day.
        SdkStorage.putLong(SdkStorage.countTimeDaily, 60 * MINUTE);
        // The stored hour belongs to another day, so the game start is not held.
        assertFalse(manager.showAuthIfNeeded());
        manager.startTimer();
        // A second start must not add a second counter. After 30 seconds the count is 30,000, not
        // 60,000, and the old hour has been dropped.
        manager.startTimer();
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        manager.stopTimer();
        assertEquals(30 * 1000L, SdkStorage.getLong(SdkStorage.countTimeDaily, 0));

        // 59 minutes on the same day; one more minute of ticking reaches the limit.
        SdkStorage.putLong(SdkStorage.countTimeDaily, 59 * MINUTE);
        manager.startTimer();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
        Intent notice = started(game, "antiAddiction");
        // 59 minutes plus one minute gives 3,600,000, exactly 60 * MINUTE.
        assertEquals(60 * MINUTE, SdkStorage.getLong(SdkStorage.countTimeDaily, 0));
        // With the limit reached, the game start is held.
        assertTrue(manager.showAuthIfNeeded());

        AuthDialogActivity screen = Robolectric.buildActivity(AuthDialogActivity.class, notice).setup().get();
        screen.findViewById(R.id.union_btn_sure).performClick();
        // Confirming the notice ends the notice screen and the game activity together.
        assertTrue(screen.isFinishing() && game.isFinishing());

        // Started again the same day: the timer's first count shows the one notice, and the game
        // start stays held without a second.
        manager.startTimer();
        started(game, "antiAddiction");
        assertTrue(manager.showAuthIfNeeded());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void waitingScreens() {
        // With every network removed, the confirm button on the no-network screen finds no
        // network, so the screen keeps its state and stays open.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        AuthDialogActivity noNetwork = Robolectric.buildActivity(AuthDialogActivity.class,
                AuthDialogActivity.createNoNetworkIntent(app)).setup().get();
        noNetwork.findViewById(R.id.union_btn_sure).performClick();
        assertEquals(AuthDialogActivity.DialogState.noNetwork, noNetwork.getDialogState());
        assertFalse(noNetwork.isFinishing());

        AuthDialogActivity timeout = Robolectric.buildActivity(AuthDialogActivity.class,
                AuthDialogActivity.createTimeoutIntent(app)).setup().get();
        // The timeout screen opens in the loading state. Dismissing the shared LoadingDialog
        // singleton and idling the looper closes it.
        assertEquals(AuthDialogActivity.DialogState.loading, timeout.getDialogState());
        LoadingDialog.getInstance().dismissLoading();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(timeout.isFinishing());
    }
}
