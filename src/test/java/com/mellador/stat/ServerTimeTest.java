package com.mellador.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mellador.httplib.okhttp.RequestParams;

import java.text.SimpleDateFormat;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerTimeTest {

    @After
    public void tearDown() {
        System.clearProperty(RequestParams.BACKEND_PROPERTY);
    }

    @Test
    public void noDateHeaderOrFailedRequestGivesTheDeviceClock() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        System.setProperty(RequestParams.BACKEND_PROPERTY, "http://" + server.getHostName() + ":" + server.getPort());
        server.enqueue(new MockResponse().setHeader("Date", "Tue, 01 Sep 2020 08:00:00 GMT").setBody("{}"));
        assertEquals(1598947200000L, (long) ServerTime.fetchServerTimeMillis());
        server.enqueue(new MockResponse().setBody("{}"));
        assertTrue(Math.abs(ServerTime.fetchServerTimeMillis() - System.currentTimeMillis()) < 60000);
        assertEquals("/union_sdk/date.json", server.takeRequest().getPath());
        server.shutdown();
        assertTrue(Math.abs(ServerTime.fetchServerTimeMillis() - System.currentTimeMillis()) < 60000);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
        assertTrue(ServerTime.fetchServerDateStringWithTimeout().startsWith(today));
    }
}
