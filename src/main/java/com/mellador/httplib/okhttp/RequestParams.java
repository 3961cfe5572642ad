package com.mellador.httplib.okhttp;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * One request: its method, its address and its parameters (a form body for POST, a query
 * string for GET).
 */
public class RequestParams {

    /** The backend that a path is relative to. */
    public static final String BASE_URL = "https://game.union-sdk.example";

    /**
     * A system property that, set to a base such as http://127.0.0.1:8080, sends every request
     * to the backend hosts below to that base, keeping path and query.
     */
    public static final String BACKEND_PROPERTY = "mellador.backend";

    private static final String[] BACKEND_HOSTS = {
            "https://game.union-sdk.example",
            "https://op-data.union-sdk.example",
            "https://config-bucket.union-sdk.example",
            "https://sdk-assets.example"
    };

    public enum RequestType {
        GET,
        POST
    }

    private final RequestType type;
    private final String url;
    private final Map<String, String> params;

    private RequestParams(Builder builder) {
        this.type = builder.type;
        this.url = builder.url;
        this.params = builder.params;
    }

    /**
     * The address a request really goes to: the backend property's base in place of a backend
     * host, or the url unchanged.
     */
    public static String resolveUrl(String url) {
        String base = System.getProperty(BACKEND_PROPERTY);
        if (base == null || base.isEmpty() || url == null) {
            return url;
        }
        for (String host : BACKEND_HOSTS) {
            if (url.startsWith(host) && (url.length() == host.length() || "/?".indexOf(url.charAt(host.length())) >= 0)) {
                return base + url.substring(host.length());
            }
        }
        return url;
    }

    public String getUrl() {
        return url;
    }

    public RequestCall buildCall() {
        return new RequestCall(this);
    }

    Request toRequest() {
        HttpUrl httpUrl = HttpUrl.get(resolveUrl(url));
        Request.Builder builder = new Request.Builder();
        if (type == RequestType.GET) {
            HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            return builder.url(urlBuilder.build()).get().build();
        }
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.add(entry.getKey(), entry.getValue());
        }
        return builder.url(httpUrl).post(form.build()).build();
    }

    public static class Builder {
        private final RequestType type;
        private String url;
        private final Map<String, String> params = new LinkedHashMap<>();

        public Builder(RequestType type) {
            this.type = type;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * A path (with its query, if any) on the backend.
         */
        public Builder path(String path) {
            this.url = BASE_URL + path;
            return this;
        }

        /**
         * A null value is sent as an empty string.
         */
        public Builder addParams(String key, Object value) {
            params.put(key, value == null ? "" : String.valueOf(value));
            return this;
        }

        public RequestParams build() {
            return new RequestParams(this);
        }
    }
}
