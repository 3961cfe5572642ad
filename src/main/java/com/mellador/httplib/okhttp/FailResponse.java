package com.mellador.httplib.okhttp;

/**
 * A failed request: the backend's code (-1 when no reply could be read) and its message.
 */
public class FailResponse<T> {

    public int code;
    public String msg;

    public FailResponse(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
