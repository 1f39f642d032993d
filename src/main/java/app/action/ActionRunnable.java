package app.action;

import app.launcher.HomeActions;

/** Kind 0: hands a command to the desktop once it is back in front (it is dropped if the desktop is gone). */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final String action, arg;

    public ActionRunnable(int kind, String action, String arg) {
        this.kind = kind;
        this.action = action;
        this.arg = arg;
    }

    @Override
    public void run() {
        HomeActions a = ActionDispatcher.homeRef;
        if (a != null) a.handleCommand(action, arg);
    }
}
