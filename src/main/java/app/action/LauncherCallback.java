/*
 * Listens for launcher package events and marks the owning AppRepository stale, but only for
 * events from a user profile other than this process's own; all five callbacks funnel into one
 * check.
 */
package app.action;

import android.content.pm.LauncherApps;
import android.os.UserHandle;

public final class LauncherCallback extends LauncherApps.Callback {
    public final AppRepository owner;

    public LauncherCallback(AppRepository owner) {
        super();
        this.owner = owner;
    }

    /**
     * A null user or this process's own user is ignored, so events for the main profile change
     * nothing here.
     */
    public final void handlePackage(String pkg, UserHandle user) {
        if (user != null && !user.equals(android.os.Process.myUserHandle())) {
            this.owner.invalidate(pkg);
        }
    }

    @Override // android.content.pm.LauncherApps.Callback
    public final void onPackageAdded(String pkg, UserHandle user) {
        handlePackage(pkg, user);
    }

    @Override // android.content.pm.LauncherApps.Callback
    public final void onPackageChanged(String pkg, UserHandle user) {
        handlePackage(pkg, user);
    }

    @Override // android.content.pm.LauncherApps.Callback
    public final void onPackageRemoved(String pkg, UserHandle user) {
        handlePackage(pkg, user);
    }

    @Override // android.content.pm.LauncherApps.Callback
    public final void onPackagesAvailable(String[] pkgs, UserHandle user, boolean replacing) {
        // Bulk availability events ignore the package array and invalidate with a null package
        // name instead.
        handlePackage(null, user);
    }

    @Override // android.content.pm.LauncherApps.Callback
    public final void onPackagesUnavailable(String[] pkgs, UserHandle user, boolean replacing) {
        handlePackage(null, user);
    }
}
