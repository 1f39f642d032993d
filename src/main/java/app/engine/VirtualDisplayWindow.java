/*
 * Hosts another app inside a card by giving it a private virtual display and showing that display
 * in a SurfaceView. When rotation compensation is on, it uses a TextureView instead, and the
 * display is built with width and height swapped. The windowState state machine (idle, launching,
 * running, restarting, error, lent to the main screen, reclaiming) is advanced mainly by onEvent,
 * which reads task-stack snapshots and then marks the app running, pulls it back from the main
 * screen, restarts it or gives up with an error. Surface callbacks and detach move the display's
 * output between the view's surface, an offscreen ImageReader and nothing. Delayed work is posted
 * on one main-looper Handler, usually removed before being reposted. Reflection into hidden window
 * and activity manager services covers rotation locks, IME placement, task removal and stack
 * resizing.
 */
package app.engine;

import app.launcher.LogcatReader;
import app.launcher.LyricCache;
import app.launcher.AppUtils;
import app.launcher.ActionTask;
import app.launcher.MultiTask;
import app.dalrovo.OrientationHelper;
import app.net.AppExecutors;
import app.shell.ResizeCompat;
import app.settings.MultiCallback;
import app.ui.UiStyle;
import app.voice.DispatchTask;
import app.voice.StepRunner;
import app.action.DebugLog;
import app.action.OrientationController;
import app.action.LauncherUtils;
import app.action.TaskRunner;
import app.action.MapLaunchHelper;
import app.action.TouchDispatcher;
import app.action.ImageCloser;
import app.sysinfo.SystemReport;
import launcher.ui.WindowFrame;
import launcher.ui.LayoutListener;
import input.MathUtil;
import input.TouchForwarder;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 一个小窗：一块虚拟屏 + 一个 SurfaceView（转向补偿时是 TextureView）显示它。
 */
public final class VirtualDisplayWindow implements Card, SurfaceHolder.Callback {

    // ---- 状态机 ----
    private static final int ST_IDLE = 0;
    private static final int ST_LAUNCHING = 1;     // 已建屏，正在 start Activity，等任务出现
    /**
     * Running is entered from onEvent once the task is seen on this display, or after a timeout
     * when snapshots are unsupported. stateName turns these codes into log labels and gives
     * unknown codes a numbered label.
     */
    private static final int ST_RUNNING = 2;
    private static final int ST_RESTARTING = 3;    // 之前在跑，现在不见了，正在重启
    private static final int ST_ERROR = 4;         // 失败，状态行带错误
    private static final int ST_LENT = 5;          // 借给主屏
    private static final int ST_RECLAIMING = 6;    // 正在搬回本窗

    // 转向补偿开关变化后只请求一次桌面重建
    public static boolean rebuildRequested;
    // 任务存活轮询的间隔
    public static final long[] retryDelays = {
            1_000, 2_000, 3_500, 5_500, 8_000, 12_000
    };
    /**
     * Weak-keyed set filled by every constructor. Entries go away once a window is no longer
     * strongly referenced elsewhere, so the set itself never keeps a window alive.
     */
    public static final Set instances = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Pull-back attempts since the last restart. pullBack refuses once this reaches 6, and
     * pullBackLevel reports it to shouldPullBack.
     */
    public int pullBackCount;
    /**
     * Relaunches made inside pullBack after moving the task failed. They are capped at 3, and once
     * taskMissing is also set, reaching 3 makes pullBackLevel report 6.
     */
    public int pullBackRetries;
    public boolean taskMissing;            // 系统任务表查不到
    /**
     * Uptime 15 s after the latest launch or pull-back. While now is earlier, a running window
     * whose task shows up on the main screen is still pulled back, even if the task was already
     * seen.
     */
    public long graceDeadline;
    /**
     * Counter and earliest next uptime for fixOversizedStack: at most 3 resize attempts 10 s
     * apart. createDisplay resets both.
     */
    public int stackFixCount;
    public long nextStackFixTime;
    public int pollTick;
    /**
     * Most recent snapshot. It is replaced by setSnapshot or by a successful TextureView capture,
     * and returned whenever a fresh capture cannot be made.
     */
    public Bitmap lastBitmap;
    /**
     * Wall-clock time of the latest start. onEvent passes it to the logcat reader when the app
     * fails to appear, and only when it is positive.
     */
    public long launchTime;
    public volatile String statusTag;
    public boolean needsCompensation;      // 设置里要不要转向补偿
    public boolean compensated;            // 当前虚拟屏是否按补偿（宽高对调）建的
    /**
     * Used only on the TextureView path. detach clears it together with textureSurface, and
     * setActive gives it a buffer with width and height swapped.
     */
    public SurfaceTexture surfaceTexture;
    public Surface textureSurface;
    /**
     * Consecutive compensated rotation checks in which the display's real orientation disagrees
     * with the window. Two in a row turn compensation off.
     */
    public int mismatchCount;
    public int stateSerial;                // 还要补刷几帧纹理缓冲
    public long lastEventTime;             // 这之前每来一帧都刷一次纹理缓冲
    /**
     * Offscreen target while the view's surface is gone, so the app keeps drawing.
     * setupImageReader recreates it only when the needed size changes, and closeImageReader nulls
     * it.
     */
    public ImageReader imageReader;
    /**
     * Frozen flag from setFrozen. While set, losing the surface switches to an ImageReader only if
     * a surface existed at freeze time, and refreshSurface is refused.
     */
    public boolean paused;
    /**
     * Set when freezing, from hasValidSurface at that moment. Later surface loss uses it to choose
     * between the ImageReader and detaching.
     */
    public boolean hadSurface;
    /**
     * Whether setDisplaySurface last passed null. onSurfaceSize uses it to tell a reattach after a
     * detach from an ordinary resize.
     */
    public boolean surfaceNull;
    public boolean pendingRefresh;
    /**
     * Extra view added to the virtual display for packages in the inset-bar exclusion set.
     * releaseDisplay removes it through its own context's window manager.
     */
    public View insetBarView;
    /**
     * Delayed StepRunner used when launchHelper is present. cancelPendingLaunch removes it from
     * the handler and clears it.
     */
    public StepRunner pendingLaunch;
    /**
     * Overlay controller created by addOrientationOverlayToAmapDisplay. While set, that method
     * returns at once. createDisplay's failure path and releaseDisplay release it and null it.
     */
    public OrientationController orientationLock;
    /**
     * Launch retries after startActivity threw. There are up to 3, each delayed 800 ms times the
     * attempt number, and restart resets the count to 0.
     */
    public int startRetries;
    /**
     * Wrapper whose state field holds the VirtualDisplay. It is null whenever no display exists,
     * and almost every method checks it before casting.
     */
    public LyricCache virtualDisplayRef;
    public int cancelCount;
    /**
     * Cleared by cancelWatchers after its overlay has been removed.
     */
    public OrientationHelper taskWatcher;
    /**
     * Display size in window orientation, never below 160 in either dimension. With compensation
     * the VirtualDisplay itself is created and resized with the two swapped.
     */
    public int displayWidth;
    public int displayHeight;
    /**
     * prepare ignores calls within 400 ms of the last accepted one.
     */
    public long lastRefocusTime;
    /**
     * The SurfaceView or TextureView created by createView, even when it is returned wrapped in an
     * AspectFrameLayout. detach nulls it.
     */
    public View contentView;
    public int overlayState;               // 0=无 1=挪回后等 1.5s 查黑屏 2=再等 3s 查一次
    public Surface surface;
    /**
     * Last positive size reported for the view's surface. createDisplay and onSurfaceSize raise
     * each side to at least 160 for the display.
     */
    public int surfaceWidth;
    public int surfaceHeight;
    /**
     * Toggled by setActive. While true, the SurfaceView buffer is pinned to the display size, and
     * size callbacks only rebind the surface without resizing the display.
     */
    public boolean fixedSize;
    /**
     * Moves back from the main screen within the current 60 s window. maybeRecoverFromHome stops
     * at 10.
     */
    public int refocusCount;
    public boolean pendingRelaunch;        // 等 surface 就绪再建屏启动
    /**
     * Delayed check posted by sendBack after focusing the display's top task. It is removed on
     * each new sendBack and in releaseDisplay.
     */
    public FocusCheckTask pendingFocus;
    public boolean pendingReclaim;         // 等 surface 就绪再搬回
    /**
     * Last automatically lowered density that was logged, so the same adjustment is logged only
     * once.
     */
    public int lastAutoDensity;
    /**
     * Density the display currently uses. It is 0 after releaseDisplay.
     */
    public int densityDpi;
    /**
     * Text returned by getError. setState overwrites it on every call, including with null.
     */
    public String statusMessage;
    /**
     * Rotation locks attempted by checkRotation. At 2 it stops relocking and decides whether to
     * switch on compensation.
     */
    public int rotationLockCount;
    /**
     * Uptime of the last setState, launch or pull-back. The 3 s and 6 s timeouts in onEvent
     * measure from it.
     */
    public long stateSince;
    /**
     * Uptime before which checkRotation does nothing. Long.MAX_VALUE ends checking for this
     * display, and 0 allows a check on the next event.
     */
    public long nextRotationCheck;
    /**
     * Times in a row the app vanished from the window. After the third restart, handleRepeatedExit
     * moves to error. onEvent clears it after 10 s of stable running.
     */
    public int exitCount;
    /**
     * True once the task has been seen on this display. A later disappearance counts as an exit
     * only after this.
     */
    public boolean sawTask;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int displayId = -1;
    public int windowState = ST_IDLE;
    /**
     * Uptime when a seen task was first found missing, or -1 when nothing is being timed. After
     * 1.5 s of absence, handleRepeatedExit runs.
     */
    public long waitSince = -1L;
    /**
     * Handler runnables told apart by their second argument. Most callers remove one before
     * reposting it so a single copy is pending.
     */
    public final VirtualDisplayTask pollTask = new VirtualDisplayTask(this, 0);
    public final ArrayDeque events = new ArrayDeque<>();
    /**
     * Status lines shown to the user. addLog keeps only the newest 10.
     */
    public final ArrayDeque log = new ArrayDeque<>();
    /**
     * Rotation last applied by applyTextureTransform (1 or 3). It is -1 when no transform has been
     * applied to the current texture.
     */
    public int lastRotation = -1;
    public final VirtualDisplayTask reattachTask = new VirtualDisplayTask(this, 1);
    public final SurfaceTextureCallback surfaceTextureListener = new SurfaceTextureCallback(this);
    public float aspectRatio = -1f;        // target 允许的最大宽/高比，<=0 表示不限
    public final VirtualDisplayTask recoverTask = new VirtualDisplayTask(this, 2);
    public final VirtualDisplayTask pendingResize = new VirtualDisplayTask(this, 3);
    public final VirtualDisplayTask guard = new VirtualDisplayTask(this, 4);
    public final VirtualDisplayTask watchTask = new VirtualDisplayTask(this, 5);
    public final VirtualDisplayTask overlayTask = new VirtualDisplayTask(this, 6);
    /**
     * Both start 60 s in the past, so the first maybeRecoverFromHome call passes the 2 s throttle
     * and opens a fresh counting window.
     */
    public long lastPullBack = -60000L;
    public long windowStart = -60000L;
    public final VirtualDisplayTask rotationCheckTask = new VirtualDisplayTask(this, 7);
    public final Context context;
    public final String packageName;
    /**
     * Wrapper whose state is the CardEngine. setState casts it, and showMessage reports short
     * notices to the user.
     */
    public final LyricCache engineHolder;
    public int defaultDensity;
    public final TouchForwarder touchForwarder;
    /**
     * Created only when sdkInt() is 28. Every use checks for null.
     */
    public final TapExcludeTracker attachWatcher;
    /**
     * Non-null only when OrientationController's check on SDK, own uid and package passes. When
     * present it takes over launching and reclaiming, and pullBackLevel always reports 6, so
     * pull-back and recovery from the main screen are disabled.
     */
    public final MinimapTaskAdapter launchHelper;

    /**
     * Registers itself in instances first. A non-positive initialDensity falls back to the
     * engine's scaled density for this context.
     */
    public VirtualDisplayWindow(Context context, String pkg, LyricCache host, int initialDensity) {
        instances.add(this);
        this.context = context;
        this.packageName = pkg;
        this.engineHolder = host;
        defaultDensity = initialDensity <= 0 ? CardEngine.scaledDensityDpi(context) : initialDensity;
        touchForwarder = new TouchForwarder(context, this);
        attachWatcher = MapLaunchHelper.sdkInt() == 28 ? new TapExcludeTracker(pkg) : null;
        boolean amap = OrientationController.isAmapMinimap(MapLaunchHelper.sdkInt(), android.os.Process.myUid(), pkg);
        launchHelper = amap ? new MinimapTaskAdapter(context) : null;
    }

    /**
     * Counts pixels whose red, green and blue are all below 10, ignoring alpha, and returns a
     * label with that count over the total. For example, a 16×10 bitmap with 150 such pixels gives
     * 150/160 after the label.
     */
    public static String describeDarkPixels(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int total = w * h;
        int[] px = new int[total];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int black = 0;
        for (int p : px) {
            int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
            if (r < 10 && g < 10 && b < 10) black++;
        }
        return "\u9ed1\u70b9 " + black + "/" + total;
    }

    /** 锁住虚拟屏的旋转，只要有一种方式成功就算锁上了。 */
    public static boolean lockRotation(int displayId) {
        // Without a privileged session it returns false. On SDK 27/28 nothing is tried and false
        // is returned too.
        LyricCache session = ResizeCompat.currentSession();
        boolean locked = false;
        if (session == null) {
            return false;
        }
        if (!MapLaunchHelper.isSdk27Or28()) {
            try {
                // The hidden window manager service is reached by reflection. Each of the three
                // calls is tried on its own, and any one that does not throw is enough to report
                // the display as locked.
                Object wm = Class.forName("android.view.WindowManagerGlobal")
                        .getMethod("getWindowManagerService").invoke(null);
                if (wm != null) {
                    try {
                        wm.getClass().getMethod("setIgnoreOrientationRequest", int.class, boolean.class)
                                .invoke(wm, displayId, Boolean.TRUE);
                        locked = true;
                    } catch (Throwable t) {
                        Log.w("YecaiTask", "setIgnoreOrientationRequest(" + displayId + "): " + t);
                        locked = false;
                    }
                    try {
                        wm.getClass().getMethod("setFixedToUserRotation", int.class, int.class)
                                .invoke(wm, displayId, 2);
                        locked = true;
                    } catch (Throwable t) {
                        Log.w("YecaiTask", "setFixedToUserRotation(" + displayId + "): " + t);
                    }
                    try {
                        wm.getClass().getMethod("freezeDisplayRotation", int.class, int.class)
                                .invoke(wm, displayId, 0);
                        locked = true;
                    } catch (Throwable t) {
                        Log.w("YecaiTask", "freezeDisplayRotation(" + displayId + "): " + t);
                    }
                }
            } catch (Throwable t) {
                Log.w("YecaiTask", "lockRotation(" + displayId + "): " + t);
            }
        }
        return locked;
    }

    /**
     * Same near-black test as describeDarkPixels. Returns true when at least 95 percent qualify,
     * checked with integer math: 152 of 160 gives 15200 >= 15200, so true, while 151 gives false.
     */
    public static boolean isMostlyBlack(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int total = w * h;
        int[] px = new int[total];
        b.getPixels(px, 0, w, 0, 0, w, h);
        int black = 0;
        for (int p : px) {
            int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b2 = p & 0xFF;
            if (r < 10 && g < 10 && b2 < 10) black++;
        }
        return black * 100 >= total * 95;
    }

    /**
     * Pull-back is considered only when the package is on the main screen but not on this display
     * and the level is below 6. Launching and restarting always qualify. Running qualifies during
     * the grace period or before the task was ever seen. Idle, error, lent and reclaiming never
     * do. For example, running with sawTask true and grace expired gives false.
     */
    public static boolean shouldPullBack(int ws, boolean onDisplay, boolean onMainScreen,
                                         boolean sawTask, boolean graceActive, int level) {
        if (onDisplay || !onMainScreen || level >= 6) return false;
        if (ws == ST_LAUNCHING || ws == ST_RESTARTING) return true;
        if (ws == ST_RUNNING && (graceActive || !sawTask)) return true;
        return false;
    }

    /**
     * Maps state codes to the labels used in log lines. Codes outside 0 to 6 get a generic label
     * with the number appended.
     */
    public static String stateName(int state) {
        switch (state) {
            case 0:
                return "\u7a7a";
            case 1:
                return "\u6b63\u5728\u6253\u5f00";
            case 2:
                return "\u8fd0\u884c\u4e2d";
            case 3:
                return "\u6b63\u5728\u6062\u590d";
            case 4:
                return "\u51fa\u9519";
            case 5:
                return "\u501f\u7ed9\u4e3b\u5c4f";
            case 6:
                return "\u6b63\u5728\u642c\u56de";
            default:
                return AppUtils.joinInt("\u72b6\u6001 ", state);
        }
    }

    /** 高德专用：等任务出现在虚拟屏后再接管。 */
    public final void armReclaim() {
        // It does nothing unless the adapter exists, a display with a positive id exists, the
        // state is not lent, idle or error, and the host activity is alive. A new adaptation
        // starts only when none is running or the adapter's recorded id differs. It cancels the
        // old one, locks for 10 s, posts the restore runnable after 100 ms and applies the
        // adaptation.
        MinimapTaskAdapter adapter = launchHelper;
        if (adapter != null) {
            LyricCache display = virtualDisplayRef;
            if (display != null) {
                int id = displayId;
                if (id > 0) {
                    int state = windowState;
                    if (state != ST_LENT && state != ST_IDLE && state != ST_ERROR) {
                        View view = contentView;
                        Activity activity = findHostActivity();
                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            LaunchReadyCheck callback = new LaunchReadyCheck(this, display, id, view, activity);
                            int taskId = activity.getTaskId();
                            if (!adapter.adapting || adapter.adaptedTaskId != id) {
                                adapter.cancelAdaptation();
                                adapter.adaptedTaskId = id;
                                adapter.adaptedDisplayId = taskId;
                                adapter.adaptationCheck = callback;
                                adapter.adapting = true;
                                adapter.lockedUntil = SystemClock.uptimeMillis() + 10000L;
                                adapter.handler.postDelayed(adapter.restoreRunnable, 100L);
                                adapter.applyAdaptation(false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the delayed helper launch if one is pending. The counter grows on every call,
     * whether or not something was removed.
     */
    public final void cancelPendingLaunch() {
        cancelCount++;
        StepRunner pending = pendingLaunch;
        if (pending != null) {
            handler.removeCallbacks(pending);
            pendingLaunch = null;
        }
    }

    /**
     * Builds the virtual display from the last surface size and points it at the current surface.
     * Without a session it moves to error at once. Any throw, including the touch check, releases
     * what was built and leaves displayId at -1 in the error state. restart relies on that to
     * choose between launching now and waiting.
     */
    public final void createDisplay() {
        Context ctx = context;
        LyricCache session = ResizeCompat.currentSession();
        if (session == null) {
            setState("Shizuku \u6ca1\u8fd0\u884c\uff0c\u753b\u4e2d\u753b\u6682\u65f6\u7528\u4e0d\u4e86", ST_ERROR);
            return;
        }
        try {
            // A 100×400 surface gives a 160×400 display. The density is computed from the clamped
            // size.
            int w = Math.max(160, surfaceWidth);
            int h = Math.max(160, surfaceHeight);
            int dpi = computeDisplayDpi(w, h);
            densityDpi = dpi;
            boolean rotated = needsCompensation;
            String pkg = packageName;
            LyricCache created;
            // 转向补偿：宽高对调建屏
            if (rotated) {
                // With compensation the display gets height and width swapped plus an extra
                // creation flag. compensated records how this display was built, so resizes,
                // buffers and the ImageReader follow the same orientation.
                created = session.createDisplay("Yecai-" + pkg, h, w, dpi, surface,
                        Level3VirtualDisplay.getCreateFlags() | 0x80);
            } else {
                created = session.createDisplay("Yecai-" + pkg, w, h, dpi, surface,
                        Level3VirtualDisplay.getCreateFlags());
            }
            virtualDisplayRef = created;
            compensated = rotated;
            mismatchCount = 0;
            displayWidth = w;
            displayHeight = h;
            displayId = ((VirtualDisplay) created.state).getDisplay().getDisplayId();
            stackFixCount = 0;
            nextStackFixTime = 0L;
            rotationLockCount = 0;
            // A compensated display waits 4 s before its first rotation check. Otherwise the check
            // may run on the next running event.
            nextRotationCheck = rotated ? 4000L + SystemClock.uptimeMillis() : 0L;
            // A display that cannot receive touches is treated as a creation failure and torn down
            // by the catch below.
            if (!MathUtil.isTouchable(displayId, ctx)) {
                throw new IllegalStateException("\u8fd9\u5757\u865a\u62df\u5c4f\u6536\u4e0d\u5230\u89e6\u6478");
            }
            if (attachWatcher != null) {
                attachWatcher.attached = true;
                attachWatcher.refresh();
            }
            addOrientationOverlayToAmapDisplay();
            // The exclusion set is matched on the package name with any user suffix stripped.
            if (InsetBarHelper.excludedPackages.contains(LauncherUtils.stripUserSuffix(pkg))
                    && ((VirtualDisplay) virtualDisplayRef.state).getDisplay() != null) {
                insetBarView = InsetBarHelper.addInsetBar(ctx, ((VirtualDisplay) virtualDisplayRef.state).getDisplay());
            }
            applyOrientationLock();
            if (rotated) {
                applyTextureTransform();
            }
            DebugLog.log("\u5efa\u5c4f " + displayId + " " + w + "\u00d7" + h);
            FloatWindowManager.scheduleHide(ctx);
            // afterDisplayCreate is also called in the catch, so it runs once whether creation
            // succeeds or fails.
            MapLaunchHelper.afterDisplayCreate();
        } catch (Throwable t) {
            Log.w("YecaiVD", "createVirtualDisplay: " + t);
            MapLaunchHelper.afterDisplayCreate();
            if (orientationLock != null) {
                orientationLock.release();
                orientationLock = null;
            }
            // The display object itself is released here; vd and displayId are cleared in every
            // case.
            if (virtualDisplayRef != null) {
                // The touch route is released before the display, while displayId still holds the
                // id that was registered.
                MathUtil.releaseDisplayTouch(displayId);
                try { ((VirtualDisplay) virtualDisplayRef.state).release(); }
                catch (Throwable ignored) {}
            }
            virtualDisplayRef = null;
            displayId = -1;
            setState("\u65e0\u6cd5\u521b\u5efa\u865a\u62df\u5c4f\uff1a" + t.getMessage(), ST_ERROR);
        }
    }

    /**
     * Tears down everything tied to the current display: pending launch and watchers, the
     * orientation overlay, the adapter task, guard, recovery and rotation runnables, the attach
     * watcher, the inset bar, touch routing, the display and the reader. Each step checks for
     * null, so it can run without a display. It always ends with displayId at -1 and densityDpi at
     * 0.
     */
    public final void releaseDisplay() {
        cancelPendingLaunch();
        cancelWatchers();
        if (orientationLock != null) {
            orientationLock.release();
            orientationLock = null;
        }
        MinimapTaskAdapter adapter = launchHelper;
        // The adapter restores its task only when a display with a positive id exists. Otherwise
        // any running adaptation is cancelled.
        if (adapter != null) {
            if (virtualDisplayRef != null) {
                int id = displayId;
                if (id > 0) {
                    adapter.restoreTask(id);
                } else {
                    adapter.cancelAdaptation();
                }
            } else {
                adapter.cancelAdaptation();
            }
        }
        handler.removeCallbacks(guard);
        handler.removeCallbacks(recoverTask);
        handler.removeCallbacks(rotationCheckTask);
        if (pendingFocus != null) handler.removeCallbacks(pendingFocus);
        pendingFocus = null;
        // The watcher is marked detached and its retry is rescheduled, after first removing any
        // already queued.
        if (attachWatcher != null) {
            attachWatcher.attached = false;
            attachWatcher.handler.removeCallbacks(attachWatcher.retryRunnable);
            attachWatcher.scheduleRetry();
        }
        View bar = insetBarView;
        if (bar != null) {
            try {
                // A failed removal is only logged, and the field is cleared either way.
                bar.getContext().getSystemService(WindowManager.class).removeViewImmediate(bar);
            } catch (Throwable t) {
                AppUtils.logWarning("remove: ", t, "YecaiInsetBar");
            }
        }
        insetBarView = null;
        if (displayId >= 0) {
            MathUtil.releaseDisplayTouch(displayId);
        }
        if (virtualDisplayRef != null) {
            DebugLog.log("\u653e\u5c4f " + displayId);
            ((VirtualDisplay) virtualDisplayRef.state).release();
            virtualDisplayRef = null;
        }
        closeImageReader();
        displayId = -1;
        densityDpi = 0;
        // The adapter restores the main screen last, after the display is gone.
        if (adapter != null) adapter.restoreMainScreen();
    }

    /** 车机版高德：在 API 27 系统进程里往虚拟屏加一个 1×1 的方向窗口。 */
    public final void addOrientationOverlayToAmapDisplay() {
        // Runs at most once per display, because an existing lock returns early and teardown
        // clears it. It acts only on SDK 27, for uid 1000, for one exact package, on the main
        // thread. The display id must be confirmed three times before a 1×1 window is added.
        if (orientationLock != null) return;
        LyricCache display0 = virtualDisplayRef;
        if (display0 == null || displayId <= 0) return;
        Display display = ((VirtualDisplay) display0.state).getDisplay();
        int id = displayId;
        int sdk = MapLaunchHelper.sdkInt();
        int uid = android.os.Process.myUid();
        OrientationController overlay = null;
        if (sdk == 27 && uid == 1000 && "com.autonavi.amapauto".equals(packageName)) {
            Context ctx = context;
            if (ctx != null && display != null) {
                OrientationController created = null;
                try {
                    // Off the main thread nothing is added, and the lock stays null.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        Context app = ctx.getApplicationContext();
                        if (app != null) {
                            ctx = app;
                        }
                        if (OrientationController.isDisplayOwned(ctx, display, id)) {
                            DisplayManager dm = ctx.getSystemService(DisplayManager.class);
                            Display target = dm == null ? null : dm.getDisplay(id);
                            if (OrientationController.isDisplayOwned(ctx, target, id)) {
                                Context displayContext = ctx.createDisplayContext(target);
                                WindowManager wm = displayContext.getSystemService(WindowManager.class);
                                if (wm != null && OrientationController.isDisplayOwned(ctx, wm.getDefaultDisplay(), id)) {
                                    // The window type is read by reflection, and the view is added
                                    // only when it equals 2037.
                                    int type = WindowManager.LayoutParams.class.getField("TYPE_PRESENTATION")
                                            .getInt(null);
                                    if (type == 2037) {
                                        View view = new View(displayContext);
                                        view.setBackgroundColor(0);
                                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1,
                                                type, 280, -3);
                                        params.gravity = 51;
                                        params.screenOrientation = 5;
                                        params.setTitle("YecaiAmapOrientation");
                                        // The controller is built before addView, so a throwing
                                        // addView can be cleaned up through it in the catch.
                                        created = new OrientationController(id, wm, view);
                                        wm.addView(view, params);
                                        overlay = created;
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    if (created != null) {
                        created.release();
                    }
                    Log.w("YecaiAmapOrientation", "add failed display=" + id + ": " + t);
                }
            }
        }
        // Stays null when any check fails or addView throws.
        orientationLock = overlay;
    }

    /**
     * Sizes the texture's default buffer with width and height swapped. With compensation it uses
     * the display size: an 800×480 display gives a 480×800 buffer. Otherwise it uses the view's
     * swapped size, and does nothing before layout gives the view a size.
     */
    public final void updateTextureBuffer() {
        final SurfaceTexture st = surfaceTexture;
        View v = contentView;
        if (st == null || !(v instanceof TextureView)) return;
        if (compensated) {
            int w = displayWidth;
            if (w > 0) {
                st.setDefaultBufferSize(displayHeight, w);
                return;
            }
        }
        if (v.getWidth() > 0 && v.getHeight() > 0) st.setDefaultBufferSize(v.getHeight(), v.getWidth());
    }

    /** API 29 上让输入法留在主屏；没补偿时锁住虚拟屏方向。 */
    public final boolean applyOrientationLock() {
        if (displayId < 0) return false;
        // The IME part runs only when sdkInt() is 29, with a session, on a non-legacy system.
        // Build.VERSION.SDK_INT picks the reflected call, and failures are only logged.
        if (MapLaunchHelper.sdkInt() == 29) {
            int id = displayId;
            if (ResizeCompat.currentSession() != null && !MapLaunchHelper.isSdk27Or28()) {
                try {
                    Object wm = Class.forName("android.view.WindowManagerGlobal")
                            .getMethod("getWindowManagerService").invoke(null);
                    if (wm != null) {
                        if (Build.VERSION.SDK_INT >= 31) {
                            wm.getClass().getMethod("setDisplayImePolicy", int.class, int.class)
                                    .invoke(wm, id, 1);
                        } else {
                            wm.getClass().getMethod("setShouldShowIme", int.class, boolean.class)
                                    .invoke(wm, id, Boolean.FALSE);
                        }
                    }
                } catch (Throwable t) {
                    Log.w("YecaiTask", "imeOnMain(" + id + "): " + t);
                }
            }
        }
        // A compensated display is not locked, and false is returned. Otherwise the result is
        // lockRotation's.
        if (compensated) return false;
        return lockRotation(displayId);
    }

    /**
     * Walks up to 8 ContextWrapper layers from the content view's context, looking for
     * HomeActivity. It stops on a self-referencing base or a non-wrapper, and returns null when
     * there is no view.
     */
    public final Activity findHostActivity() {
        View cv = contentView;
        Context base = cv == null ? null : cv.getContext();
        for (int i = 0; base != null && i < 8; i++) {
            if (base instanceof HomeActivity) return (HomeActivity) base;
            if (base instanceof ContextWrapper) {
                Context next = ((ContextWrapper) base).getBaseContext();
                if (next == base) break;
                base = next;
            } else {
                break;
            }
        }
        return null;
    }

    /** 运行中被系统挪到主屏：把任务挪回虚拟屏，2s 节流，每分钟最多 10 次。 */
    public final boolean maybeRecoverFromHome(long now) {
        // Returns true only when the move reports 1. Throttle trace: with lastPullBack at 0, now
        // 1500 is refused and now 2500 is allowed. A result of -1 sets taskMissing, so later calls
        // refuse at once. On success it clears waitSince and schedules the first black-screen
        // check after 1.5 s.
        if (launchHelper != null) return false;
        if (taskMissing || displayId < 0) return false;
        if (now - lastPullBack < 2000L) return false;
        // A fixed 60 s window: the first call more than 60 s after windowStart starts a new window
        // and resets the counter.
        if (now - windowStart > 60000L) {
            windowStart = now;
            refocusCount = 0;
        }
        if (refocusCount >= 10) return false;
        int r = SystemReport.moveTasksToDisplay(displayId, context, packageName);
        if (r == -1) taskMissing = true;
        if (r != 1) return false;
        lastPullBack = now;
        refocusCount++;
        waitSince = -1L;
        addLog("\u8fd0\u884c\u4e2d\u88ab\u7cfb\u7edf\u632a\u5230\u4e86\u4e3b\u5c4f\uff0c\u628a\u4efb\u52a1\u632a\u56de\u7a97\u53e3");
        overlayState = 1;
        handler.removeCallbacks(overlayTask);
        handler.postDelayed(overlayTask, 1500L);
        return true;
    }

    /**
     * Prefixes local HH:mm:ss time and drops the oldest entries until at most 10 remain.
     */
    public final void addLog(String message) {
        String time = new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date());
        ArrayDeque deque = log;
        deque.addLast(time + " " + message);
        while (deque.size() > 10) {
            deque.removeFirst();
        }
    }

    /**
     * Forgets the surface even when no display exists. With a display, a frozen window that had a
     * surface keeps the app drawing into an ImageReader, and any other case detaches the display's
     * surface. The pending deferred resize is dropped in both cases.
     */
    public final void onSurfaceGone() {
        if (attachWatcher != null) attachWatcher.setActive(false);
        surface = null;
        if (virtualDisplayRef == null) return;
        handler.removeCallbacks(pendingResize);
        if (paused && hadSurface) {
            setupImageReader();
        } else {
            setDisplaySurface(null);
        }
    }

    /**
     * Called for every new or resized surface. Invalid sizes only update the watcher and the
     * stored surface. With fixedSize and a display, the surface is just rebound. Without a
     * display, one is created unless idle or error. Otherwise the display is resized before
     * rebinding, except in the detached case below. Unless paused, the reader is then dropped, and
     * a waiting relaunch or reclaim proceeds.
     */
    public final void onSurfaceSize(final Surface s, final int w, final int h) {
        surface = s;
        boolean notify = true;
        if (attachWatcher != null) {
            attachWatcher.setActive(s != null && s.isValid() && w > 0 && h > 0);
        }
        if (s == null || w <= 0 || h <= 0) return;
        if (fixedSize && virtualDisplayRef != null) {
            setDisplaySurface(surface);
            if (!paused) closeImageReader();
            return;
        }
        surfaceWidth = w;
        surfaceHeight = h;

        if (virtualDisplayRef == null) {
            if (windowState != ST_IDLE && windowState != ST_ERROR) {
                createDisplay();
            }
        } else {
            int vw = Math.max(160, w);
            int vh = Math.max(160, h);
            boolean detached = surfaceNull;
            // Immediate path when the size is unchanged, the surface was never detached, or the
            // system is legacy. For example, a detached 800×480 display getting 1024×600 on a
            // newer system takes the else branch and resizes 500 ms later.
            if (vw == displayWidth && vh == displayHeight || !detached || MapLaunchHelper.isSdk27Or28()) {
                boolean resized = vw != displayWidth || vh != displayHeight;
                if (resized) {
                    handler.removeCallbacks(pendingResize);
                    int vdpi = computeDisplayDpi(vw, vh);
                    densityDpi = vdpi;
                    // A compensated display is resized with the dimensions swapped, the same way
                    // it was created.
                    if (compensated) {
                        ((VirtualDisplay) virtualDisplayRef.state).resize(vh, vw, vdpi);
                    } else {
                        ((VirtualDisplay) virtualDisplayRef.state).resize(vw, vh, vdpi);
                    }
                    displayWidth = vw;
                    displayHeight = vh;
                }
                setDisplaySurface(surface);
                // After a real resize the hide request is always sent. With an unchanged size it
                // is sent only when a detached surface was reattached.
                if (!resized) {
                    notify = detached;
                }
            } else {
                // 断开过 surface 时尺寸变了：先接上，500ms 后再改大小
                setDisplaySurface(surface);
                handler.removeCallbacks(pendingResize);
                handler.postDelayed(pendingResize, 500L);
                notify = detached;
            }
            if (notify) {
                FloatWindowManager.scheduleHide(context);
            }
        }

        if (!paused) {
            handler.removeCallbacks(recoverTask);
            closeImageReader();
        }

        // Relaunch and reclaim wait here for a display that could not be built earlier for lack of
        // a surface.
        if (pendingRelaunch && displayId >= 0) {
            addLog("\u753b\u9762\u56de\u6765\u4e86\uff0c\u5efa\u597d\u865a\u62df\u5c4f");
            launchIntoDisplay();
        }
        if (pendingReclaim && displayId >= 0) {
            reclaimTask();
        }
    }

    /** 任务被挪到主屏时挪回；挪不了就重新启动到虚拟屏。 */
    public final boolean pullBack(String reason) {
        // Hard cap of 6 per restart. It first moves existing tasks, and a result of -1 marks the
        // task missing. If nothing moved, it relaunches on the display at most 3 times, starting
        // clone packages through startCloneActivity. Either success counts, restarts the 15 s
        // grace period and resets the poll timer.
        if (pullBackCount >= 6) return false;
        int id = displayId;
        if (id < 0) return false;
        String pkg = packageName;
        Context ctx = context;
        boolean moved;
        if (!taskMissing) {
            int r = SystemReport.moveTasksToDisplay(id, ctx, pkg);
            moved = r == 1;
            if (r == -1) taskMissing = true;
        } else {
            moved = false;
        }
        if (!moved) {
            if (pullBackRetries >= 3) return false;
            boolean clone = LauncherUtils.hasUserId(pkg);
            Intent intent = clone ? null : ctx.getPackageManager().getLaunchIntentForPackage(pkg);
            if (!clone && intent == null) return false;
            ActivityOptions opts = ActivityOptions.makeBasic();
            opts.setLaunchDisplayId(displayId);
            try {
                if (clone) {
                    LauncherUtils.startCloneActivity(ctx, pkg, opts.toBundle());
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    ctx.startActivity(intent, opts.toBundle());
                }
            } catch (Throwable t) {
                AppUtils.logWarning("pullBack: ", t, "YecaiVD");
                return false;
            }
            pullBackRetries++;
        }
        pullBackCount++;
        // stateSince and graceDeadline come from the same uptime, so the grace period runs exactly
        // 15 s past the state stamp.
        graceDeadline = (stateSince = SystemClock.uptimeMillis()) + 15000L;
        resetPollTimer();
        String action = moved ? "\u6b21\u628a\u4efb\u52a1\u632a\u56de\u7a97\u53e3"
                : "\u6b21\u642c\u56de\u7a97\u53e3";
        addLog(AppUtils.newBuilderWith(reason, "\uff0c\u7b2c ").append(pullBackCount).append(" ").append(action).toString());
        // Only a successful move, not a relaunch, arms the black-screen check after 1.5 s.
        if (moved) {
            overlayState = 1;
            handler.removeCallbacks(overlayTask);
            handler.postDelayed(overlayTask, 1500L);
        }
        return true;
    }

    /**
     * Level 6 means stop pulling back. With the helper it is always 6. Otherwise it is the
     * pull-back count, unless the task is missing and all 3 relaunches are used. For example,
     * taskMissing with 3 retries gives 6, and taskMissing with 2 retries gives the count.
     */
    public final int pullBackLevel() {
        if (launchHelper != null) {
            return 6;
        }
        return !taskMissing || pullBackRetries < 3 ? pullBackCount : 6;
    }

    /** 从读图器换回视图的 surface。 */
    public final void rebindSurface() {
        // The view's surface is rebound only if still valid, but the reader is closed either way.
        if (hasValidSurface()) setDisplaySurface(surface);
        closeImageReader();
    }

    public final void closeImageReader() {
        ImageReader reader = imageReader;
        if (reader == null) {
            return;
        }
        try {
            // Errors from close are ignored, and the field is nulled regardless.
            reader.close();
        } catch (Throwable ignored) {}
        imageReader = null;
    }

    public final void cancelWatchers() {
        handler.removeCallbacks(watchTask);
        if (taskWatcher != null) {
            taskWatcher.removeOverlay();
            taskWatcher = null;
        }
    }

    /**
     * Resets per-launch counters and the black-screen check, releases the old display, then sets
     * the new state. A display is created only when a valid surface exists. If creation worked the
     * app launches now. Otherwise pendingRelaunch lets onSurfaceSize launch later. The waiting
     * line is logged only if createDisplay did not already switch to error.
     */
    public final void restart(int toWindowState) {
        sawTask = false;
        pendingReclaim = false;
        waitSince = -1L;
        pullBackCount = 0;
        pullBackRetries = 0;
        taskMissing = false;
        startRetries = 0;
        overlayState = 0;
        handler.removeCallbacks(overlayTask);
        releaseDisplay();
        setState(null, toWindowState);
        if (hasValidSurface()) {
            createDisplay();
        }
        if (displayId >= 0) {
            launchIntoDisplay();
        } else {
            pendingRelaunch = true;
            if (windowState == toWindowState) addLog("\u7b49\u7a97\u53e3\u753b\u9762\u56de\u6765\u518d\u5efa\u5c4f");
        }
    }

    public final void handleRepeatedExit() {
        // Pre-increment: calls one to three restart the app, and the fourth moves to error.
        // restart does not clear exitCount. start, reload, a 10 s stable run and the reclaim
        // fallbacks do.
        if (++exitCount > 3) {
            setState("\u5e94\u7528\u8fde\u7eed 3 \u6b21\u5728\u7a97\u53e3\u4e2d\u9000\u51fa\u3002\u70b9\u201c\u91cd\u65b0\u8f7d\u5165\u201d\u518d\u8bd5\uff0c\u6216\u6362\u4e00\u4e2a\u5e94\u7528\u3002",
                    ST_ERROR);
            engineHolder.showMessage("\u7a97\u53e3\u6ca1\u80fd\u6062\u590d");
            return;
        }
        addLog("\u7a97\u53e3\u91cc\u7684\u5e94\u7528\u4e0d\u89c1\u4e86\uff0c\u7b2c " + exitCount + " \u6b21\u91cd\u62c9");
        restart(ST_RESTARTING);
    }

    public final void reportBlackCheck(String reason, boolean dark) {
        // Stage 1 is set 1.5 s after a move back. A non-dark frame ends the check. A dark one
        // logs, switches to stage 2 and checks again after 3 s. Any other stage logs the final
        // result and returns to 0.
        if (overlayState == 1) {
            if (!dark) {
                overlayState = 0;
                return;
            }
            addLog("\u632a\u56de\u7a97\u53e3 1.5 \u79d2\u540e\u753b\u9762\u51e0\u4e4e\u5168\u9ed1\uff08" + reason + "\uff09");
            overlayState = 2;
            handler.postDelayed(overlayTask, 3000L);
            return;
        }
        overlayState = 0;
        addLog(dark ? AppUtils.concat("\u53c8\u8fc7 3 \u79d2\u8fd8\u662f\u9ed1\uff08", reason, "\uff09")
                : "\u53c8\u8fc7 3 \u79d2\u753b\u9762\u51fa\u6765\u4e86");
    }

    /**
     * Requires a display. The null flag lets onSurfaceSize treat the next surface as a reattach.
     */
    public final void setDisplaySurface(Surface s) {
        ((VirtualDisplay) virtualDisplayRef.state).setSurface(s);
        surfaceNull = (s == null);
    }

    public final void setState(String message, int newWindowState) {
        int old = windowState;
        String pkg = packageName;
        if (newWindowState != old) {
            // Logs only real changes. Error states carry their message, with the package name
            // replaced by a fixed placeholder.
            addLog(new StringBuilder().append(stateName(newWindowState))
                    .append(newWindowState == ST_ERROR && message != null
                    ? "\uff08" + message.replace(pkg, "\u2039\u5e94\u7528\u203a") + "\uff09"
                    : "").toString());
        }
        windowState = newWindowState;
        statusMessage = message;
        stateSince = SystemClock.uptimeMillis();
        CardEngine engine = (CardEngine) engineHolder.state;
        // Only when this package is the engine's current one and its card is not launching, the
        // engine's check task is reposted once.
        if (pkg != null && pkg.equals(engine.currentPkg)) {
            Card fg = (Card) engine.cards.get(pkg);
            if (fg != null && fg.getState() != ST_LAUNCHING) {
                Handler engineHandler = engine.handler;
                EngineTask check = engine.checkTask;
                engineHandler.removeCallbacks(check);
                engineHandler.post(check);
            }
        }
        HomeActivity act = engine.activity;
        if (act != null) {
            // If the home activity has a slot for this package, its frame redraws the new state.
            int idx = act.findSlotOf(pkg);
            if (idx >= 0) {
                WindowFrame frame = act.windowFrames[idx];
                if (frame != null) frame.updateWindowState();
            }
        }
    }

    public final void launchIntoDisplay() {
        // Clears pendingRelaunch first. Clone packages, detected by hasUserId, have no launch
        // intent. A normal package without one moves to error. When the helper exists, a
        // StepRunner takes over after 300 ms. Otherwise the package's main-display tasks are
        // removed, and it is started on this display.
        pendingRelaunch = false;
        String pkg = packageName;
        boolean isClone = LauncherUtils.hasUserId(pkg);
        Context ctx = context;
        Intent intent = isClone ? null : ctx.getPackageManager().getLaunchIntentForPackage(pkg);
        if (!isClone && intent == null) {
            setState("\u5e94\u7528\u5df2\u5378\u8f7d\u6216\u6ca1\u6709\u542f\u52a8\u5165\u53e3", ST_ERROR);
            return;
        }
        if (launchHelper != null && !isClone) {
            launchTime = System.currentTimeMillis();
            cancelPendingLaunch();
            LyricCache display = virtualDisplayRef;
            int id = displayId;
            View view = contentView;
            Activity activity = findHostActivity();
            handler.postDelayed(pendingLaunch = new StepRunner(this, display, id, activity, view, intent, 2), 300L);
            return;
        }

        // 先移除这个应用已有的任务，再启动到虚拟屏
        for (Integer taskId : (List<Integer>) TaskStackSnapshot.snapshot(ctx).getTaskIdsOnMainDisplay(pkg)) {
            // Removal needs a session. It uses the activity manager on legacy systems and
            // ActivityTaskManager otherwise, and each failure is logged without stopping the loop.
            if (ResizeCompat.currentSession() != null) {
                try {
                    if (MapLaunchHelper.isSdk27Or28()) {
                        MathUtil.invokeActivityManager("removeTask", new Class[]{int.class}, taskId);
                    } else {
                        Object service = Class.forName("android.app.ActivityTaskManager").getMethod("getService")
                                .invoke(null);
                        service.getClass().getMethod("removeTask", int.class).invoke(service, taskId);
                    }
                } catch (Throwable t) {
                    AppUtils.logWarning("removeTask: ", t, "YecaiTask");
                }
            }
        }

        ActivityOptions opts = ActivityOptions.makeBasic();
        opts.setLaunchDisplayId(displayId);
        launchTime = System.currentTimeMillis();
        try {
            if (isClone) {
                LauncherUtils.startCloneActivity(ctx, pkg, opts.toBundle());
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                ctx.startActivity(intent, opts.toBundle());
            }
            graceDeadline = (stateSince = SystemClock.uptimeMillis()) + 15000L;
            resetPollTimer();
            if (windowState == ST_RESTARTING) addLog("\u628a\u5e94\u7528\u91cd\u65b0\u5f00\u8fdb\u865a\u62df\u5c4f");
        } catch (Throwable t) {
            AppUtils.logWarning("startInto: ", t, "YecaiVD");
            int retries = startRetries;
            if (retries < 3) {
                final int displayId2 = displayId;
                if (displayId2 >= 0) {
                    retries++;
                    startRetries = retries;
                    // Delay trace: the first retry waits 800 ms, the second 1600 ms and the third
                    // 2400 ms. A fourth failure falls through to error.
                    long delay = retries * 800L;
                    addLog("\u542f\u52a8\u65f6\u7cfb\u7edf\u51fa\u9519\uff08" + t.getMessage() + "\uff09\uff0c"
                            + delay / 1000.0F + " \u79d2\u540e\u7b2c " + this.startRetries + " \u6b21\u518d\u8bd5");
                    handler.postDelayed(new ActionTask(this, displayId2, 12), delay);
                    return;
                }
            }
            setState("\u542f\u52a8\u5931\u8d25\uff1a" + t.getMessage(), ST_ERROR);
        }
        // After a final failure the state is error, but the lock, the overlay and both guard
        // checks are still applied.
        if (displayId >= 0) applyOrientationLock();
        addOrientationOverlayToAmapDisplay();
        handler.removeCallbacks(guard);
        // The guard runs twice, after 600 ms and again after 2.5 s. Only earlier copies are
        // removed first.
        handler.postDelayed(guard, 600L);
        handler.postDelayed(guard, 2500L);
    }

    @Override
    public final View createView(Context parent) {
        // Detaches the previous view first. If the compensation setting changed and a live display
        // was built the other way, the whole window restarts.
        detach();
        final Context ctx = context;
        boolean wantComp = SystemReport.isRotationFixEnabled(ctx);
        if (wantComp != needsCompensation) {
            needsCompensation = wantComp;
            if (virtualDisplayRef != null && compensated != wantComp
                    && windowState != ST_IDLE && windowState != ST_ERROR) {
                addLog(wantComp ? "\u6539\u7528\u8f6c\u5411\u8865\u507f\uff0c\u91cd\u5f00\u7a97\u53e3"
                        : "\u5173\u6389\u8f6c\u5411\u8865\u507f\uff0c\u91cd\u5f00\u7a97\u53e3");
                restart(ST_LAUNCHING);
            }
        }
        // Compensation uses a non-opaque ThumbnailView with a 14 dp rounded outline and this
        // window's texture listener.
        if (needsCompensation) {
            ThumbnailView tv = new ThumbnailView(parent, this);
            tv.setOpaque(false);
            float dp = UiStyle.dpToPx(parent, 14.0F);
            tv.setOutlineProvider(new Border_radiusHelper(dp));
            tv.setClipToOutline(true);
            tv.setSurfaceTextureListener(surfaceTextureListener);
            tv.setOnTouchListener(new TouchDispatcher(this, 1));
            tv.addOnLayoutChangeListener(new LayoutListener(this, 4));
            contentView = tv;
            return tv;
        }
        SurfaceView sv = new SurfaceView(parent);
        // setCornerRadius is looked up by reflection, and systems without it keep square corners.
        try {
            SurfaceView.class.getMethod("setCornerRadius", float.class)
                    .invoke(sv, UiStyle.dpToPx(parent, 14.0F));
        } catch (Throwable ignore) {}
        sv.getHolder().setFormat(android.graphics.PixelFormat.TRANSLUCENT);
        sv.getHolder().addCallback(this);
        sv.setOnTouchListener(new TouchDispatcher(this, 1));
        contentView = sv;
        ComponentName component = null;
        TapExcludeTracker watcher = attachWatcher;
        // Same unbinding as in detach, then the watcher follows the new view. If that view is
        // already attached, the observer is installed at once.
        if (watcher != null) {
            watcher.handler.removeCallbacks(watcher.retryRunnable);
            watcher.active = false;
            watcher.removeObservers();
            View old = watcher.targetView;
            if (old != null) {
                old.removeOnAttachStateChangeListener(watcher);
            }
            watcher.targetView = null;
            watcher.scheduleRetry();
            watcher.targetView = sv;
            sv.addOnAttachStateChangeListener(watcher);
            if (watcher.targetView.isAttachedToWindow()) {
                watcher.attachObserver();
            }
            watcher.refresh();
        }
        // With fixedSize already on, the new view's buffer starts at the display size.
        if (fixedSize && displayWidth > 0) {
            sv.getHolder().setFixedSize(displayWidth, displayHeight);
        }
        float ratio;
        if (!MapLaunchHelper.isSdk27Or28()) {
            ratio = 0.0F;
        } else {
            // On legacy systems the launch activity's maxAspectRatio is read once and cached here.
            // -1 means it has not been read yet.
            if (aspectRatio < 0.0F) {
                String basePkg = LauncherUtils.stripUserSuffix(packageName);
                float value;
                try {
                    Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(basePkg);
                    if (launch != null) {
                        component = launch.getComponent();
                    }
                    if (component != null) {
                        ActivityInfo info = ctx.getPackageManager().getActivityInfo(component, 0);
                        value = ActivityInfo.class.getField("maxAspectRatio").getFloat(info);
                        // Values below 1, or NaN, mean unlimited and are stored as 0.
                        if (!(value >= 1.0F)) {
                            value = 0.0F;
                        }
                    } else {
                        value = 0.0F;
                    }
                } catch (Throwable t) {
                    Log.w("YecaiVD", basePkg + " \u8bfb\u4e0d\u5230\u6700\u5927\u5bbd\u9ad8\u6bd4: " + t);
                    value = 0.0F;
                }
                aspectRatio = value;
            }
            ratio = aspectRatio;
        }
        // A positive ratio wraps the view in an AspectFrameLayout, and contentView still points at
        // the inner SurfaceView.
        return ratio > 0.0F ? new AspectFrameLayout(parent, sv, ratio) : sv;
    }

    @Override
    public final void setActive(boolean active) {
        // Ignored when unchanged. A SurfaceView is pinned to the display size when active and
        // follows layout otherwise.
        if (fixedSize == active) return;
        fixedSize = active;
        View cv = contentView;
        if (cv instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) cv).getHolder();
            if (active) {
                if (displayWidth > 0) holder.setFixedSize(displayWidth, displayHeight);
            } else {
                holder.setSizeFromLayout();
            }
        } else if (cv instanceof TextureView && !active
                && surfaceTexture != null && textureSurface != null) {
            int tw = cv.getWidth(), th = contentView.getHeight();
            if (tw > 0 && th > 0) {
                surfaceTexture.setDefaultBufferSize(th, tw);
                applyTextureTransform();
                onSurfaceSize(textureSurface, tw, th);
            }
        }
    }

    public final boolean hasValidSurface() {
        return surface != null && surface.isValid() && surfaceWidth > 0 && surfaceHeight > 0;
    }

    @Override
    public final void start() {
        // Only an idle window starts. The exit streak and the message are cleared before the
        // restart.
        if (windowState != ST_IDLE) return;
        exitCount = 0;
        statusMessage = null;
        restart(ST_LAUNCHING);
    }

    public final void reclaimTask() {
        // Runs only with a reclaim pending, the state lent, and a valid surface and display. The
        // pending flag is cleared before any work, so a failure cannot loop.
        if (!pendingReclaim) return;
        if (windowState != ST_LENT) return;
        if (!hasValidSurface() || displayId < 0) return;
        pendingReclaim = false;

        String pkg = packageName;
        boolean clone = LauncherUtils.hasUserId(pkg);
        Context ctx = context;
        Intent intent = clone ? null : ctx.getPackageManager().getLaunchIntentForPackage(pkg);
        if (!clone && intent == null) {
            setState("\u5e94\u7528\u5df2\u5378\u8f7d\u6216\u6ca1\u6709\u542f\u52a8\u5165\u53e3", ST_ERROR);
            return;
        }
        // On the system version isOreoMr1 reports, the display is rebuilt before reclaiming. If
        // that fails, createDisplay has already set error.
        if (MapLaunchHelper.isOreoMr1()) {
            releaseDisplay();
            createDisplay();
            if (displayId < 0) return;
        }
        ActivityOptions opts = ActivityOptions.makeBasic();
        opts.setLaunchDisplayId(displayId);
        // onEvent ends the reclaiming state when the task appears, or falls back to a cold restart
        // after 3 s.
        setState(null, ST_RECLAIMING);
        stateSince = SystemClock.uptimeMillis();
        if (launchHelper != null && !clone) {
            armReclaim();
            return;
        }
        try {
            if (clone) {
                LauncherUtils.startCloneActivity(ctx, pkg, opts.toBundle());
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                ctx.startActivity(intent, opts.toBundle());
            }
            armReclaim();
        } catch (Throwable t) {
            AppUtils.logWarning("reclaim \u5931\u8d25\uff0c\u9000\u56de\u51b7\u542f: ", t, "YecaiVD");
            exitCount = 0;
            restart(ST_LAUNCHING);
        }
    }

    @Override
    public final void setSnapshot(Bitmap bitmap) {
        lastBitmap = bitmap;
    }

    public final void detach() {
        // A cancelled helper launch during launching or restarting sets pendingRelaunch, so the
        // next surface launches again.
        if (pendingLaunch != null) {
            cancelPendingLaunch();
            if (virtualDisplayRef != null && displayId > 0
                    && (windowState == ST_LAUNCHING || windowState == ST_RESTARTING)) {
                pendingRelaunch = true;
            }
        }
        TapExcludeTracker watcher = attachWatcher;
        if (watcher != null) {
            watcher.handler.removeCallbacks(watcher.retryRunnable);
            watcher.active = false;
            watcher.removeObservers();
            View old = watcher.targetView;
            if (old != null) {
                old.removeOnAttachStateChangeListener(watcher);
            }
            watcher.targetView = null;
            watcher.scheduleRetry();
        }
        // Read before contentView and surface are cleared below, which would make it false.
        boolean hadValidSurface = hasValidSurface();
        View cv = contentView;
        boolean isTexture = cv instanceof TextureView;
        if (cv instanceof SurfaceView) {
            ((SurfaceView) cv).getHolder().removeCallback(this);
        } else if (isTexture) {
            ((TextureView) cv).setSurfaceTextureListener(null);
        }
        if (contentView != null) {
            contentView.setOnTouchListener(null);
            contentView = null;
        }
        if (virtualDisplayRef != null) {
            // 画面离开后改画到 ImageReader，让应用继续绘制
            if (paused && hadSurface || hadValidSurface) {
                setupImageReader();
            } else {
                setDisplaySurface(null);
            }
            if (hadValidSurface && !paused) {
                handler.removeCallbacks(recoverTask);
                handler.postDelayed(recoverTask, 1500L);
            }
        }
        // Only the texture path owns its Surface, so only that one is released here.
        if (isTexture) {
            Surface s = textureSurface;
            if (s != null) {
                try { s.release(); } catch (Throwable ignore) {}
            }
            textureSurface = null;
            surfaceTexture = null;
            lastRotation = -1;
        }
        surface = null;
    }

    public final void reload() {
        exitCount = 0;
        statusMessage = null;
        restart(ST_LAUNCHING);
    }

    /** 检查系统有没有把虚拟屏转走，必要时锁回或切换转向补偿。 */
    public final void checkRotation(long now) {
        // Skipped on legacy systems and without a display.
        if (MapLaunchHelper.isSdk27Or28() || virtualDisplayRef == null || displayId < 0) {
            return;
        }
        String pkg = packageName;
        Context ctx = context;
        if (compensated) {
            // Compensated displays are checked every 3 s. The transform is reapplied when the
            // rotation class changes. Then orientations are compared, for example a 800×480 window
            // against a real 480×800 display is a mismatch.
            if (now >= nextRotationCheck) {
                nextRotationCheck = now + 3000L;
                Display display = ctx.getSystemService(DisplayManager.class).getDisplay(displayId);
                if (display != null) {
                    Point size = new Point();
                    display.getRealSize(size);
                    // Collapses any rotation to 1 or 3, the same classes applyTextureTransform
                    // stores in lastRotation.
                    if ((display.getRotation() != 3 ? 1 : 3) != lastRotation) {
                        applyTextureTransform();
                    }
                    int w = displayWidth;
                    int h = displayHeight;
                    // Square windows never count as a mismatch.
                    if (w != h && (size.x > size.y) != (w > h)) {
                        // Two consecutive mismatches turn compensation off. The build fingerprint
                        // is stored under no_fp, on_fp is removed, and checks stop for this
                        // display.
                        if (++mismatchCount >= 2) {
                            Log.w("YecaiRotFix",
                                    "\u5173\u8f6c\u5411\u8865\u507f\uff1a" + AppUtils.newBuilderWith(pkg,
                                    " \u8865\u507f\u540e\u7cfb\u7edf\u770b\u8fd9\u5757\u5c4f ").append(size.x)
                                    .append("\u00d7").append(size.y).append("\uff0c\u7a97\u53e3 ").append(displayWidth)
                                    .append("\u00d7").append(displayHeight).toString());
                            ctx.getApplicationContext().getSharedPreferences("window_rotfix", 0).edit()
                                    .remove("on_fp").putString("no_fp", Build.FINGERPRINT).apply();
                            DebugLog.log("\u5173\u8f6c\u5411\u8865\u507f");
                            addLog("\u8f6c\u5411\u8865\u507f\u548c\u7a97\u53e3\u65b9\u5411\u5bf9\u4e0d\u4e0a\uff1a\u5173\u6389\u8865\u507f\uff0c\u684c\u9762\u91cd\u5efa\u4e00\u6b21");
                            nextRotationCheck = Long.MAX_VALUE;
                            // The static flag lets only the first window to trip the check post a
                            // desktop rebuild.
                            if (!rebuildRequested) {
                                rebuildRequested = true;
                                handler.post(new DispatchTask(7, this, "\u5173\u6389\u753b\u4e2d\u753b\u8f6c\u5411\u8865\u507f"));
                            }
                        }
                    } else {
                        mismatchCount = 0;
                    }
                }
            }
            return;
        }
        if (now < nextRotationCheck) {
            return;
        }
        Display display = ctx.getSystemService(DisplayManager.class).getDisplay(displayId);
        if (display == null) {
            return;
        }
        int rotation = display.getRotation();
        // A count of 1 resets once the display is back at 0. A count of 2 leads to the final
        // decision below and is never reset.
        if (rotation == 0) {
            int count = rotationLockCount;
            if (count > 0 && count < 2) {
                rotationLockCount = 0;
            }
            return;
        }
        int count = rotationLockCount;
        if (count >= 2) {
            // 锁了两次还是转着：看要不要改用转向补偿
            Point size = new Point();
            display.getRealSize(size);
            int w = displayWidth;
            int h = displayHeight;
            // Compensation is switched on only for a real orientation mismatch, when it is neither
            // blocked nor already enabled on this device. Otherwise the reason is just logged.
            if (w != h && (size.x > size.y) != (w > h) && !SystemReport.isRotationFixBlocked(ctx)
                    && !SystemReport.isRotationFixEnabled(ctx)) {
                Log.w("YecaiRotFix",
                        "\u5f00\u8f6c\u5411\u8865\u507f\uff1a" + AppUtils.newBuilderWith(pkg, " \u5c4f ").append(displayWidth)
                        .append("\u00d7").append(displayHeight).append(" \u88ab\u8f6c\u6210 ").append(size.x)
                        .append("\u00d7").append(size.y).toString());
                ctx.getApplicationContext().getSharedPreferences("window_rotfix", 0).edit()
                        .putString("on_fp", Build.FINGERPRINT).apply();
                DebugLog.log("\u5f00\u8f6c\u5411\u8865\u507f");
                addLog("\u9501\u4e86\u4e24\u6b21\u7cfb\u7edf\u8fd8\u662f\u628a\u8fd9\u5757\u5c4f\u8f6c\u7740\uff1a\u6539\u7528\u8f6c\u5411\u8865\u507f\uff0c\u684c\u9762\u91cd\u5efa\u4e00\u6b21");
                if (!rebuildRequested) {
                    rebuildRequested = true;
                    handler.post(new DispatchTask(7, this, "\u753b\u4e2d\u753b\u8f6c\u5411\u8865\u507f"));
                }
            } else {
                addLog(new StringBuilder("\u9501\u4e86\u4e24\u6b21\u7cfb\u7edf\u8fd8\u662f\u8f6c\u7740\uff08")
                        .append(size.x).append("\u00d7").append(size.y).append("\uff09\uff0c")
                        .append(SystemReport.isRotationFixBlocked(ctx)
                        ? "\u8f6c\u5411\u8865\u507f\u5728\u8fd9\u53f0\u8f66\u673a\u4e0a\u8bd5\u8fc7\u4e0d\u884c"
                        : "\u65b9\u5411\u548c\u7a97\u53e3\u4e00\u81f4\uff0c\u4e0d\u7528\u8865\u507f").toString());
            }
            nextRotationCheck = Long.MAX_VALUE;
            return;
        }
        // Each relock waits 2.5 s before the next check, and a rotation check is posted after 2.6
        // s in case no snapshot event arrives.
        nextRotationCheck = now + 2500L;
        rotationLockCount = count + 1;
        boolean locked = applyOrientationLock();
        String message = new StringBuilder("\u7cfb\u7edf\u628a\u8fd9\u5757\u5c4f\u8f6c\u4e86 ").append(rotation * 90)
                .append("\u00b0\uff0c\u9501\u56de 0\u00b0").append(locked ? "" : "\uff08\u9501\u4e0d\u4e86\uff09")
                .append("\uff08\u7b2c ").append(rotationLockCount).append(" \u6b21\uff09").toString();
        addLog(message);
        Log.w("YecaiVD", pkg + " " + message);
        handler.removeCallbacks(rotationCheckTask);
        handler.postDelayed(rotationCheckTask, 2600L);
    }

    @Override
    public final String getError() {
        return statusMessage;
    }

    /** 高德手机版在窄窗口里自动调低密度，让它用大屏布局。 */
    public final int computeDisplayDpi(int width, int height) {
        // Starts from defaultDensity, at least 80. With the helper present, a density equal to the
        // system's is lowered by 1, so the two always differ.
        int dpi = Math.max(80, defaultDensity);
        if (launchHelper != null && dpi == Resources.getSystem().getDisplayMetrics().densityDpi) {
            dpi--;
        } else {
            boolean auto;
            if (!MapLaunchHelper.isSdk27Or28()) {
                String pkg = packageName;
                // Auto scaling applies only to this one package on non-legacy systems, and only
                // when the rule engine holds no per-app density for it. If the lookup throws, auto
                // stays on.
                if ("com.autonavi.minimap".equals(LauncherUtils.stripUserSuffix(pkg))) {
                    auto = true;
                    try {
                        auto = !YecaiApp.instance.ruleEngine.getRecipe().appDpi.containsKey(pkg);
                    } catch (Throwable ignored) {}
                } else {
                    auto = false;
                }
            } else {
                auto = false;
            }
            if (auto) {
                long scaled;
                int adjusted;
                // Lowers density so the short side spans 600 dp, never below 85 percent of the
                // starting density. Trace: height 560 at 160 dpi gives 89600/600 = 149, which is
                // at least 136, so 149. Height 480 at 240 dpi gives 128, below 204, so 240 stays.
                // Portrait windows are never changed.
                if (width <= height || dpi <= 0 || height <= 0 || (scaled = height * 160L) >= dpi * 600L
                        || (adjusted = (int) (scaled / 600L)) < dpi * 0.85F) {
                    adjusted = dpi;
                }
                // Logs once per new adjusted value.
                if (adjusted != dpi && adjusted != lastAutoDensity) {
                    lastAutoDensity = adjusted;
                    addLog("\u9ad8\u5fb7\u624b\u673a\u7248\uff1a\u7a97\u53e3\u6700\u5c0f\u5bbd\u5ea6\u4e0d\u5230 600dp\uff0c\u663e\u793a\u5927\u5c0f\u81ea\u52a8 "
                            + dpi + " \u2192 " + adjusted + "\uff0c\u8ba9\u5b83\u7528\u5927\u5c4f\u5e03\u5c40\u94fa\u6ee1");
                }
                dpi = adjusted;
            }
        }
        return dpi;
    }

    public final void resetPollTimer() {
        handler.removeCallbacks(pollTask);
        pollTick = 0;
        // The poll always restarts from the first delay, 1 s.
        handler.postDelayed(pollTask, retryDelays[0]);
    }

    @Override
    public final void onEvent(TaskStackSnapshot snapshot, long now, boolean active) {
        // Ignored without a display, while a relaunch waits for a surface, or when idle.
        int id = displayId;
        if (id < 0 || pendingRelaunch) {
            return;
        }
        int state = windowState;
        if (state == ST_IDLE) {
            return;
        }
        String pkg = packageName;
        // Without snapshots it can only time out. Active launching or restarting becomes running
        // after 6 s, and reclaiming after 3 s.
        if (!snapshot.supported) {
            if (active && (state == ST_LAUNCHING || state == ST_RESTARTING) && now - stateSince > 6000L) {
                Log.w("YecaiVD",
                        "\u4efb\u52a1\u5feb\u7167\u4e0d\u53ef\u7528\uff0c\u8d77\u8fc7 6000ms \u6309\u8fd0\u884c\u4e2d\u7b97: "
                        + pkg);
                setState(null, ST_RUNNING);
            }
            if (active && windowState == ST_RECLAIMING && now - stateSince > 3000L) {
                Log.w("YecaiVD",
                        "\u4efb\u52a1\u5feb\u7167\u4e0d\u53ef\u7528\uff0c\u642c\u56de\u8fc7 3000ms \u6309\u8fd0\u884c\u4e2d\u7b97: "
                        + pkg);
                setState(null, ST_RUNNING);
            }
            return;
        }
        // A lent window belongs to the main screen, so snapshots are ignored until reclaim starts.
        if (state == ST_LENT) {
            return;
        }
        boolean contains = snapshot.displayIds.contains(id);
        int current = windowState;
        if (current == ST_RECLAIMING) {
            if (contains) {
                sawTask = true;
                waitSince = -1L;
                setState(null, ST_RUNNING);
            } else if (now - stateSince > 3000L) {
                Log.w("YecaiVD", "\u642c\u56de\u8d85\u65f6\uff0c\u9000\u56de\u51b7\u542f: " + pkg);
                exitCount = 0;
                statusMessage = null;
                restart(ST_LAUNCHING);
            }
            return;
        }
        // An inactive window only tears down when a task that was seen is gone from the display.
        if (!active) {
            if (sawTask && !contains) {
                releaseDisplay();
                setState(null, ST_IDLE);
            }
            return;
        }
        HashMap mainScreen = snapshot.displayZeroTasks;
        // Pull-back comes before the other checks. A successful one ends this event.
        if (shouldPullBack(current, contains, mainScreen.containsKey(pkg), sawTask, now < graceDeadline,
                pullBackLevel())) {
            waitSince = -1L;
            if (pullBack(windowState == ST_RUNNING ? "\u521a\u6253\u5f00\u53c8\u88ab\u7cfb\u7edf\u632a\u5230\u4e86\u4e3b\u5c4f"
                    : "\u88ab\u7cfb\u7edf\u632a\u5230\u4e86\u4e3b\u5c4f")) {
                return;
            }
        }
        // State is read again after the pull-back attempt. Only running, restarting and launching
        // continue.
        int latest = windowState;
        if (latest != ST_LAUNCHING) {
            if (latest == ST_RUNNING) {
                if (contains) {
                    sawTask = true;
                    waitSince = -1L;
                    // After 10 s of uninterrupted running the exit streak is forgotten.
                    if (exitCount > 0 && now - stateSince > 10000L) {
                        exitCount = 0;
                    }
                    if (MapLaunchHelper.isSdk27Or28()) {
                        fixOversizedStack(snapshot, now, pkg);
                    }
                    checkRotation(now);
                    return;
                }
                // Absence is timed only after the task was seen, and only when it is not on the
                // main screen or moving it back failed. The first miss records waitSince, and 1.5
                // s later handleRepeatedExit runs.
                if (sawTask && (!mainScreen.containsKey(pkg) || !maybeRecoverFromHome(now))) {
                    long since = waitSince;
                    if (since < 0L) {
                        waitSince = now;
                        return;
                    }
                    if (now - since >= 1500L) {
                        handleRepeatedExit();
                        return;
                    }
                }
                return;
            }
            if (latest != ST_RESTARTING) {
                return;
            }
        }
        if (contains) {
            boolean restored = latest == ST_RESTARTING;
            sawTask = true;
            setState(null, ST_RUNNING);
            if (restored) {
                engineHolder.showMessage("\u7a97\u53e3\u5df2\u81ea\u52a8\u6062\u590d");
            }
        } else if ((now - stateSince <= 6000L || latest != ST_LAUNCHING || mainScreen.containsKey(pkg)
                || pullBackCount != 0
                || !pullBack("\u6253\u5f00\u540e\u7a97\u53e3\u91cc\u548c\u4e3b\u5c4f\u4e0a\u90fd\u770b\u4e0d\u5230\u5b83"))
                && now - stateSince > 6000L) {
            String where = mainScreen.containsKey(pkg) ? "\u8dd1\u5230\u4e86\u4e3b\u5c4f"
                    : "\u6ca1\u5728\u7a97\u53e3\u91cc\u51fa\u73b0";
            long launched = launchTime;
            // Reads the system log for this launch off the main thread, with the outcome and
            // current time passed to the callback.
            if (pkg != null && launched > 0L) {
                String time = new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date());
                AppExecutors.runOnDownloadThread(new LogcatReader(pkg, launched),
                        new MultiTask((Object) this, (Object) where, (Object) time, 18), new MultiCallback(15));
            }
            // An app found on the main screen moves to error with one of three texts: one when
            // force-resizing is off, one with the pull-back count when the level hit 6, and one
            // otherwise.
            if (mainScreen.containsKey(pkg)) {
                String message;
                if (!LauncherUtils.isForceResizable(context)) {
                    message = "\u8fd9\u4e2a\u5e94\u7528\u62d2\u7edd\u5728\u7a97\u53e3\u4e2d\u8fd0\u884c\uff0c\u8dd1\u5230\u4e86\u4e3b\u5c4f\u3002\u6253\u5f00\u517c\u5bb9\u6a21\u5f0f\uff08\u5bf9\u6240\u6709\u5e94\u7528\u751f\u6548\uff09\u540e\u5927\u591a\u80fd\u653e\u8fdb\u7a97\u53e3\u3002";
                } else if (pullBackLevel() >= 6) {
                    StringBuilder builder = new StringBuilder("\u8fd9\u4e2a\u5e94\u7528\u62d2\u7edd\u5728\u7a97\u53e3\u4e2d\u8fd0\u884c\uff0c\u8dd1\u5230\u4e86\u4e3b\u5c4f\u3002\u642c\u56de\u7a97\u53e3 ");
                    message = AppUtils.appendIntAndText(pullBackCount,
                            " \u6b21\u90fd\u88ab\u7cfb\u7edf\u632a\u56de\u4e3b\u5c4f\uff0c\u8fd9\u53f0\u8f66\u673a\u4e0a\u5b83\u53ea\u80fd\u5168\u5c4f\u6253\u5f00\u3002",
                            builder);
                } else {
                    message = "\u8fd9\u4e2a\u5e94\u7528\u62d2\u7edd\u5728\u7a97\u53e3\u4e2d\u8fd0\u884c\uff0c\u8dd1\u5230\u4e86\u4e3b\u5c4f\u3002\u517c\u5bb9\u6a21\u5f0f\u5df2\u7ecf\u5f00\u7740\u4e5f\u4e0d\u884c\uff0c\u8fd9\u4e2a\u5e94\u7528\u53ea\u80fd\u5168\u5c4f\u6253\u5f00\u3002";
                }
                setState(message, ST_ERROR);
            } else if (windowState == ST_RESTARTING) {
                handleRepeatedExit();
            } else {
                // A launching app seen nowhere after 6 s, when the pull-back was refused or
                // already used, is still treated as running.
                setState(null, ST_RUNNING);
            }
        }
    }

    /** 旧系统：虚拟屏上的栈比屏大时改回铺满，最多 3 次，间隔 10s。 */
    private void fixOversizedStack(TaskStackSnapshot snapshot, long now, String pkg) {
        // Skips when the display has no size, after 3 fixes, or before the 10 s spacing ends.
        int w = displayWidth;
        if (w <= 0) {
            return;
        }
        int h = displayHeight;
        if (h <= 0 || stackFixCount >= 3 || now < nextStackFixTime) {
            return;
        }
        int id = displayId;
        ArrayList stacks = snapshot.stackInfos;
        int[] oversized = null;
        if (stacks != null && id >= 0 && w > 0 && h > 0) {
            for (StackRecord stack : (ArrayList<StackRecord>) stacks) {
                if (stack.displayId == id && stack.primaryIndex >= 0) {
                    int sw = stack.secondaryIndex;
                    // Trace: a display of 800×480 and a stack with secondary 1024 and tertiary 600
                    // differs by more than 2 px and does not fit, so it is resized. Stacks that
                    // fit within the display plus 2 px are skipped.
                    if (sw > 0 && stack.tertiaryIndex > 0
                            && (Math.abs(sw - h) > 2 || Math.abs(stack.tertiaryIndex - w) > 2)) {
                        if (stack.secondaryIndex <= w + 2 && stack.tertiaryIndex <= h + 2) {
                            continue;
                        }
                        oversized = new int[]{stack.primaryIndex, stack.secondaryIndex, stack.tertiaryIndex};
                        break;
                    }
                }
            }
        }
        // With no oversized stack, a partial count of 1 or 2 resets. Once 3 is reached, fixing
        // stops for good.
        if (oversized == null) {
            int count = stackFixCount;
            if (count > 0 && count < 3) {
                stackFixCount = 0;
            }
            return;
        }
        nextStackFixTime = now + 10000L;
        stackFixCount++;
        int stackId = oversized[0];
        boolean resized;
        if (MapLaunchHelper.isSdk27Or28() && stackId >= 0) {
            try {
                // resizeStack is called with null bounds through the activity manager. A throw is
                // logged and counted as not resized.
                MathUtil.invokeActivityManager("resizeStack",
                        new Class[]{int.class, Rect.class, boolean.class, boolean.class, boolean.class, int.class},
                        new Object[]{stackId, null, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, -1});
                resized = true;
            } catch (Throwable t) {
                Log.w("YecaiTask", "resizeStack(" + stackId + ", null): " + t);
                resized = false;
            }
        } else {
            resized = false;
        }
        String message = new StringBuilder("\u7cfb\u7edf\u7ed9\u8fd9\u5757\u5c4f\u7684\u6808\u662f ")
                .append(oversized[1]).append("\u00d7").append(oversized[2])
                .append("\uff0c\u6bd4\u5c4f\uff08").append(displayWidth).append("\u00d7")
                .append(displayHeight)
                .append("\uff09\u5927\uff0c\u6539\u56de\u94fa\u6ee1")
                .append(resized ? "" : "\u6ca1\u6539\u6210")
                .append(stackFixCount >= 3
                ? "\uff08\u7b2c 3 \u6b21\uff0c\u4e4b\u540e\u4e0d\u518d\u6539\uff09"
                : "").toString();
        addLog(message);
        Log.w("YecaiVD", pkg + " " + message);
    }

    @Override
    public final int getDisplayId() {
        return displayId;
    }

    @Override
    public final void setScale(float scale) {
        // Touch slop scales with the card, never below 1 px. For example, base 8 at scale 0.3
        // rounds 2.4 to 2.
        touchForwarder.touchSlop = Math.max(1, Math.round(touchForwarder.baseSlop * scale));
    }

    @Override
    public final void release() {
        // Stops the poll, black-screen and rotation runnables and any waiting relaunch or reclaim
        // before tearing down, then returns to idle.
        handler.removeCallbacks(pollTask);
        handler.removeCallbacks(overlayTask);
        handler.removeCallbacks(rotationCheckTask);
        pendingRelaunch = false;
        pendingReclaim = false;
        paused = false;
        releaseDisplay();
        detach();
        closeImageReader();
        setState(null, ST_IDLE);
    }

    /** 把窗口里的应用借给主屏。 */
    @Override
    public final boolean expand() {
        // Only from running or launching, with a display. The state becomes lent before the legacy
        // move, so onEvent ignores the main-screen task.
        if (windowState != ST_RUNNING && windowState != ST_LAUNCHING) {
            return false;
        }
        if (displayId < 0) {
            return false;
        }
        cancelPendingLaunch();
        cancelWatchers();
        if (launchHelper != null) {
            launchHelper.restoreTask(displayId);
        }
        waitSince = -1L;
        setState(null, ST_LENT);
        if (MapLaunchHelper.isSdk27Or28() && displayId >= 0) {
            try {
                // On one legacy version the app's task on this display moves to the main display.
                // Otherwise the host activity's task gets focus. Failures are logged, and true is
                // still returned.
                if (MapLaunchHelper.isOreoMr1()) {
                    TaskStackSnapshot snapshot = TaskStackSnapshot.snapshot(context);
                    int taskId;
                    if (snapshot.supported) {
                        taskId = snapshot.findTaskId(packageName, displayId);
                    } else {
                        taskId = -1;
                    }
                    if (taskId >= 0) {
                        MathUtil.moveTaskToMainDisplay(taskId);
                    }
                } else {
                    Activity activity = findHostActivity();
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        SystemReport.setFocusedTask(activity.getTaskId());
                    }
                }
            } catch (Throwable t) {
                AppUtils.logWarning("lendLegacy: ", t, "YecaiVD");
            }
        }
        return true;
    }

    @Override
    public final void prepare() {
        // Throttled to once per 400 ms for running or launching windows. A snapshot slower than 30
        // ms is logged.
        if (displayId < 0) {
            return;
        }
        if (windowState != ST_RUNNING && windowState != ST_LAUNCHING) {
            return;
        }
        long start = SystemClock.uptimeMillis();
        if (start - lastRefocusTime < 400L) {
            return;
        }
        lastRefocusTime = start;
        Context ctx = context;
        TaskStackSnapshot snapshot = TaskStackSnapshot.snapshot(ctx);
        long cost = SystemClock.uptimeMillis() - start;
        String pkg = packageName;
        if (cost > 30L) {
            Log.w("YecaiVD", pkg + " refocus \u67e5\u4efb\u52a1\u8868 " + cost + "ms");
        }
        int ownTask = -1;
        boolean available = snapshot.supported;
        int topTask;
        if (available) {
            topTask = snapshot.getTaskOfDisplay(displayId);
        } else {
            topTask = -1;
        }
        if (available) {
            ownTask = snapshot.findTaskId(pkg, displayId);
        }
        // Focus goes to the display's top task. If that fails and the top task belongs to another
        // package, it stops. With no top task, or when its own task fails, the app is started on
        // the display.
        if (topTask >= 0 && SystemReport.setFocusedTask(topTask)) {
            return;
        }
        if (topTask >= 0 && topTask != ownTask) {
            return;
        }
        if (LauncherUtils.hasUserId(pkg)) {
            LauncherUtils.launchOnDisplay(displayId, ctx, pkg);
            return;
        }
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) {
            return;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        ActivityOptions opts = ActivityOptions.makeBasic();
        opts.setLaunchDisplayId(displayId);
        try {
            ctx.startActivity(launch, opts.toBundle());
        } catch (Throwable t) {
            AppUtils.logWarning("refocus: ", t, "YecaiVD");
        }
    }

    @Override
    public final Bitmap getSnapshot() {
        return lastBitmap;
    }

    public final void keepAlive() {
        // The poll restarts only for a running window whose task was seen.
        if (displayId >= 0 && windowState == ST_RUNNING && sawTask) {
            resetPollTimer();
        }
    }

    @Override
    public final void setPriority(int density) {
        // A non-positive density means the engine default. An unchanged density still resizes when
        // the computed density no longer matches the one in use.
        if (density <= 0) density = CardEngine.scaledDensityDpi(context);
        if (density == defaultDensity) {
            if (virtualDisplayRef == null) {
                return;
            }
            int dw = displayWidth;
            if (dw <= 0 || computeDisplayDpi(dw, displayHeight) == densityDpi) {
                return;
            }
        }
        defaultDensity = density;
        if (virtualDisplayRef != null && displayWidth > 0) {
            int dpi = computeDisplayDpi(displayWidth, displayHeight);
            densityDpi = dpi;
            int dw = displayWidth, dh = displayHeight;
            // Resizes in place with the new density, swapping the dimensions for a compensated
            // display.
            if (compensated) {
                ((VirtualDisplay) virtualDisplayRef.state).resize(dh, dw, dpi);
            } else {
                ((VirtualDisplay) virtualDisplayRef.state).resize(dw, dh, dpi);
            }
        }
    }

    @Override
    public final int getState() {
        return windowState;
    }

    /** 最多等 1.5s 画面出来再执行 runnable。 */
    @Override
    public final void runWhenDrawn(Runnable runnable) {
        // Waits 60 ms for the first check, with a 16×10 bitmap and a 1.5 s deadline. The one-slot
        // array is filled after construction so the TaskRunner can reach its own instance.
        long deadline = SystemClock.uptimeMillis() + 1500L;
        Bitmap bitmap = Bitmap.createBitmap(16, 10, Bitmap.Config.ARGB_8888);
        Runnable[] self = new Runnable[1];
        TaskRunner task = new TaskRunner(this, deadline, runnable, self, bitmap);
        self[0] = task;
        handler.postDelayed(task, 60L);
    }

    @Override
    public final void requestSnapshot(SnapshotCallback callback) {
        View cv = contentView;
        // Captures at half the surface size, only while running with a valid surface. Every other
        // case returns the last bitmap.
        if (cv != null && hasValidSurface() && windowState == ST_RUNNING) {
            int w = Math.max(1, surfaceWidth / 2), h = Math.max(1, surfaceHeight / 2);
            if (cv instanceof TextureView) {
                try {
                    Bitmap bitmap = ((TextureView) cv).getBitmap(w, h);
                    if (bitmap != null) {
                        lastBitmap = bitmap;
                    }
                } catch (Throwable ignore) {}
                callback.onBitmap(lastBitmap);
                return;
            }
            final Bitmap src = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            try {
                // PixelCopy delivers its result on the main handler. If the request throws, the
                // last bitmap is returned at once.
                PixelCopy.request((SurfaceView) cv, src, new BitmapCaptureListener(this, src, callback), handler);
            } catch (Throwable ignore) {
                callback.onBitmap(lastBitmap);
            }
            return;
        }
        callback.onBitmap(lastBitmap);
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        onSurfaceSize(holder.getSurface(), width, height);
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // Records the surface and informs the watcher. Display work waits for surfaceChanged,
        // which brings the size.
        Surface s = holder.getSurface();
        surface = s;
        if (attachWatcher != null) {
            attachWatcher.setActive(s != null && s.isValid());
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        onSurfaceGone();
    }

    @Override
    public final void onIdle() {
        // Only a lent window reclaims. The flag is set first because reclaimTask requires it.
        if (windowState != ST_LENT) return;
        pendingReclaim = true;
        reclaimTask();
    }

    /** 旧系统先让虚拟屏顶部任务拿到焦点再发返回键；新系统直接注入返回键。 */
    public final void sendBack() {
        // On legacy systems any earlier focus check is cancelled, and the window must have a
        // display and be running or launching. The display's top task gets focus, and a
        // FocusCheckTask follows after 120 ms. If focusing fails, the user gets a hint instead.
        if (MapLaunchHelper.isSdk27Or28()) {
            if (pendingFocus != null) {
                handler.removeCallbacks(pendingFocus);
            }
            pendingFocus = null;
            int id = displayId;
            if (id < 0) {
                return;
            }
            LyricCache display = virtualDisplayRef;
            if (display == null) {
                return;
            }
            if (windowState != ST_RUNNING && windowState != ST_LAUNCHING) {
                return;
            }
            Context ctx = context;
            boolean legacy = MapLaunchHelper.isSdk27Or28();
            int focused = -1;
            if (legacy && id > 0) {
                try {
                    TaskStackSnapshot snapshot = TaskStackSnapshot.snapshot(ctx);
                    if (snapshot.supported) {
                        int top = snapshot.getTaskOfDisplay(id);
                        if (top >= 0 && SystemReport.setFocusedTask(top)) {
                            focused = top;
                        }
                    }
                } catch (Throwable t) {
                    AppUtils.logWarning("\u65e7\u7cfb\u7edf focusDisplayTop: ", t, "YecaiTask");
                }
            }
            if (focused < 0) {
                engineHolder.showMessage("\u7a97\u53e3\u8fd8\u6ca1\u62ff\u5230\u7126\u70b9\uff0c\u5148\u70b9\u4e00\u4e0b\u7a97\u53e3\u518d\u6309\u8fd4\u56de");
            } else {
                handler.postDelayed(pendingFocus = new FocusCheckTask(this, display, id, focused), 120L);
            }
            return;
        }
        int id = displayId;
        if (id >= 0) {
            long now = SystemClock.uptimeMillis();
            // On newer systems a back key down is injected into the display, then the same event
            // with its action changed to up.
            KeyEvent event = new KeyEvent(now, now, 0, 4, 0, 0, -1, 0, 72, 257);
            ResizeCompat.injectKey(event, id);
            ResizeCompat.injectKey(KeyEvent.changeAction(event, 1), id);
        }
    }

    @Override
    public final String getTitle() {
        return packageName;
    }

    @Override
    public final String getPackageName() {
        return packageName;
    }

    /** 断开 surface 150ms 再接回，逼虚拟屏重画一帧。 */
    @Override
    public final boolean refreshSurface() {
        // Refused without a display or valid surface, or while fixed-size or frozen. The saved
        // surface is restored by the DispatchTask after 150 ms.
        if (virtualDisplayRef == null || !hasValidSurface() || fixedSize || paused) {
            return false;
        }
        final Surface restore = surface;
        setDisplaySurface(null);
        handler.postDelayed(new DispatchTask(6, this, restore), 150L);
        return true;
    }

    @Override
    public final void setFrozen(boolean value) {
        if (paused == value) return;
        paused = value;
        handler.removeCallbacks(recoverTask);
        // Freezing records whether a surface exists. Unfreezing with a reader active drops it now
        // if the surface is valid, otherwise the recover task runs after 1.5 s.
        if (value) {
            hadSurface = hasValidSurface();
        } else if (imageReader != null) {
            if (hasValidSurface()) {
                closeImageReader();
            } else {
                handler.postDelayed(recoverTask, 1500L);
            }
        }
    }

    /** 转向补偿时把 TextureView 内容旋转 ±90° 并拉伸回原比例。 */
    public final void applyTextureTransform() {
        View cv = contentView;
        if (!(cv instanceof TextureView)) {
            return;
        }
        TextureView view = (TextureView) cv;
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Rotates -90° by default and +90° when the display reports rotation 3. It also falls back
        // to -90° if the lookup throws.
        int rotation = 1;
        if (displayId >= 0) {
            try {
                Display display = context.getSystemService(DisplayManager.class).getDisplay(displayId);
                int current = display != null ? display.getRotation() : 0;
                if (current == 3) {
                    rotation = 3;
                }
            } catch (Throwable ignored) {}
        }
        float[] values;
        if (width > 0 && height > 0) {
            float fh = height;
            float fw = width;
            // Trace: a 400×300 view scales x by 0.75 and y by 1.333 around its centre, then
            // rotates, so the swapped buffer fills the view.
            values = new float[]{fh / fw, fw / fh, rotation == 3 ? 90.0F : -90.0F};
        } else {
            values = new float[]{1.0F, 1.0F, 0.0F};
        }
        Matrix matrix = new Matrix();
        float cx = width / 2.0F;
        float cy = height / 2.0F;
        matrix.setScale(values[0], values[1], cx, cy);
        matrix.postRotate(values[2], cx, cy);
        view.setTransform(matrix);
        lastRotation = rotation;
    }

    public final void setupImageReader() {
        LyricCache display = virtualDisplayRef;
        if (display != null) {
            int w = displayWidth;
            if (w > 0) {
                int h = displayHeight;
                if (h > 0) {
                    try {
                        boolean rotated = compensated;
                        // The reader's size follows how the display was built, so a compensated
                        // 800×480 window reads 480×800 frames.
                        int readerWidth = rotated ? h : w;
                        int readerHeight = rotated ? w : h;
                        ImageReader reader = imageReader;
                        // An existing reader is reused when the size matches. Otherwise it is
                        // closed and replaced with a new two-image reader whose images are closed
                        // as they arrive.
                        if (reader == null || reader.getWidth() != readerWidth || imageReader.getHeight() != readerHeight) {
                            closeImageReader();
                            (imageReader = ImageReader.newInstance(readerWidth, readerHeight, 1, 2))
                                    .setOnImageAvailableListener(new ImageCloser(1), handler);
                        }
                        setDisplaySurface(imageReader.getSurface());
                    } catch (Throwable t) {
                        closeImageReader();
                        setDisplaySurface(null);
                    }
                    return;
                }
            }
        }
        // Reached only with no usable size, in which case a display is detached rather than left
        // on a stale surface.
        if (display != null) {
            setDisplaySurface(null);
        }
    }
}
