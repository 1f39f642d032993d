package app.sysinfo;

import android.app.Activity;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import app.action.ChoiceState;

/** One-shot: on the first regained focus, compares the installed version with the update's. */
public final class FocusCheck implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final Activity activity;
    public final ChoiceState choice;
    public boolean lost;

    public FocusCheck(Activity activity, ChoiceState choice) {
        this.activity = activity;
        this.choice = choice;
        // If the window is already unfocused at registration, the first focus gain counts as a
        // return.
        lost = !activity.hasWindowFocus();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The installer's window takes focus first; the check runs when it comes back.
        if (!hasFocus) {
            lost = true;
            return;
        }
        if (!lost) return;
        // The listener is removed before the comparison, so the check runs at most once.
        activity.getWindow().getDecorView().getViewTreeObserver().removeOnWindowFocusChangeListener(this);
        // If the package lookup fails, the built-in version code is used for the comparison.
        long installed = ChoiceState.CURRENT_VERSION_CODE;
        try {
            installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
        } catch (Exception ignored) {
        }
        // No toast on an activity that is finishing.
        if (installed < choice.versionCode && !activity.isFinishing()) {
            Toast.makeText(activity, "新版还没装上，可以再点一次更新", Toast.LENGTH_LONG).show();
        }
    }
}
