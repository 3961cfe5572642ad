package com.mellador.common.utils;

import android.content.Context;

public class NetworkObserver {

    public interface NetworkStateListener {
        void onConnected();

        void onDisconnected();
    }

    public NetworkObserver(Context context, NetworkStateListener listener) {
        throw new UnsupportedOperationException("issue #8: NetworkObserver");
    }

    public void register() {
        throw new UnsupportedOperationException("issue #8: NetworkObserver");
    }

    public void unregister() {
        throw new UnsupportedOperationException("issue #8: NetworkObserver");
    }
}
