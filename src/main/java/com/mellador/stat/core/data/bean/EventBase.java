package com.mellador.stat.core.data.bean;

/**
 * What every reported event carries: the time it happened (ms). The first event's time is the
 * b_t of a report.
 */
public class EventBase {

    public long time;

    public long getTime() {
        return time;
    }
}
