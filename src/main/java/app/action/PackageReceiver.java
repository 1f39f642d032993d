/*
 * Turns broadcasts into AppRepository invalidation; kind 0 passes the affected package name, and
 * any other kind passes null.
 */
package app.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PackageReceiver extends BroadcastReceiver {
    public final int kind;
    public final AppRepository owner;

    public PackageReceiver(AppRepository owner, int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                // For a package:name data URI the scheme-specific part is the bare package name;
                // an intent without data gives null.
                String pk = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
                this.owner.invalidate(pk);
                return;
            default:
                this.owner.invalidate(null);
                return;
        }
    }
}
