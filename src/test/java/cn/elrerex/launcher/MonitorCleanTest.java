/*
 * Checks that the clean button on the home screen's system status card stops the background
 * processes of installed apps. Two packages are installed into the shadow package manager, home is
 * started and the button is clicked. The Killer shadow records each package passed to
 * killBackgroundProcesses, but only when the app's own manifest requests the kill permission, so
 * the test also proves that permission is declared. The wait loop treats the button label
 * returning to 清理 as the end of the run.
 */
package cn.elrerex.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.widget.SystemStatusView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi", shadows = MonitorCleanTest.Killer.class)
public class MonitorCleanTest {

    /** As on a device: the call is refused unless the manifest asks for KILL_BACKGROUND_PROCESSES (a normal permission). */
    @Implements(ActivityManager.class)
    public static class Killer extends ShadowActivityManager {
        /**
         * Packages passed to a permitted killBackgroundProcesses call, in call order; the field is
         * static, so the test reads it directly after the clean.
         */
        static final List<String> stopped = new ArrayList<>();

        @Implementation
        protected void killBackgroundProcesses(String pkg) {
            android.content.Context c = RuntimeEnvironment.getApplication();
            String[] asked;
            try {
                // Reads the permissions the app's manifest requests; a null array means none are
                // requested, and it is refused below like a missing entry.
                asked = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (asked == null || !Arrays.asList(asked).contains(Manifest.permission.KILL_BACKGROUND_PROCESSES))
                throw new SecurityException("needs " + Manifest.permission.KILL_BACKGROUND_PROCESSES);
            stopped.add(pkg);
        }
    }

    /**
     * Depth-first search, first child first, that returns the first view of the given type, the
     * root included, or null if none is found.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), type);
                if (hit != null) return hit;
            }
        return null;
    }

    /**
     * Registers a minimal enabled package with the given uid in the shadow package manager, so the
     * app sees it as installed.
     */
    private static void install(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void cleanOnTheMonitorCardStopsTheRunningApps() throws Exception {
        install("com.example.music", 10101);
        install("com.example.video", 10102);
        ActivityController<HomeActivity> c = HomeFirstRunTest.startHome();
        SystemStatusView monitor = (SystemStatusView) find(c.get().rootLayout, SystemStatusView.class);
        monitor.cleanButton.performClick();
        // Polls up to 100 times until the label is 清理 again; each round sleeps 20 ms of real time
        // for background work and then runs 100 ms of looper time.
        for (int i = 0; i < 100 && !"清理".contentEquals(monitor.cleanButton.getText()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("清理", monitor.cleanButton.getText().toString());
        // The list must hold music then video exactly, in that order, with no other package in it.
        assertEquals(Arrays.asList("com.example.music", "com.example.video"), Killer.stopped);
        c.destroy();
    }
}
