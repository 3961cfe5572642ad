package com.mellador.stat.core.data.bean;

import java.util.LinkedHashMap;

/**
 * One queued event as T_Event stores it (JSON) and a report sends it; id is the row, not sent.
 */
public class Event extends EventBase {

    public transient int id;
    public String name;
    public String desc;
    public LinkedHashMap<String, String> params;

    public Event(String name, String desc, LinkedHashMap<String, String> params) {
        this.name = name;
        this.desc = desc;
        this.params = params;
        this.time = System.currentTimeMillis();
    }
}
