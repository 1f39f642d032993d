/*
 * Responds to an account change by taking a fresh snapshot from the app's broadcast hub and
 * setting it as the float manager's trim level.
 */
package app.launcher;

import cn.elrerex.launcher.YecaiApp;
import app.net.AccountListener;

public final class AppStateSaver implements AccountListener {
    public final YecaiApp app;

    public AppStateSaver(YecaiApp app) {
        this.app = app;
    }

    @Override
    public final void onAccountChanged() {
        YecaiApp app = this.app;
        app.floatManager.setTrimLevel(app.broadcastHub.snapshot());
    }
}
