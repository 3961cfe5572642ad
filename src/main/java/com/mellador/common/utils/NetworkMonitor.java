/*
 * A process-wide singleton that reports whether the device has internet access and passes connect
 * and disconnect events to registered listeners. isNetworkConnected is a one-off check: from API
 * 21 it scans every network's capabilities, and below that it reads the active NetworkInfo.
 * registerListener and unregisterListener share one listener list. Adding the first listener hooks
 * a system source, either the networkCallback field or, below API 21, a NetworkObserver. Removing
 * the last listener unhooks it. System events then reach notifyConnected and notifyDisconnected,
 * which call every listener in the list.
 */
package com.mellador.common.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkMonitor {
    private static volatile NetworkMonitor instance;
    /**
     * Copy-on-write, so the notify loops iterate a snapshot and a listener can register or
     * unregister during a callback without a ConcurrentModificationException.
     */
    private List<NetworkObserver.NetworkStateListener> listeners = new CopyOnWriteArrayList<>();

    // Fallback observer used below API 21, where network callbacks are unavailable
    private NetworkObserver legacyObserver;

    /**
     * True if any network has INTERNET, and from API 23 VALIDATED as well; an unvalidated network
     * does not count there.
     */
    public boolean isNetworkConnected(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = connectivityManager.getAllNetworks();
            boolean connected = false;
            // The loop never breaks, so one qualifying network is enough; an empty array returns
            // false.
            for (Network network : networks){
                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
                // getNetworkCapabilities returns null for a network that is no longer known, so
                // such entries are skipped.
                if (nc == null) continue;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                            && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        connected = true;
                    }
                }else {
                    if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        connected = true;
                    }
                }
            }
            return connected;
        }else {
            // Each helper looks up the active NetworkInfo separately; when there is no active
            // network it is null and the result is false.
            return isNetworkAvailable(context) && isConnected(context);
        }
    }

    /**
     * Double-checked locking; instance is volatile, so another thread sees a fully built object.
     */
    public static NetworkMonitor getInstance() {
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor();
                }
            }
        }
        return instance;
    }

    private static boolean isNetworkAvailable(Context context) {
        final NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return (networkInfo != null) && networkInfo.isAvailable();
    }

    private static boolean isConnected(Context context) {
        final NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return (networkInfo != null) && networkInfo.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    private void notifyConnected() {
        for (NetworkObserver.NetworkStateListener listener : listeners) {
            listener.onConnected();
        }
    }

    private void notifyDisconnected() {
        for (NetworkObserver.NetworkStateListener listener : listeners) {
            listener.onDisconnected();
        }
    }

    /**
     * The system callback is unregistered when the last listener goes.
     */
    public void unregisterListener(Context context, NetworkObserver.NetworkStateListener listener) {
        // Returns when the listener was not in the list or others remain, so the system source is
        // unhooked only when the last listener leaves. A callback that was never registered is
        // therefore not unregistered.
        if (!listeners.remove(listener) || !listeners.isEmpty()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(networkCallback);
        } else {
            if (legacyObserver != null) {
                legacyObserver.unregister();
            }
            // Cleared so that the next first registration builds a new observer.
            legacyObserver = null;
        }
    }

    /**
     * Duplicate listeners are ignored; networkCallback is registered when the first listener comes.
     */
    public void registerListener(Context context, NetworkObserver.NetworkStateListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        // Only the change from zero listeners to one hooks the system source; later listeners just
        // join the list that the notify loops read.
        if (listeners.size() > 1) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Registers the same networkCallback instance that unregisterListener passes back, so
            // the system can match the two.
            cm.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
        } else {
            if (legacyObserver == null) {
                // The observer is built with the listener whose registration triggered it.
                legacyObserver = new NetworkObserver(context, listener);
            }
            legacyObserver.register();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            // Nothing is sent here; listeners hear of a connection only through
            // onCapabilitiesChanged once it is validated.
            super.onAvailable(network);
        }

        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);
            // Any lost network makes every listener get onDisconnected, even if another network is
            // still up.
            notifyDisconnected();
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
            notifyDisconnected();
        }

        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            // Connected needs both VALIDATED and INTERNET. Any other update, such as a network not
            // yet validated, sends onDisconnected, so listeners can get repeated calls.
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                notifyConnected();
            }else {
                notifyDisconnected();
            }
        }

    };
}
