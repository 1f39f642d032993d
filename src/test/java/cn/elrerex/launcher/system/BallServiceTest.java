/*
 * Drives the floating ball service under Robolectric on a wide landscape mdpi screen. Each test
 * starts the service the way the app does, through the static start method, and then builds the
 * real service from the intent that call queued. The tests check the overlay window's size, its
 * fade and its removal when the config turns the ball off. They also check that no service starts
 * without overlay permission, and that touches on the ball view run the tap action or move, snap
 * and save the ball. The static state, running and config fields are shared across tests and read
 * directly.
 */
package cn.elrerex.launcher.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.action.ActionDispatcher;
import app.desktop.LayoutConfig;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class BallServiceTest {

    /**
     * Grants overlay permission first, since without it start queues no service (see the
     * permission test). It then checks that exactly the ball service was requested and builds that
     * service from the same intent, so any extras start() put there reach onStartCommand.
     */
    private static ServiceController<BallService> startBall(Application app) {
        ShadowSettings.setCanDrawOverlays(true);
        BallService.start(app, true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BallService.class.getName(), started.getComponent().getClassName());
        // create() then startCommand(0, 1) runs the service's own lifecycle, which is what adds
        // the ball view to the window manager.
        return Robolectric.buildService(BallService.class, started).create().startCommand(0, 1);
    }

    /**
     * The shadow window manager records every view added and not yet removed, so membership in
     * this list means the overlay is currently shown.
     */
    private static java.util.List<android.view.View> windowViews(WindowManager wm) {
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /**
     * Feeds one synthetic touch straight to the ball view, bypassing the window. Each event is
     * stamped with the current uptime so that successive calls look like a real gesture.
     */
    private static void touch(BallService ball, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The final 0 is the meta state. The x and y are the event's view coordinates.
        MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
        // Goes to the package-visible ballView, so the service's own touch listener sees it
        // exactly as it would see a finger.
        ball.ballView.dispatchTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void theStartedServiceShowsTheBallInAnOverlayWindowAndTakesItAwayWhenStopped() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<BallService> controller = startBall(app);
        BallService ball = controller.get();
        WindowManager wm = app.getSystemService(WindowManager.class);

        assertTrue(windowViews(wm).contains(ball.ballView));
        assertEquals(1, BallService.state);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ball.layoutParams.type);
        LayoutConfig config = BallService.config();
        // The width is the configured ballSize in dp turned into pixels. Under the mdpi qualifier
        // the density is 1, so a size of 48 would give 48 px. The delta of 1 allows for rounding.
        assertEquals(Math.round(config.ballSize * app.getResources().getDisplayMetrics().density),
                ball.layoutParams.width, 1);
        // Left alone, the ball fades to the configured alpha.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        // ballAlpha is a percentage, so a value of 60 would leave the view at 0.6 opacity once the
        // 2.6 s idle has let the fade finish.
        assertEquals(config.ballAlpha / 100f, ball.ballView.getAlpha(), 0.001f);

        // Turning the ball off in the config stops the service, which takes the window away.
        config.ballOn = false;
        BallService.applyConfig(YecaiApp.instance, config);
        // applyConfig must stop the service itself. Destroying it below then simulates the system
        // finishing the stop.
        assertTrue(shadowOf(ball).isStoppedBySelf());
        controller.destroy();
        assertFalse(windowViews(wm).contains(ball.ballView));
        // Both statics are reset on destroy, so a later start in the same process begins from the
        // stopped state.
        assertNull(BallService.running);
        assertEquals(0, BallService.state);
    }

    @Test
    public void withoutTheOverlayPermissionNothingStartsAndTheUserIsTold() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(false);
        BallService.start(app, true);
        // Nothing was queued, so the service never runs and no window is added.
        assertNull(shadowOf(app).getNextStartedService());
        // The toast text must match exactly; that toast is how the user learns the permission is
        // missing.
        assertEquals("还没有悬浮窗权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapRunsTheTapActionAndADragMovesTheBallAndSavesWhereItSnapped() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<BallService> controller = startBall(app);
        BallService ball = controller.get();
        // Cleared before the tap. The assertions below then expect a fresh HomeActivity start
        // recorded by the shadow application.
        ActionDispatcher.homeRef = null;
        // Snapping is switched on here so that the drag below ends at an edge instead of where the
        // finger stopped.
        BallService.config().ballSnap = true;

        // Tap: the default action "home" brings the home screen up.
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        // A down and up at the same point with no move counts as a tap.
        touch(ball, MotionEvent.ACTION_UP, 10, 10);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // Drag to the right of the middle: the ball snaps to the right edge, and the place is kept.
        ball.layoutParams.x = 0;
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        touch(ball, MotionEvent.ACTION_MOVE, 1200, 60);
        touch(ball, MotionEvent.ACTION_UP, 1200, 60);
        // A drag must not also fire the tap action, so no activity may have been started.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The right edge position leaves the whole ball on screen: the screen width minus the
        // ball's own width.
        int right = ball.getScreenSize().x - ball.layoutParams.width;
        assertEquals(right, ball.layoutParams.x);
        // The snapped x is saved in the "ball" preferences under "x". The default of -1 makes a
        // missing save fail instead of matching.
        assertEquals(right, app.getSharedPreferences("ball", 0).getInt("x", -1));
        controller.destroy();
    }
}
