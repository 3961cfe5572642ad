package com.mellador.stat.core.data.bean;

public class Event extends EventBase {

    public int id;
}
