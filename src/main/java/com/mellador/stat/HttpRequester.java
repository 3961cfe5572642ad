/*
 * One shared client with 5-second connect and read timeouts runs synchronous GETs on URLs passed
 * through resolveUrl, turning any failure into an empty string.
 */
package com.mellador.stat;

import com.mellador.httplib.okhttp.RequestParams;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking HTTP requests for callers that wait for the answer.
 */
public class HttpRequester {
    private static final HttpRequester INSTANCE = new HttpRequester();

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build();

    private HttpRequester() {
    }

    public static HttpRequester getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the reply's body, or "" when the request fails.
     */
    public String httpGet(String url) {
        Request request = new Request.Builder().url(RequestParams.resolveUrl(url)).get().build();
        // execute blocks the calling thread, so this must stay off the main thread;
        // try-with-resources closes the response on every path.
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                return response.body().string();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on a non-2xx status, a missing body or an exception.
        return "";
    }
}
