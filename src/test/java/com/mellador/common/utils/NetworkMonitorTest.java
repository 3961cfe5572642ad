/*
 * Tests NetworkMonitor's shared listener list and connection check, and NetworkObserver's
 * broadcast path, against Robolectric's ConnectivityManager shadow. Each listener appends its name
 * and then + for connected or - for disconnected to one StringBuilder, so the order of
 * notifications across listeners reads as a single string.
 */
package com.mellador.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow is read before each test body and gives direct access to callbacks and networks.
     */
    private final ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
    private final StringBuilder heard = new StringBuilder();

    private NetworkObserver.NetworkStateListener listener(final String name) {
        return new NetworkObserver.NetworkStateListener() {
            @Override
            public void onConnected() {
                heard.append(name).append("+ ");
            }

            @Override
            public void onDisconnected() {
                heard.append(name).append("- ");
            }
        };
    }

    /**
     * Builds a capabilities object holding exactly the given capabilities.
     */
    private static NetworkCapabilities caps(int... capabilities) {
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        for (int c : capabilities) {
            shadowOf(nc).addCapability(c);
        }
        return nc;
    }

    @Test
    public void bothListenersHearAndTheLastOneLeavingUnregisters() {
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        NetworkObserver.NetworkStateListener a = listener("a");
        NetworkObserver.NetworkStateListener b = listener("b");
        monitor.registerListener(app, a);
        monitor.registerListener(app, b);
        // Two listeners share a single system network callback.
        assertEquals(1, cm.getNetworkCallbacks().size());
        // INTERNET without VALIDATED counts as disconnected, so both listeners hear a minus, in
        // registration order.
        cm.getNetworkCallbacks().iterator().next().onCapabilitiesChanged(ShadowNetwork.newInstance(1),
                caps(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        assertEquals("a- b- ", heard.toString());
        // A lost network gives each listener another minus.
        cm.getNetworkCallbacks().iterator().next().onLost(ShadowNetwork.newInstance(1));
        assertEquals("a- b- a- b- ", heard.toString());
        monitor.unregisterListener(app, a);
        // The callback stays registered while any listener remains.
        assertEquals(1, cm.getNetworkCallbacks().size());
        monitor.unregisterListener(app, b);
        // Removing the last listener unregisters the system callback.
        assertEquals(0, cm.getNetworkCallbacks().size());
    }

    @Test
    public void legacyObserverHearsTheConnectivityBroadcast() {
        NetworkObserver observer = new NetworkObserver(app, listener("a"));
        // Registers a receiver for the connectivity broadcast; the receiver runs when the main
        // looper is idled.
        observer.register();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        observer.unregister();
        // With the shadow's default network state, the broadcast is reported as connected.
        assertEquals("a+ ", heard.toString());
    }

    @Test
    public void connectedOnlyWithAValidatedInternetNetwork() {
        Network network = ShadowNetwork.newInstance(7);
        cm.clearAllNetworks();
        // No networks at all: not connected.
        assertFalse(NetworkMonitor.getInstance().isNetworkConnected(app));
        cm.addNetwork(network, null);
        cm.setNetworkCapabilities(network, caps(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        // INTERNET alone: still not connected.
        assertFalse(NetworkMonitor.getInstance().isNetworkConnected(app));
        cm.setNetworkCapabilities(network, caps(NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        // INTERNET together with VALIDATED: connected.
        assertTrue(NetworkMonitor.getInstance().isNetworkConnected(app));
    }
}
