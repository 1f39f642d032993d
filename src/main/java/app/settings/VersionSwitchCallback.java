package app.settings;

import app.action.ChangeListener;
import app.net.ErrorCallback;
import app.net.ResultCallback;

/**
 * One object serves as error, change and result callback for an SettingsRowBuilder; kind only chooses an
 * onError branch, and both branches show the message.
 */
public final class VersionSwitchCallback implements ErrorCallback, ChangeListener, ResultCallback {
    public final int kind;
    public final SettingsRowBuilder owner;

    public VersionSwitchCallback(SettingsRowBuilder owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onChanged(String message, boolean changed) {
        SettingsRowBuilder activity = owner;
        activity.showMessage(message);
        // The colour scheme is reapplied before the refresh so rebuilt views pick up the change.
        activity.colorScheme.refreshAll();
        activity.refreshActivity();
    }

    @Override
    public void accept(Object result) {
        SettingsRowBuilder activity = owner;
        activity.showMessage("已换成这个版本");
        activity.refreshActivity();
    }

    @Override
    public void onError(String message, Exception error) {
        switch (kind) {
            case 0:
                owner.showMessage(message);
                break;
            default:
                owner.showMessage(message);
                break;
        }
    }
}
