package com.mellador.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mellador.common.bean.OtherConfig;
import com.mellador.httplib.okhttp.RequestParams;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SdkConfigManager is a singleton whose call counter and merged config outlive a test, so
 * setUp gives it fresh ones by reflection: the tests do not depend on their order.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkConfigManagerTest {
    private static final String APP = "/common/config/v2/info";
    private static final String CITY = "/common/is/v2/is";
    private static final String UNION = "/union_sdk/v1.1/pro/game/common/demo-game.json";
    private static final String UNION_BODY = "{\"privacyOpen\":0,\"privacyLink\":\"https://p.example\","
            + "\"termsLink\":\"https://t.example\",\"statInterval\":40}";

    private final MockWebServer server = new MockWebServer();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private volatile String appConfig;
    private volatile String cityReply;

    @Before
    public void setUp() throws Exception {
        SdkConfigManager manager = SdkConfigManager.getInstance();
        set(manager, "callCounter", new AtomicInteger());
        set(manager, "otherConfig", new OtherConfig());
        set(manager, "realNameAuth", false);
        server.start();
        System.setProperty(RequestParams.BACKEND_PROPERTY, "http://" + server.getHostName() + ":" + server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(RequestParams.BACKEND_PROPERTY);
        server.shutdown();
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = SdkConfigManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static String appConfig(int rnAuth, String content) {
        return "{\"code\":0,\"msg\":\"ok\",\"data\":{\"rnAuth\":" + rnAuth
                + ",\"rnAuthApi\":0,\"rnNoAuthBtn\":1,\"content\":" + content + "}}";
    }

    /**
     * Serves each path its body after failing its first `failures` requests with a 500, runs
     * initWithListener and returns the one merged config it calls back with.
     */
    private OtherConfig load(final int failures, String app, String city) throws Exception {
        hits.clear();
        bodies.clear();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                hits.putIfAbsent(path, new AtomicInteger());
                bodies.put(path, request.getBody().readUtf8());
                if (hits.get(path).incrementAndGet() <= failures) {
                    return new MockResponse().setResponseCode(500);
                }
                String body = APP.equals(path) ? appConfig : CITY.equals(path) ? cityReply : UNION.equals(path) ? UNION_BODY : null;
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        appConfig = app;
        cityReply = "{\"code\":0,\"msg\":\"ok\",\"data\":{\"info\":{\"city\":\"" + city + "\"}}}";
        final AtomicReference<OtherConfig> loaded = new AtomicReference<>();
        final AtomicInteger calls = new AtomicInteger();
        SdkConfigManager.getInstance().initWithListener(new ConfigCallback() {
            @Override
            public void onConfigLoaded(OtherConfig otherConfig) {
                calls.incrementAndGet();
                loaded.set(otherConfig);
            }
        });
        for (int i = 0; i < 200 && loaded.get() == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(loaded.get());
        assertEquals(1, calls.get());
        return loaded.get();
    }

    @Test
    public void mergesAppCityAndUnionConfigIntoOneCallback() throws Exception {
        OtherConfig config = load(0, appConfig(1, "{\"ywIpBlockCitys\":[\"Hangzhou\"]}"), "Hangzhou");
        // rnAuth 1 turned auth off; the block list naming the caller's city turned it on again.
        assertEquals(1, config.realNameAuthOpen);
        assertTrue(SdkConfigManager.getInstance().isRealNameAuth());
        assertEquals(1, config.apiAuth);
        assertEquals(0, config.skipAuth);
        assertEquals(1, config.fromServer);
        assertEquals(0, config.privacyOpen);
        assertEquals("https://p.example", config.privacyLink);
        assertEquals("https://t.example", config.termsLink);
        assertEquals(40, config.statInterval);
        assertEquals("version=1.0.0&app_name=demo_game", bodies.get(APP));
        assertEquals("version=1.0.0&app_name=demo_game&channel=example", bodies.get(CITY));
        assertTrue(SdkStorage.getString("BMS_CONFIG_JSON", "").contains("Hangzhou"));
    }

    @Test
    public void cityListsDecideRealNameAuth() throws Exception {
        // A block list without the caller's city turns auth off.
        assertEquals(0, load(0, appConfig(0, "{\"ywIpBlockCitys\":[\"Hangzhou\"]}"), "Suzhou").realNameAuthOpen);
        assertFalse(SdkConfigManager.getInstance().isRealNameAuth());
        // An allow list with the caller's city turns auth off; without it auth stays on.
        assertEquals(0, load(0, appConfig(0, "{\"ywIpWhiteCitys\":[\"Suzhou\"]}"), "Suzhou").realNameAuthOpen);
        assertEquals(1, load(0, appConfig(0, "{\"ywIpWhiteCitys\":[\"Hangzhou\"]}"), "Suzhou").realNameAuthOpen);
        assertTrue(SdkConfigManager.getInstance().isRealNameAuth());
        // Without city lists no city check is made.
        load(0, appConfig(1, "{}"), "Suzhou");
        assertNull(hits.get(CITY));
    }

    @Test
    public void failedRequestsGiveTheDefaultsAfterThreeRetries() throws Exception {
        OtherConfig before = new OtherConfig();
        before.apiAuth = 1;
        before.skipAuth = 1;
        set(SdkConfigManager.getInstance(), "otherConfig", before);
        OtherConfig config = load(4, appConfig(1, "{}"), "");
        assertEquals(4, hits.get(APP).get());
        assertEquals(4, hits.get(UNION).get());
        assertEquals(1, config.realNameAuthOpen);
        assertTrue(SdkConfigManager.getInstance().isRealNameAuth());
        assertEquals(0, config.apiAuth);
        assertEquals(0, config.skipAuth);
        assertEquals(1, config.privacyOpen);
        assertEquals("https://sdk-assets.example/union_sdk/terms.html", config.termsLink);
    }

    @Test
    public void retriesUntilTheThirdRetrySucceeds() throws Exception {
        OtherConfig config = load(3, appConfig(1, "{}"), "");
        assertEquals(1, config.fromServer);
        assertEquals(0, config.realNameAuthOpen);
        assertEquals(40, config.statInterval);
    }
}
