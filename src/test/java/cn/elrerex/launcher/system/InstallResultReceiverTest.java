/*
 * Feeds the install result receiver the extras a package-installer session puts in its status
 * broadcast, then reads what the receiver recorded in its static results and pendingInstalls maps,
 * keyed by package name. A pending-user-action status with a confirm intent opens that screen in a
 * new task and keeps a ready, not stopped IntentState. A later success removes that state and
 * marks it stopped. Failures keep their status message, a pending status without a confirm intent
 * opens nothing, and an intent with no package name leaves the maps untouched.
 */
package cn.elrerex.launcher.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.action.InstallStatus;
import app.action.IntentState;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InstallResultReceiverTest {
    /**
     * The key under which every result in these tests is stored and looked up.
     */
    private static final String PKG = "com.example.tool";

    /** What PackageInstaller fills into the intent that ApkUpdater.installApk gives the session. */
    private static InstallStatus send(Application app, int status, String message, Intent confirm) {
        // The intent is explicit, so the broadcast reaches this receiver without any intent
        // filter.
        Intent i = new Intent(app, InstallResultReceiver.class)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, PKG)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        // Only a pending status carries the confirm intent; the other statuses leave it out.
        if (confirm != null) i.putExtra(Intent.EXTRA_INTENT, confirm);
        app.sendBroadcast(i);
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns whatever the receiver stored last for the package, or null if it stored nothing.
        return InstallResultReceiver.results.get(PKG);
    }

    @Test
    public void pendingInstallOpensTheConfirmScreenAndTheResultEndsIt() {
        Application app = RuntimeEnvironment.getApplication();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        InstallStatus pending = send(app, PackageInstaller.STATUS_PENDING_USER_ACTION, null, confirm);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        // The confirm screen is started from a receiver, not an activity, so it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Waiting for the user is not a failure.
        assertFalse(pending.failed);
        // The state is kept so that the later final result can close it.
        IntentState state = InstallResultReceiver.pendingInstalls.get(PKG);
        assertTrue(state.ready);
        assertFalse(state.stopped);

        // The same package's final status arrives as a second broadcast.
        InstallStatus done = send(app, PackageInstaller.STATUS_SUCCESS, "INSTALL_SUCCEEDED", null);
        assertFalse(done.failed);
        assertNull(InstallResultReceiver.pendingInstalls.get(PKG));
        // The state object removed from the map is the one marked stopped, so anyone still holding
        // it sees that the install ended.
        assertTrue(state.stopped);
    }

    @Test
    public void failuresAreKeptWithTheirMessageAndStrayIntentsIgnored() {
        Application app = RuntimeEnvironment.getApplication();
        // A failure status carries the installer's message, which the receiver keeps as it is.
        InstallStatus failed = send(app, PackageInstaller.STATUS_FAILURE_CONFLICT, "INSTALL_FAILED_UPDATE_INCOMPATIBLE", null);
        assertTrue(failed.failed);
        assertEquals("INSTALL_FAILED_UPDATE_INCOMPATIBLE", failed.message);
        // Pending without a confirm intent: recorded, nothing opened.
        InstallStatus pending = send(app, PackageInstaller.STATUS_PENDING_USER_ACTION, null, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(pending.failed);
        // An intent without a package name changes nothing.
        app.sendBroadcast(new Intent(app, InstallResultReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, 1));
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame shows that the stored object was not even replaced.
        assertSame(pending, InstallResultReceiver.results.get(PKG));
    }
}
