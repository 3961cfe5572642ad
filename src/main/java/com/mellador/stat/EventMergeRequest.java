/*
 * Builds the POST parameters for a merged event report. A subclass supplies the events through
 * getEvents, and buildParams packs them into one JSON string together with the app id, channel,
 * version and stored uuid.
 */
package com.mellador.stat;

import com.google.gson.Gson;
import com.mellador.httplib.okhttp.RequestParams;
import com.mellador.stat.core.data.bean.EventBase;

import java.util.List;
import java.util.UUID;

public abstract class EventMergeRequest extends SignedRequest {
    public EventMergeRequest(StatListener listener) {
        super(listener);
    }

    public EventMergeRequest() {
        super();
    }

    abstract List<? extends EventBase> getEvents();

    @Override
    RequestParams.Builder buildParams() {
        List<? extends EventBase> events = getEvents();

        // A null or empty event list yields null instead of a request builder.
        if (events == null || events.size() == 0) {
            return null;
        }

        // A new random trace_id goes into the query string on every build. b_t is the time of the
        // first event in the list returned by getEvents.
        return new RequestParams.Builder(RequestParams.RequestType.POST)
                .path("/common/user-op/op-merge-report?trace_id=" + UUID.randomUUID())
                .addParams("app_name", getAppId())
                .addParams("channel", getChannel())
                .addParams("version", StatIdentity.getInstance().getVersion())
                .addParams("uuid", StatIdentity.getInstance().getUuid())
                .addParams("m_data", new Gson().toJson(getEvents()))
                .addParams("b_t", getEvents().get(0).getTime());
    }
}
