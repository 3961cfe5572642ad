package com.mellador.httplib.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Receives the outcome of a request. The default onResponse reads the backend's envelope
 * {"code":0,"msg":"...","data":{...}}: code 0 is a success whose data is parsed to T, any other
 * code a failure.
 */
public abstract class Result<T> {

    /** How many times a failed request is tried again before onFail. */
    private int retryCount = 0;

    /** Whether onResponse and onFail run on the main thread rather than the network thread. */
    private final boolean mainThread;

    private RequestParams requestParams;

    public Result(boolean mainThread) {
        this.mainThread = mainThread;
    }

    public void setRequestParams(RequestParams requestParams) {
        this.requestParams = requestParams;
    }

    int getRetryCount() {
        return retryCount;
    }

    public void onResponse(String body) {
        SuccessResponse<T> success = null;
        FailResponse<T> fail;
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            int code = root.has("code") ? root.get("code").getAsInt() : -1;
            if (code == 0) {
                JsonElement data = root.get("data");
                success = new SuccessResponse<>();
                success.jsonString = data == null || data.isJsonNull() ? "" : data.toString();
                success.data = new Gson().fromJson(data, getDataType());
            }
            fail = new FailResponse<>(code, root.has("msg") ? root.get("msg").getAsString() : "");
        } catch (Exception e) {
            fail = new FailResponse<>(-1, "unreadable reply: " + e.getMessage());
        }
        if (success != null) {
            onSuccess(success);
        } else {
            onFail(fail);
        }
    }

    /**
     * The type the reply's data is parsed to: T as the subclass gives it, or a plain JSON tree
     * when T is not known.
     */
    protected Type getDataType() {
        Type type = getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (arg instanceof Class || arg instanceof ParameterizedType) {
                return arg;
            }
        }
        return JsonElement.class;
    }

    void deliverResponse(final String body) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onResponse(body);
            }
        });
    }

    void deliverFailure(final String msg) {
        deliver(new Runnable() {
            @Override
            public void run() {
                String url = requestParams == null ? "" : requestParams.getUrl() + ": ";
                onFail(new FailResponse<T>(-1, url + msg));
            }
        });
    }

    private void deliver(Runnable runnable) {
        if (mainThread) {
            new Handler(Looper.getMainLooper()).post(runnable);
        } else {
            runnable.run();
        }
    }

    public abstract void onFail(FailResponse<T> failResponse);

    public abstract void onSuccess(SuccessResponse<T> successResponse);
}
