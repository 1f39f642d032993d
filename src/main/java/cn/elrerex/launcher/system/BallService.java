package cn.elrerex.launcher.system;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import app.action.ActionDispatcher;
import app.action.BallTask;
import app.action.TouchDispatcher;
import app.desktop.LaunchAction;
import app.desktop.LayoutConfig;
import app.ui.UiStyle;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.qcom.R;

/**
 * The floating ball: an overlay window that runs the configured tap and long-press actions and
 * can be dragged (TouchDispatcher mode 0). It fades to the configured alpha when left alone.
 */
public final class BallService extends Service {
    /** The running service, or null. */
    public static BallService running;
    /** 1 while a ball window is shown, else 0. */
    public static int state;
    /** Number of service instances created in this process. */
    public static int instanceState;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public ImageView ballView;
    public WindowManager.LayoutParams layoutParams;
    public WindowManager windowManager;
    public int touchSlop;
    public float downRawX, downRawY;
    public int startX, startY;
    public boolean dragging, dragBlocked, longPressed;
    public BallTask longPressTask;
    public final Runnable fadeTask = () -> { if (ballView != null) ballView.setAlpha(config().ballAlpha / 100f); };

    public static LayoutConfig config() {
        return YecaiApp.instance.ruleEngine.getRecipe();
    }

    public static boolean hasOverlayPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static boolean isRunning(Context context) {
        return running != null;
    }

    /** Starts the service; with hint set, a missing overlay permission is told in a toast. */
    public static void start(Context context, boolean hint) {
        if (!hasOverlayPermission(context)) {
            if (hint) Toast.makeText(context, "还没有悬浮窗权限", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            context.startService(new Intent(context, BallService.class));
        } catch (Throwable t) {
            Log.w("YecaiBall", "悬浮球起不来: " + t);
        }
    }

    public static void start(YecaiApp app, LayoutConfig config) {
        if (config.ballOn && running == null) start(app, false);
    }

    /** Shows, updates or removes the ball to match the config. */
    public static void applyConfig(YecaiApp app, LayoutConfig config) {
        if (!config.ballOn) {
            if (running != null) running.stopSelf();
        } else if (running != null) {
            running.update();
        } else if (hasOverlayPermission(app)) {
            start(app, false);
        }
    }

    public static void runAction(Context context, LaunchAction action) {
        if (action == null) return;
        if (!ActionDispatcher.runAction(context, action.action, action.pkg, 0, action.param)) {
            Log.w("YecaiBall", "不认识的动作: " + action.action);
        }
    }

    public static void performTap(BallService service, LaunchAction action) {
        service.ballView.playSoundEffect(0);
        runAction(service, action);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        instanceState++;
        windowManager = getSystemService(WindowManager.class);
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        ballView = new ImageView(this);
        ballView.setImageResource(R.drawable.ic_leaf);
        ballView.setOnTouchListener(new TouchDispatcher(this, 0));
        if (android.os.Build.VERSION.SDK_INT >= 29) ballView.addOnLayoutChangeListener(new launcher.ui.GestureExclusionListener(1));
        layoutParams = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        SharedPreferences sp = getSharedPreferences("ball", 0);
        layoutParams.x = sp.getInt("x", 0);
        layoutParams.y = sp.getInt("y", getScreenSize().y / 3);
        try {
            windowManager.addView(ballView, layoutParams);
            state = 1;
        } catch (Throwable t) {
            Log.w("YecaiBall", "悬浮球窗口加不上: " + t);
            stopSelf();
            return;
        }
        update();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        cancelLongPress();
        handler.removeCallbacks(fadeTask);
        if (state == 1) {
            try {
                windowManager.removeView(ballView);
            } catch (Throwable ignored) {
            }
        }
        state = 0;
        if (running == this) running = null;
        super.onDestroy();
    }

    /** Applies size and alpha from the config and keeps the ball on screen. */
    public void update() {
        if (state != 1) return;
        LayoutConfig config = config();
        int size = UiStyle.dpToPx(this, config.ballSize);
        layoutParams.width = size;
        layoutParams.height = size;
        // Unless it is to show always, the ball keeps out of the way while the home screen is in front.
        HomeActivity home = HomeActivity.current;
        ballView.setVisibility(config.ballAlways || home == null || !home.foreground ? View.VISIBLE : View.GONE);
        clampToScreen(getScreenSize());
        updateLayout();
        handler.removeCallbacks(fadeTask);
        handler.postDelayed(fadeTask, 2500L);
    }

    public void updateLayout() {
        try {
            windowManager.updateViewLayout(ballView, layoutParams);
        } catch (Throwable t) {
            Log.w("YecaiBall", "悬浮球挪不动: " + t);
        }
    }

    public Point getScreenSize() {
        if (android.os.Build.VERSION.SDK_INT < 30) {
            Point p = new Point();
            windowManager.getDefaultDisplay().getRealSize(p);
            return p;
        }
        Rect b = windowManager.getCurrentWindowMetrics().getBounds();
        return new Point(b.width(), b.height());
    }

    public void clampToScreen(Point bounds) {
        layoutParams.x = Math.max(0, Math.min(bounds.x - layoutParams.width, layoutParams.x));
        layoutParams.y = Math.max(0, Math.min(bounds.y - layoutParams.height, layoutParams.y));
    }

    public void cancelLongPress() {
        if (longPressTask != null) {
            handler.removeCallbacks(longPressTask);
            longPressTask = null;
        }
    }
}
