package com.mellador.common.bean;

/**
 * The merged remote config; field names match the union config JSON.
 */
public class OtherConfig {

    public int privacyOpen;
    public String privacyLink = "https://sdk-assets.example/union_sdk/privacy.html";
    public String termsLink = "https://sdk-assets.example/union_sdk/terms.html";
    public int statInterval;
    public int realNameAuthOpen;
    public int apiAuth;
    public int skipAuth;
    public int fromServer;
}
