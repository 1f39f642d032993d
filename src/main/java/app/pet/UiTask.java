/*
 * Runs one of four small actions chosen by kind. The single string is read differently per kind.
 * Kind 0 passes it to PetCloudSync.deleteLocal and then notifies listeners. Kind 1 treats it as a
 * package name, kind 2 passes it to connectBluetooth, and any other kind shows it as a toast.
 */
package app.pet;

import android.content.ComponentName;
import android.content.Context;
import android.widget.Toast;

import app.action.MediaBrowserHelper;
import app.action.WirelessHelper;

public final class UiTask implements Runnable {
    public final int kind;
    public final Context context;
    public final String message;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                PetCloudSync.deleteLocal(context, message);
                PetCloudSync.notifyListeners();
                break;
            case 1:
                Context ctx = this.context;
                String pkg = this.message;
                // If the package exposes a media browser service, the code connects to it.
                // Otherwise it just launches the app.
                ComponentName service = MediaBrowserHelper.findBrowserService(ctx, pkg);
                if (service != null) {
                    MediaBrowserHelper.connectBrowser(ctx, pkg, service, false);
                } else {
                    MediaBrowserHelper.launchApp(ctx, pkg);
                }
                break;
            case 2:
                WirelessHelper.connectBluetooth(context, message, true);
                break;
            default:
                // Uses the application context. Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(context.getApplicationContext(), message, 1).show();
                break;
        }
    }

    public UiTask(int kind, Context context, String text) {
        this.kind = kind;
        this.context = context;
        this.message = text;
    }
}
