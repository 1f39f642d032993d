package app.action;

/** Kind 1: a delayed "off" event; it fires only if the state still holds when the delay ends. */
public final class TriggerTask implements Runnable {
    public final int kind;
    public final String event, data;

    public TriggerTask(int kind, String event, String data) {
        this.kind = kind;
        this.event = event;
        this.data = data;
    }

    @Override
    public void run() {
        if (TriggerHub.appContext != null && TriggerHub.checkCondition(TriggerHub.appContext, event, data)) {
            TriggerHub.fireEvent(event, data);
        }
    }
}
