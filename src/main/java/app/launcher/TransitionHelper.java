/*
 * Static wrappers for newer activity calls. One allows background activity starts for pending
 * intents made with the given options and returns them. The other two set the settings activity's
 * open transition to fade in while the old screen holds, and its close transition to hold the
 * revealed screen while the closing one fades out.
 */
package app.launcher;

import android.app.Activity;
import android.app.ActivityOptions;

import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.qcom.R;

public abstract class TransitionHelper {

    public static ActivityOptions setBackgroundStartMode(ActivityOptions opts) {
        return opts.setPendingIntentCreatorBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
    }

    public static void overrideFadeInTransition(SettingsActivity activity) {
        activity.overrideActivityTransition(
                Activity.OVERRIDE_TRANSITION_OPEN,
                R.anim.yecai_fade_in,
                R.anim.yecai_hold);
    }

    public static void overrideFadeOutTransition(SettingsActivity activity) {
        activity.overrideActivityTransition(
                Activity.OVERRIDE_TRANSITION_CLOSE,
                R.anim.yecai_hold,
                R.anim.yecai_fade_out);
    }
}
