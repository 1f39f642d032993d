/*
 * Tests the floating ball service together with its settings section. startBall allows overlays,
 * asks BallService to start, and then builds the service from the intent that call queued, because
 * Robolectric only records started services. The tests check three things: the ball hides while
 * home is in front unless always-show is on, a long-press action chosen in settings brings up
 * home, and a tap action set to open an app starts that app.
 */
package cn.elrerex.launcher.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static cn.elrerex.launcher.SettingsActivityTest.find;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import app.action.ActionDispatcher;
import cn.elrerex.launcher.AccountServicesTest;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.HomeFirstRunTest;
import cn.elrerex.launcher.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class BallActionsTest {

    /**
     * After granting overlays, the queued start intent is turned into a created service that
     * receives one start command with flags 0 and start id 1.
     */
    private static ServiceController<BallService> startBall(Application app) {
        ShadowSettings.setCanDrawOverlays(true);
        BallService.start(app, false);
        return Robolectric.buildService(BallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void theBallStepsAsideWhileTheHomeScreenIsInFrontUnlessItIsToShowAlways() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<BallService> ball = startBall(app);
        // The ball is visible before home exists and gone once home is started.
        assertEquals(View.VISIBLE, ball.get().ballView.getVisibility());
        ActivityController<HomeActivity> home = HomeFirstRunTest.startHome();
        assertEquals(View.GONE, ball.get().ballView.getVisibility());

        SettingsActivity a = AccountServicesTest.open("ball");
        ((View) find(a.container, "一直显示").getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ball.get().ballView.getVisibility());
        home.pause().stop();
        ball.destroy();
    }

    @Test
    public void aLongPressActionChosenOnTheBallSectionRunsWhenTheBallIsLongPressed() {
        SettingsActivity a = AccountServicesTest.open("ball");
        // The long-press row holds its label, the current action's text at index 1 and the change
        // button at index 2.
        ViewGroup longRow = (ViewGroup) find(a.container, "长按").getParent();
        assertEquals("不做什么", ((TextView) longRow.getChildAt(1)).getText().toString());
        longRow.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Picks the action in the chooser dialog that the change button opened.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "进入菜园").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row is looked up again after the choice instead of reusing the earlier reference.
        longRow = (ViewGroup) find(a.container, "长按").getParent();
        assertEquals("进入菜园", ((TextView) longRow.getChildAt(1)).getText().toString());

        Application app = RuntimeEnvironment.getApplication();
        ServiceController<BallService> controller = startBall(app);
        BallService ball = controller.get();
        // Clears the dispatcher's static home reference, so the action runs with no home on
        // record.
        ActionDispatcher.homeRef = null;
        long t = SystemClock.uptimeMillis();
        // Only a down event is sent; idling 50 ms past the long-press timeout lets the long press
        // fire while the finger is still down.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0);
        ball.ballView.dispatchTouchEvent(down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));

        // With no home screen up, the action brings it up.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertNotNull(home);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The home that intent starts opens its garden.
        ActivityController<HomeActivity> started = Robolectric.buildActivity(HomeActivity.class, home).setup();
        assertEquals(View.VISIBLE, started.get().dashboard.getVisibility());
        started.destroy();
        controller.destroy();
    }

    @Test
    public void theBallSetToOpenAnAppOpensThatAppWhenTapped() {
        // The app is registered as a launcher app and also through the card engine test helper
        // before the picker is opened.
        HomeFirstRunTest.addLauncherApp("com.example.nav");
        app.engine.CardEngineTest.install(RuntimeEnvironment.getApplication(), "com.example.nav");
        SettingsActivity a = AccountServicesTest.open("ball");
        ((ViewGroup) find(a.container, "单击").getParent()).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "全屏打开应用").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The editor's app row, then the app's tile in the picker.
        find(a.container, "选应用").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        android.widget.GridView grid = a.pickerPanel.gridView;
        // The tile is found by the package name it shows, then clicked through the grid so the
        // grid's item click handling runs.
        View tile = find(grid, "com.example.nav");
        grid.performItemClick(tile, grid.getPositionForView(tile), 0);
        shadowOf(Looper.getMainLooper()).idle();

        Application app = RuntimeEnvironment.getApplication();
        ServiceController<BallService> controller = startBall(app);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart make a tap, well under the long-press timeout; the 500 ms
        // of looper time then runs whatever the tap posted.
        controller.get().ballView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        controller.get().ballView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.nav", started.getComponent().getPackageName());
        controller.destroy();
    }
}
