package app.settings;

import app.action.ChangeListener;
import app.net.ErrorCallback;
import app.net.ResultCallback;

/**
 * One object serves as error, change and result callback for an Activity2; kind only chooses an
 * onError branch, and both branches show the message.
 */
public final class VersionSwitchCallback implements ErrorCallback, ChangeListener, ResultCallback {
    public final int kind;
    public final Activity2 owner;

    public VersionSwitchCallback(Activity2 owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onChanged(String message, boolean changed) {
        Activity2 activity = owner;
        activity.showMessage(message);
        // The colour scheme is reapplied before the refresh so rebuilt views pick up the change.
        activity.colorScheme.apply();
        activity.refreshActivity();
    }

    @Override
    public void accept(Object result) {
        Activity2 activity = owner;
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
