package com.mellador.common.bean;

/**
 * The merged remote config; field names match the union config JSON.
 */
public class OtherConfig {

    public int privacyOpen;
    public String privacyLink;
    public String termsLink;
    public int statInterval;
    public int realNameAuthOpen;
    public int apiAuth;
    public int skipAuth;
    public int fromServer;
}
