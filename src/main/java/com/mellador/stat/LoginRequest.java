/*
 * Sends a login POST carrying the app id and several device identifiers. On success it stores the
 * uuid the server returns and then calls the listener's onStart. On failure it calls onStop
 * instead.
 */
package com.mellador.stat;

import com.mellador.httplib.okhttp.FailResponse;
import com.mellador.httplib.okhttp.RequestParams;
import com.mellador.httplib.okhttp.SuccessResponse;
import com.mellador.stat.core.data.bean.Uuid;

public class LoginRequest extends SignedRequest<Uuid> {
    public LoginRequest(StatListener listener) {
        super(listener);
    }

    @Override
    RequestParams.Builder buildParams() {
        // Each identifier is read from DeviceIdUtils at build time, several of them using the
        // application context from GameLauncher.
        return new RequestParams.Builder(RequestParams.RequestType.POST)
                .path("/common/w-sdk/login")
                .addParams("openid", DeviceIdUtils.getOpenId())
                .addParams("app_name", getAppId())
                .addParams("imei", DeviceIdUtils.getImei(GameLauncher.getAppContext()))
                .addParams("oaid", DeviceIdUtils.getOaid())
                .addParams("adid", DeviceIdUtils.getAdId(GameLauncher.getAppContext()))
                .addParams("mac", DeviceIdUtils.getMac(GameLauncher.getAppContext()))
                .addParams("serial", DeviceIdUtils.getSerial());
    }

    @Override
    public void onFail(FailResponse<Uuid> response) {
        if (listener != null) {
            listener.onStop();
        }
    }

    @Override
    public void onSuccess(SuccessResponse<Uuid> response) {
        // The uuid is saved before onStart, so listener code run from onStart that reads
        // StatIdentity.getUuid sees the new value.
        StatIdentity.getInstance().saveUuid(response.data);

        if (listener != null) {
            listener.onStart();
        }
    }
}
