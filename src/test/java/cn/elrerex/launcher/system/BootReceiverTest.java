/*
 * Checks the boot receiver against the app's shared YecaiApp instance and its live rule-engine
 * recipe. The first test turns on the ball and boot auto-start and sends a boot-completed
 * broadcast, which must start both the ball service and the home screen. Further boot broadcasts
 * carrying the same Settings.Global boot_count must start nothing. The second test marks the app
 * not yet initialized and calls the receiver directly; the home start must then be queued in
 * pendingTasks and only happen when that task runs.
 */
package cn.elrerex.launcher.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import app.desktop.LayoutConfig;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    /**
     * Runs before each test so that the receiver's "home already up" check starts false.
     */
    @Before
    public void newProcess() {
        // A boot starts a new process, in which home hasn't started yet (another test's home may have).
        HomeActivity.homeStarted = false;
    }

    @Test
    public void bootCompletedStartsTheBallAndTheHomeScreenOncePerBoot() {
        YecaiApp app = YecaiApp.instance;
        // The recipe is the shared config object, so changing its fields here is what the receiver
        // reads.
        LayoutConfig c = app.ruleEngine.getRecipe();
        c.ballOn = true;
        c.bootAutoStart = true;
        ShadowSettings.setCanDrawOverlays(true);
        // The broadcasts below all see this count, which is what marks them as one boot. The
        // second test uses a different count, 42.
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 41);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivers the broadcast and runs anything the receiver posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The service intent is checked before the activity; both come from the shadow's separate
        // queues.
        assertEquals(BallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The second boot broadcast of the same boot, and a locked boot once the app is up, start nothing.
        app.sendBroadcast(new Intent("android.intent.action.QUICKBOOT_POWERON"));
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Both queues are empty, so neither the second boot action nor the locked-boot action
        // repeated the starts.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aBootBeforeTheAppIsReadyWaitsForItsStart() {
        YecaiApp app = YecaiApp.instance;
        app.ruleEngine.getRecipe().bootAutoStart = true;
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 42);
        // Simulates a boot broadcast that arrives before app setup has finished.
        app.initialized = false;
        // The receiver is called directly rather than broadcast, so it runs synchronously here.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // The work is deferred as exactly one task instead of being run or dropped.
        assertEquals(1, app.pendingTasks.size());
        // Running the task stands in for the app finishing its start, and the home activity starts
        // only then.
        app.pendingTasks.remove(0).run();
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
