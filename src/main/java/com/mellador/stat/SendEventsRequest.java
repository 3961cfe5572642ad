/*
 * Sends a given list of events as one merged report and, on success, deletes those same events
 * from the local database through StatDbHelper.
 */
package com.mellador.stat;

import com.mellador.httplib.okhttp.FailResponse;
import com.mellador.httplib.okhttp.SuccessResponse;
import com.mellador.stat.core.data.bean.Event;
import com.mellador.stat.utils.Log;

import java.util.List;

public class SendEventsRequest extends EventMergeRequest {
    private List<Event> events;

    public SendEventsRequest(StatListener listener, List<Event> events) {
        super(listener);
        Log.e("开始发送统计数据: " + (events != null ? events.toString() : "null"));
        this.events = events;
    }

    @Override
    List<Event> getEvents() {
        // This returns the list passed to the constructor, so a null or empty list makes
        // buildParams return null.
        return events;
    }

    @Override
    public void onFail(FailResponse response) {
        Log.e("发送统计数据失败, message:" + response.msg);

        if (listener != null) {
            listener.onStop();
        }
    }

    @Override
    public void onSuccess(SuccessResponse response) {
        Log.e("发送统计数据成功");
        // Only success calls deleteEvents, so after a failure the events stay stored; the listener
        // is not called here.
        StatDbHelper.create(GameLauncher.getAppContext()).deleteEvents(events);
    }
}
