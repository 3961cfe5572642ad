package com.mellador.httplib.okhttp;

/**
 * A successful reply: its data parsed to T, and that data's JSON.
 */
public class SuccessResponse<T> {

    public T data;
    public String jsonString;
}
