package com.mellador.stat;

import com.google.gson.JsonElement;
import com.mellador.httplib.okhttp.FailResponse;
import com.mellador.httplib.okhttp.RequestParams;
import com.mellador.httplib.okhttp.Result;
import com.mellador.httplib.okhttp.SuccessResponse;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Subclasses supply buildParams; send turns them into a call whose Result forwards the reply to
 * the subclass's onSuccess or onFail, with the data parsed to the type argument given to
 * SignedRequest.
 */
public abstract class SignedRequest<T> {
    /**
     * Left null by the no-argument constructor.
     */
    protected StatListener listener;

    public SignedRequest(StatListener listener) {
        this.listener = listener;
    }

    public SignedRequest() {
    }

    abstract RequestParams.Builder buildParams();

    String getAppId() {
        return StatIdentity.getInstance().getAppName();
    }

    String getChannel() {
        return StatIdentity.getInstance().getChannel();
    }

    /**
     * Sends the built params; a null builder means there is nothing to send. The reply's data is
     * parsed to the T the subclass names (a JSON tree when it names none).
     */
    void send() {
        RequestParams.Builder builder = buildParams();
        if (builder == null) {
            return;
        }
        RequestParams params = builder.build();
        // false keeps onSuccess and onFail on OkHttp's network thread.
        Result<T> result = new Result<T>(false) {
            @Override
            protected Type getDataType() {
                // Result's own lookup would see this anonymous class's type variable T and fall
                // back to a JSON tree, so the class directly below SignedRequest is read instead:
                // for C extends B extends SignedRequest<X>, the loop stops at B and X is returned.
                Class<?> clz = SignedRequest.this.getClass();
                while (clz.getSuperclass() != SignedRequest.class) {
                    clz = clz.getSuperclass();
                }
                Type type = clz.getGenericSuperclass();
                return type instanceof ParameterizedType
                        ? ((ParameterizedType) type).getActualTypeArguments()[0] : JsonElement.class;
            }

            @Override
            public void onFail(FailResponse<T> failResponse) {
                SignedRequest.this.onFail(failResponse);
            }

            @Override
            public void onSuccess(SuccessResponse<T> successResponse) {
                SignedRequest.this.onSuccess(successResponse);
            }
        };
        // Lets a transport failure message start with the request url.
        result.setRequestParams(params);
        params.buildCall().execute(result);
    }

    public abstract void onFail(FailResponse<T> response);

    public abstract void onSuccess(SuccessResponse<T> response);
}
