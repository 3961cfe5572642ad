package com.mellador.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import com.mellador.common.CommonSdk;
import com.mellador.httplib.okhttp.RequestParams;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class StatSdkTest {
    private static final String LOGIN_OK = "{\"code\":0,\"data\":{\"uuid\":\"u-7\"}}";
    private static final String FAIL = "{\"code\":1,\"msg\":\"no\"}";
    private final MockWebServer server = new MockWebServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty(RequestParams.BACKEND_PROPERTY, "http://127.0.0.1:" + server.getPort());
        app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        // EventStore is one per process; each test has a new application and database.
        Field store = EventStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(RequestParams.BACKEND_PROPERTY);
        StatSdk.onDestroy();
        StatSdk.onPause(app);
        server.shutdown();
    }

    @Test
    public void queuedEventsAreSentMergedAfterLoginThenDeleted() throws Exception {
        reply(LOGIN_OK, "{\"code\":0,\"data\":{\"received\":2}}");
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("tab1", "x");
        CommonSdk.getInstance().bmsStatEvent("ev_a", "A", params);
        CommonSdk.getInstance().bmsStatEvent("ev_b", "B", null);
        StatSdk.preInit(app, 40);
        StatSdk.onResume(app);
        StatSdk.sendImmediately();
        StatSdk.initInternal(app);
        assertEquals("/common/w-sdk/login", take().getPath());
        awaitSendPending(true);
        StatSdk.onPause(app);
        assertTrue(!sendPending());
        StatSdk.onResume(app);

        idle(40);
        RecordedRequest merge = take();
        assertTrue(merge.getPath().startsWith("/common/user-op/op-merge-report?trace_id="));
        HttpUrl form = HttpUrl.get("http://f/?" + merge.getBody().readUtf8());
        assertEquals("u-7", form.queryParameter("uuid"));
        assertEquals("demo_game", form.queryParameter("app_name"));
        assertEquals("example", form.queryParameter("channel"));
        assertEquals("1.0.0", form.queryParameter("version"));
        JSONArray events = new JSONArray(form.queryParameter("m_data"));
        assertEquals(2, events.length());
        assertEquals("x", events.getJSONObject(0).getJSONObject("params").getString("tab1"));
        assertEquals("ev_b", events.getJSONObject(1).getString("name"));
        for (int i = 0; i < 100 && EventStore.getInstance(app).countEvents() > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, EventStore.getInstance(app).countEvents());
        assertTrue(sendPending());
        new com.mellador.common.UmengLifecycleHelper(app).onActivityDestroyed(org.robolectric.Robolectric.buildActivity(com.example.game.GameActivity.class).get());
        assertTrue(!sendPending());
    }

    @Test
    public void failedLoginOrSendStopsSendingAndKeepsEvents() throws Exception {
        reply(LOGIN_OK, FAIL, LOGIN_OK, FAIL);
        CommonSdk.getInstance().bmsStatEvent("ev_a", "A", null);
        StatSdk.preInit(app, 40);
        StatSdk.onResume(app);
        StatSdk.initInternal(app);
        awaitSendPending(true);
        StatSdk.initInternal(app);
        awaitSendPending(false);
        idle(40);
        StatSdk.sendImmediately();

        StatSdk.initInternal(app);
        awaitSendPending(true);
        idle(40);
        awaitSendPending(false);
        for (int i = 0; i < 3; i++) {
            assertEquals("/common/w-sdk/login", take().getPath());
        }
        assertTrue(take().getPath().startsWith("/common/user-op/op-merge-report"));
        assertEquals(1, EventStore.getInstance(app).countEvents());
    }

    @Test
    public void initQueuesTheInstallEventOnce() {
        StatSdk.init(app);
        StatSdk.init(app);
        assertEquals(1, EventStore.getInstance(app).countEvents());
    }

    @Test
    public void adIdComesFromPlayServices() {
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(vending);
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START")
                .setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdIdService"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        data.enforceInterface(AdIdService.AdIdServiceStub.DESCRIPTOR);
                        reply.writeNoException();
                        if (code == 2) {
                            reply.writeInt(data.readInt());
                        } else {
                            assertEquals(1, code);
                            reply.writeString("ad-42");
                        }
                        return true;
                    }
                });
        assertEquals("", DeviceIdUtils.getAdId(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ad-42", DeviceIdUtils.getAdId(app));
    }

    private void reply(String... bodies) {
        for (String body : bodies) {
            server.enqueue(new MockResponse().setBody(body));
        }
    }

    private RecordedRequest take() throws InterruptedException {
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static boolean sendPending() {
        return !Duration.ZERO.equals(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    private static void awaitSendPending(boolean pending) throws InterruptedException {
        for (int i = 0; i < 250 && sendPending() != pending; i++) {
            Thread.sleep(20);
        }
        assertEquals(pending, sendPending());
    }
}
