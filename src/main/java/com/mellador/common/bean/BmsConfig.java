package com.mellador.common.bean;

/**
 * The real-name switches of the app config reply.
 */
public class BmsConfig {

    public int rnAuth;
    public int rnAuthApi;
    public int rnNoAuthBtn;
}
