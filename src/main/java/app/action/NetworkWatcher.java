/*
 * Watches Wi-Fi or cellular networks and keeps TriggerHub's flags current: enabled tracks Wi-Fi
 * and active tracks cellular. Events are posted to TriggerHub.handler. Before
 * TriggerHub.lastChangeTime on the uptime clock, no event is posted, but the flags are still
 * updated.
 */
package app.action;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.SystemClock;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback
{
    public final boolean wifi;

    public NetworkWatcher(boolean w)
    {
        this.wifi = w;
    }

    @Override
    public final void onAvailable(Network n)
    {
        boolean was = wifi ? TriggerHub.enabled : TriggerHub.active;
        if (wifi)
            TriggerHub.enabled = true;
        else
            TriggerHub.active = true;
        // An "on" event is posted only when the flag goes from false to true. A repeat onAvailable
        // for another network of the same kind stays silent.
        if (!was && SystemClock.uptimeMillis() >= TriggerHub.lastChangeTime)
            TriggerHub.handler.post(new NetworkStateNotifier(1, wifi));
    }

    @Override
    public final void onLost(Network n)
    {
        if (wifi)
            TriggerHub.enabled = false;
        else
            TriggerHub.active = false;
        // Unlike onAvailable, a loss posts an event even when the flag was already false.
        if (SystemClock.uptimeMillis() < TriggerHub.lastChangeTime) return;
        TriggerHub.handler.post(new NetworkStateNotifier(0, wifi));
    }
}
