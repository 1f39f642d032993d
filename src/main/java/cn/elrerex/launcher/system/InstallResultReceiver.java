package cn.elrerex.launcher.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import app.action.InstallStatus;
import app.action.IntentState;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Status of PackageInstaller sessions, keyed by package: the confirm screen is opened when the
 * system asks for the user, and every result is kept for the pages that wait on it.
 */
public final class InstallResultReceiver extends BroadcastReceiver {
    /** Installs that are waiting on the user, with the confirm intent to open again. */
    public static final ConcurrentHashMap<String, IntentState> pendingInstalls = new ConcurrentHashMap<>();
    /** Last status reported for each package. */
    public static final ConcurrentHashMap<String, InstallStatus> results = new ConcurrentHashMap<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String pkg = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
        if (pkg == null) return;
        // A broadcast with no status counts as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        InstallStatus result = new InstallStatus();
        result.message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            result.confirmIntent = confirm;
            // The result is stored even without a confirm intent, so waiting pages still see that
            // the user is needed.
            results.put(pkg, result);
            if (confirm == null) return;
            // The confirm screen is started from a receiver context, so it needs a new task.
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A package that asks again reuses its entry. Ready and not stopped mark the confirm
            // intent as live for reopening.
            IntentState state = pendingInstalls.computeIfAbsent(pkg, k -> new IntentState(status));
            state.pendingIntent = confirm;
            state.stopped = false;
            state.ready = true;
            try {
                context.startActivity(confirm);
            } catch (Throwable t) {
                Log.w("YecaiInstall", "安装确认界面打不开: " + t);
            }
            return;
        }
        // Any final status other than success counts as failed. The pending entry is dropped and
        // marked stopped for whoever still holds it.
        result.failed = status != PackageInstaller.STATUS_SUCCESS;
        results.put(pkg, result);
        IntentState state = pendingInstalls.remove(pkg);
        if (state != null) state.stopped = true;
    }
}
