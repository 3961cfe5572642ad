package com.mellador.common;

public class AntiAddictionManager {
    private static final AntiAddictionManager INSTANCE = new AntiAddictionManager();

    /** The backend's real-name check decides, rather than the local check. */
    private boolean callApi;
    /** The auth form offers a "暂不认证" button. */
    private boolean allowSkipAuth;
    /** The device clock instead of ServerTime. */
    private boolean useLocalTime;

    public static AntiAddictionManager getInstance() {
        return INSTANCE;
    }

    public void setCallApi(boolean callApi) {
        this.callApi = callApi;
    }

    public void setAllowSkipAuth(boolean allowSkipAuth) {
        this.allowSkipAuth = allowSkipAuth;
    }

    public void setUseLocalTime(boolean useLocalTime) {
        this.useLocalTime = useLocalTime;
    }

    public boolean showAuthIfNeeded() {
        throw new UnsupportedOperationException("issue #6: AntiAddictionManager");
    }

    public void startTimer() {
        throw new UnsupportedOperationException("issue #6: AntiAddictionManager");
    }

    public void stopTimer() {
        throw new UnsupportedOperationException("issue #6: AntiAddictionManager");
    }
}
