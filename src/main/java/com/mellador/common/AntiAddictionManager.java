package com.mellador.common;

public class AntiAddictionManager {
    private static final AntiAddictionManager INSTANCE = new AntiAddictionManager();

    public static AntiAddictionManager getInstance() {
        return INSTANCE;
    }

    public void setCallApi(boolean callApi) {
        throw new UnsupportedOperationException("issue #6: AntiAddictionManager");
    }

    public void setAllowSkipAuth(boolean allowSkipAuth) {
        throw new UnsupportedOperationException("issue #6: AntiAddictionManager");
    }

    public void setUseLocalTime(boolean useLocalTime) {
        throw new UnsupportedOperationException("issue #6: AntiAddictionManager");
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
