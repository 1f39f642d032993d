/*
 * Static wrappers around two platform calls: one casts any object to TelephonyCallback, which
 * throws ClassCastException for other types, and the other marks package installer session
 * parameters as requiring user action.
 */
package app.launcher;

import android.content.pm.PackageInstaller;
import android.telephony.TelephonyCallback;

public abstract class ApiCompatHelper {

    public static TelephonyCallback asTelephonyCallback(Object callback) {
        return (TelephonyCallback) callback;
    }

    public static void setRequireUserAction(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
    }
}
