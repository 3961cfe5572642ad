package com.mellador.common.bean;

/**
 * The real-name record SdkStorage keeps; field types follow SdkStorage's getters.
 */
public class RealNameAuth {

    public boolean userIdentified;
    public boolean firstEntryTips = true;
    public long countTimeDaily;
    public long countTimeTotal;
    public boolean realNameAuth;
    public String authUserName = "";
    public float monthRecharge;
}
