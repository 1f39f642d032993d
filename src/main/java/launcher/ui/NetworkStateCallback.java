/*
 * Relays connectivity changes to the status bar view by posting work to its thread: a capability
 * change carries whether the network uses Wi-Fi and its signal strength, and a lost network posts
 * a separate task.
 */
package launcher.ui;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import app.launcher.TaskRunner;
import app.settings.DelayedRunnable;

/**
 * 网络监听
 */
public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final StatusBarView service;

    public NetworkStateCallback(StatusBarView service) {
        this.service = service;
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        boolean isWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        // Stays Integer.MIN_VALUE for non-Wi-Fi networks and below Android Q, where
        // getSignalStrength is not available; the platform also reports an unknown strength as
        // Integer.MIN_VALUE.
        int signalLevel = Integer.MIN_VALUE;
        if (isWifi && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            signalLevel = caps.getSignalStrength();
        }
        // NetworkCallback methods run off the main thread, so the update is posted to the view
        // instead of touching it directly.
        service.post(new DelayedRunnable(this, isWifi, signalLevel, 1));
    }

    @Override
    public final void onLost(Network network) {
        service.post(new TaskRunner(this, 20));
    }
}
