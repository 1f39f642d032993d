/*
 * Runs one of several deferred actions on a VoiceSettingsPage, chosen by step: refreshing the
 * page, opening the acct or market link, showing the sample-playback failure message, or asking
 * for the microphone permission.
 */
package app.settings;

import cn.elrerex.launcher.SettingsActivity;

public final class DelayedAction implements Runnable {
    public final int step;
    public final VoiceSettingsPage host;

    public DelayedAction(VoiceSettingsPage host, int step) {
        this.step = step;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (step) {
            case 0:
                VoiceSettingsPage screen = host;
                // Step 0 does not refresh by itself. It queues step 1 on uiHandler, so the refresh
                // runs in a later pass of that handler's queue.
                DelayedAction next = new DelayedAction(screen, 1);
                screen.uiHandler.post(next);
                break;
            case 1:
                host.refreshActivity();
                break;
            case 2:
                VoiceSettingsPage screen2 = host;
                screen2.openSettingsLink("acct");
                break;
            case 3:
                VoiceSettingsPage screen3 = host;
                screen3.showMessage("样音放不了，检查一下网络");
                break;
            case 4:
                VoiceSettingsPage screen4 = host;
                screen4.openSettingsLink("market");
                break;
            default:
                VoiceSettingsPage screen5 = host;
                SettingsActivity activity = screen5.activity;
                String[] permissions = {"android.permission.RECORD_AUDIO"};
                // Request code 32 is how the activity's permission result identifies this request.
                activity.requestPermissions(permissions, 32);
                break;
        }
    }
}
