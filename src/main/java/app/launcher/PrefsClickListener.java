package app.launcher;

import android.content.SharedPreferences;

import app.desktop.PermissionWizard;

/**
 * "跳过" on a permission wizard step: the following step is stored and the wizard runs on from
 * it.
 */
public final class PrefsClickListener implements Runnable {
    public final PermissionWizard wizard;
    public final SharedPreferences prefs;
    public final int nextStep;
    public final int kind;

    public PrefsClickListener(PermissionWizard wizard, SharedPreferences prefs, int nextStep, int kind) {
        this.wizard = wizard;
        this.prefs = prefs;
        this.nextStep = nextStep;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Stored before the check is scheduled. apply writes to disk later, but the in-memory
        // value changes at once, so the wizard reads the new step.
        prefs.edit().putInt("permWizardStep", nextStep).apply();
        wizard.scheduleCheck();
    }
}
