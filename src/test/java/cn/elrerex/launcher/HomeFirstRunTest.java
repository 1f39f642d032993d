/*
 * Robolectric tests of a first start of the home screen. The first test checks that a new user's
 * home starts the permission guide: it requests fine location, shows a toast and records step 1.
 * The second test checks that an app removed while the all-apps drawer is open disappears from it
 * without the drawer closing. startHome and addLauncherApp are public, so the other test classes
 * in this package can start home and add drawer apps the same way.
 */
package cn.elrerex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.os.Process;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Arrays;

import launcher.ui.AppPickerPanel;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class HomeFirstRunTest {

    /**
     * Builds HomeActivity with the launcher's MAIN/HOME intent, runs setup and drains the main
     * looper. The caller owns the controller and must destroy it.
     */
    public static ActivityController<HomeActivity> startHome() {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    @Test
    public void aNewUsersHomeStartsThePermissionGuideAtItsFirstStep() {
        ActivityController<HomeActivity> c = startHome();
        HomeActivity home = c.get();
        // Advances the looper clock by 400 ms, so work that startup posted with a delay also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Both the request code and the permission list come from the last permission request the
        // activity made.
        assertEquals(1719, shadowOf(home).getLastRequestedPermission().requestCode);
        assertTrue(Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.ACCESS_FINE_LOCATION"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("先给野菜几个基本权限"));
        // The guide's step is stored under permWizardStep in the "shell" preferences. Here 1 means
        // the first step was entered, and 0 is only the fallback when nothing is stored.
        assertEquals(1, home.getSharedPreferences("shell", 0).getInt("permWizardStep", 0));
        c.destroy();
    }

    /** Whether the drawer's grid, once laid out, shows a tile with this label. */
    private static boolean shows(AppPickerPanel drawer, String label) {
        // Gives the grid 100 ms of looper time to lay out and take posted updates before searching
        // it for the label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return SettingsActivityTest.find(drawer.gridView, label) != null;
    }

    /** Installs an app with a launcher activity, as the drawer and the app pickers list them. */
    public static void addLauncherApp(String pkg) {
        // The running application instance serves both to register the activity with LauncherApps
        // and to send the install broadcast.
        YecaiApp app = YecaiApp.instance;
        ActivityInfo main = new ActivityInfo();
        main.packageName = pkg;
        main.name = pkg + ".Main";
        main.nonLocalizedLabel = "导航";
        main.applicationInfo = new ApplicationInfo();
        main.applicationInfo.packageName = main.packageName;
        // Unlike DockTest, the internal info here is built with null for its incremental states.
        shadowOf(app.getSystemService(LauncherApps.class)).addActivity(Process.myUserHandle(),
                ReflectionHelpers.callConstructor(LauncherActivityInfo.class, ClassParameter.from(Context.class, app),
                        ClassParameter.from(LauncherActivityInfoInternal.class, new LauncherActivityInfoInternal(main, null, Process.myUserHandle()))));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    @Test
    public void anAppUninstalledWhileTheDrawerIsOpenLeavesIt() {
        YecaiApp app = YecaiApp.instance;
        // Added before the home starts, so the first listing already includes it.
        addLauncherApp("com.example.nav");
        ActivityController<HomeActivity> c = startHome();
        HomeActivity home = c.get();
        // The leaf ball opens the all-apps drawer.
        home.floatingButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An interactive drawer is how the test sees that the tap opened it.
        assertTrue(home.appDrawer.isInteractive());
        assertTrue(shows(home.appDrawer, "com.example.nav"));

        // reset clears every activity registered with the shadow LauncherApps, not just this one,
        // so the next listing no longer has com.example.nav.
        ShadowLauncherApps.reset();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.nav")));
        shadowOf(Looper.getMainLooper()).idle();
        // The drawer is still interactive after the removal: the list changes while the drawer
        // stays open.
        assertTrue(home.appDrawer.isInteractive());
        assertFalse(shows(home.appDrawer, "com.example.nav"));
        c.destroy();
    }
}
