/*
 * Each send derives a client with this call's timeouts and enqueues the request. A transport
 * failure or non-2xx status goes to retryOrFail, which sends again with the attempt raised, or
 * delivers the failure once the attempt reaches the Result's retry count.
 */
package com.mellador.httplib.okhttp;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Sends a RequestParams asynchronously with OkHttp and hands the reply to a Result. A failed
 * attempt is tried again as many times as the Result's retry count allows.
 */
public class RequestCall {
    /**
     * Clients made from it by newBuilder share its connection pool and dispatcher, so per-call
     * timeouts need no new pool.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final RequestParams params;
    /**
     * Timeouts are in milliseconds and read at every send, so setters called before execute apply
     * to each retry.
     */
    private long connTimeOut = 10000L;
    private long writeTimeOut = 10000L;
    private long readTimeOut = 10000L;

    RequestCall(RequestParams params) {
        this.params = params;
    }

    public RequestCall connTimeOut(long ms) {
        this.connTimeOut = ms;
        return this;
    }

    public RequestCall writeTimeOut(long ms) {
        this.writeTimeOut = ms;
        return this;
    }

    public RequestCall readTimeOut(long ms) {
        this.readTimeOut = ms;
        return this;
    }

    public void execute(final Result<?> result) {
        // Attempts count from 0: with a retry count of 2 the request goes out at most three times
        // (attempts 0, 1, 2).
        send(result, 0);
    }

    private void send(final Result<?> result, final int attempt) {
        OkHttpClient client = CLIENT.newBuilder()
                .connectTimeout(connTimeOut, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeOut, TimeUnit.MILLISECONDS)
                .build();
        client.newCall(params.toRequest()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                retryOrFail(result, attempt, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body;
                try {
                    // The body is read and the response closed before the status check, so the
                    // connection is released on success and failure alike.
                    body = response.body() == null ? "" : response.body().string();
                } finally {
                    response.close();
                }
                if (!response.isSuccessful()) {
                    retryOrFail(result, attempt, "HTTP " + response.code());
                    return;
                }
                result.deliverResponse(body);
            }
        });
    }

    private void retryOrFail(Result<?> result, int attempt, String msg) {
        if (attempt < result.getRetryCount()) {
            send(result, attempt + 1);
        } else {
            result.deliverFailure(msg);
        }
    }
}
