/*
 * Checks the home's "open_window" command when the card engine lacks the window level. The app is
 * started as an ordinary activity, and no home slot is given to it. Runs under a wide landscape
 * screen qualifier with the home started by HomeFirstRunTest.
 */
package app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.engine.CardEngineTest;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.HomeFirstRunTest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class HomeActionsTest {

    @Test
    public void openWindowWithoutWindowLevelOpensTheAppOnADisplayAndLeavesTheSlotsAlone() {
        ActivityController<HomeActivity> homeController = HomeFirstRunTest.startHome();
        HomeActivity home = homeController.get();
        Application app = (Application) home.getApplicationContext();
        // Both the application and the activity queues are cleared, so the checks below see only
        // what the command starts.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(home).clearNextStartedActivities();

        // An app that isn't installed: nothing opens.
        home.controller.handleCommand("open_window", "com.example.nav");
        assertNull(shadowOf(home).getNextStartedActivity());

        // The command resolves the package each time, so installing between the two calls is
        // enough to change the outcome.
        ComponentName main = CardEngineTest.install(home, "com.example.nav");
        home.controller.handleCommand("open_window", "com.example.nav");
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        // -1 from findSlotOf means no slot holds the package.
        assertEquals(-1, home.findSlotOf("com.example.nav"));
        homeController.destroy();
    }
}
