/*
 * Turns each connectivity broadcast into one listener call, connected or disconnected, judged by
 * the active network at the moment the broadcast arrives; the owner pairs register with
 * unregister.
 */
package com.mellador.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Hears the connectivity broadcast (used below API 21, where network callbacks are unavailable)
 * and tells its listener whether the active network is connected.
 */
public class NetworkObserver extends BroadcastReceiver {

    public interface NetworkStateListener {
        void onConnected();

        void onDisconnected();
    }

    private final Context context;
    private final NetworkStateListener listener;

    public NetworkObserver(Context context, NetworkStateListener listener) {
        // The application context is kept so a registered receiver holds no activity alive, and
        // register and unregister act on the same context.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void register() {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context handed in by the broadcast is used here; no active network at all counts as
        // disconnected.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            listener.onConnected();
        } else {
            listener.onDisconnected();
        }
    }
}
