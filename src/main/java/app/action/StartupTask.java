package app.action;

/** Voice control's name for the layout-change forwarder (EventForwarder kind 1 wakes the voice controller). */
public class StartupTask extends EventForwarder {
    public StartupTask(Object target, int kind) {
        super(target, kind);
    }
}
