/*
 * Robolectric test of putting apps in the dock from the app drawer. It registers two apps with the
 * launcher's app list and starts the home activity. It then opens the drawer and long-presses each
 * app with longPressInDrawer. From each app's menu it picks the dock entry. Finally it checks that
 * the dock holds one badge per app in the order added, and that tapping a badge starts that app's
 * package. idle and find are the helpers every step leans on to drain posted work and locate
 * views.
 */
package cn.elrerex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.net.Uri;
import android.os.Process;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.engine.CardEngineTest;
import launcher.ui.BadgeView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class DockTest {

    /**
     * Runs every task queued on the main looper right now, so posted UI work such as broadcast
     * handling or a menu opening has finished before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, pre-order search that returns the first view in the tree that is an instance of
     * type. When text is non-null, that view must also be a TextView whose text equals text
     * exactly. Returns null when nothing matches.
     */
    private static View find(View v, Class<?> type, String text) {
        // && binds tighter than ||, so the text test reads as "no text wanted, or a TextView with
        // equal text"; a non-TextView never matches a non-null text.
        if (type.isInstance(v) && (text == null || v instanceof TextView && text.equals(((TextView) v).getText().toString()))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), type, text);
                if (hit != null) return hit;
            }
        return null;
    }

    /** Long-presses the app in the open drawer and lets go where it was: its menu opens. */
    private static void longPressInDrawer(HomeActivity home, String pkg) {
        // Takes the first GridView found under the drawer as the app grid.
        GridView grid = (GridView) find(home.appDrawer, GridView.class, null);
        View cell = null;
        // Only grid children that exist right now are searched. A cell counts when some TextView
        // inside it reads exactly the package name, and the loop stops at the first such cell.
        for (int i = 0; i < grid.getChildCount() && cell == null; i++) {
            if (find(grid.getChildAt(i), TextView.class, pkg) != null) cell = grid.getChildAt(i);
        }
        int pos = grid.getPositionForView(cell);
        // The long-click listener is called directly instead of through a timed touch sequence;
        // assertTrue requires it to report the press as handled.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, cell, pos, grid.getItemIdAtPosition(pos)));
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP 5 px inside the cell's top-left corner ends the gesture on the cell it
        // started from, which is the release that opens the menu.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, cell.getLeft() + 5, cell.getTop() + 5, 0));
        idle();
    }

    @Test
    public void twoAppsPutInTheDockFromTheDrawerShowAsIconsAndStartOnATap() {
        // The order matters: the badges are later checked by index against this array.
        String[] pkgs = {"com.example.music", "com.example.radio"};
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        for (String pkg : pkgs) {
            // The returned component supplies the activity class name given to the launcher entry
            // below.
            ComponentName main = CardEngineTest.install(controller.get(), pkg);
            // The launcher's app list (LauncherApps) holds it; the system tells the launcher.
            ActivityInfo info = new ActivityInfo();
            info.packageName = pkg;
            info.name = main.getClassName();
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            // LauncherActivityInfo is built through ReflectionHelpers from a Context and a
            // LauncherActivityInfoInternal that wraps the ActivityInfo and the current user.
            LauncherActivityInfo entry = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                    ClassParameter.from(Context.class, controller.get()),
                    ClassParameter.from(LauncherActivityInfoInternal.class, new LauncherActivityInfoInternal(info,
                            new IncrementalStatesInfo(false, 1f, 0L), Process.myUserHandle())));
            // Registered before setup, so the launcher's first listing of apps already includes
            // both packages.
            shadowOf(controller.get().getSystemService(LauncherApps.class)).addActivity(Process.myUserHandle(), entry);
            controller.get().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        }
        // setup drives the activity through create, start and resume.
        HomeActivity home = controller.setup().get();
        idle();
        // The dock starts empty, so any badges found later can only come from the menu actions.
        assertEquals(0, home.dock.itemContainer.getChildCount());

        // A tap on the leaf opens the drawer; it stays open while apps go to the dock.
        home.floatingButton.performClick();
        idle();
        for (String pkg : pkgs) {
            longPressInDrawer(home, pkg);
            // The app's menu lies above the drawer.
            ViewGroup root = home.rootLayout;
            // A higher child index is drawn later, so the menu sheet lies above the drawer within
            // rootLayout.
            assertTrue(root.indexOfChild(home.menuSheet) > root.indexOfChild(home.appDrawer));
            ((View) find(home.menuSheet, TextView.class, "放到快捷栏").getParent()).performClick();
            idle();
        }

        ViewGroup items = home.dock.itemContainer;
        // Exactly two badges: one per package, with no duplicate.
        assertEquals(2, items.getChildCount());
        for (int i = 0; i < 2; i++) {
            BadgeView badge = (BadgeView) items.getChildAt(i);
            // The content description carries the package name; matching index i to pkgs[i] proves
            // the badges keep the order in which they were added.
            assertEquals(pkgs[i], badge.getContentDescription().toString());
            badge.performClick();
            idle();
            // getNextStartedActivity takes the oldest not-yet-read started intent, so each tap's
            // launch is checked in turn.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(pkgs[i], started.getComponent().getPackageName());
        }
        controller.destroy();
    }
}
