package com.mellador.stat;

import com.mellador.httplib.okhttp.FailResponse;
import com.mellador.httplib.okhttp.RequestParams;
import com.mellador.httplib.okhttp.SuccessResponse;

public abstract class SignedRequest<T> {
    protected StatListener listener;

    public SignedRequest(StatListener listener) {
        this.listener = listener;
    }

    public SignedRequest() {
    }

    abstract RequestParams.Builder buildParams();

    String getAppId() {
        throw new UnsupportedOperationException("issue #4: SignedRequest");
    }

    String getChannel() {
        throw new UnsupportedOperationException("issue #4: SignedRequest");
    }

    String getAppSecret() {
        throw new UnsupportedOperationException("issue #4: SignedRequest");
    }

    public abstract void onFail(FailResponse<T> response);

    public abstract void onSuccess(SuccessResponse<T> response);
}
