/*
 * Turns a network change into a TriggerHub event for Wi-Fi or cellular. Action 0 fires the
 * matching "off" event through fireDelayed. Every other action fires the "on" event at once.
 */
package app.action;

public final class NetworkStateNotifier implements Runnable
{
    public final int action;
    public final boolean wifi;

    public NetworkStateNotifier(int a, boolean w)
    {
        this.action = a;
        this.wifi = w;
    }

    @Override
    public final void run()
    {
        switch (action)
        {
            default:
                TriggerHub.fireEvent(wifi ? "wifi_on" : "cell_on", "");
                break;
            case 0:
                TriggerHub.fireDelayed(wifi ? "wifi_off" : "cell_off", "");
                break;
        }
    }
}
