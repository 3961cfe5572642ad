package com.mellador.stat.core.data.bean;

public class EventBase {

    public long getTime() {
        throw new UnsupportedOperationException("issue #4: EventBase");
    }
}
