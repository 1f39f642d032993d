/*
 * Runs one of three deferred steps chosen by stage, and each step reads the seven untyped fields
 * as different types. Stage 0 ends the attempt on the current text-to-speech engine, at most once
 * per shared flag, by shutting that engine down and asking the speaker to start the engine at the
 * next index. Stage 1 records, keyed by engine name, whether the engine reported Simplified
 * Chinese as available, then runs a follow-up runner. Any other stage moves the task of a window's
 * activity from a virtual display back to the main display. When that stage runs on the main
 * thread, it first pins the main display's orientation with an overlay.
 */
package app.voice;

import app.launcher.LyricCache;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Locale;

import app.settings.DelayedAction;
import app.dalrovo.OrientationHelper;
import app.engine.VirtualDisplayWindow;
import app.engine.TaskStackSnapshot;
import app.engine.MinimapLaunchTask;
import app.engine.PreDrawHook;

public final class StepRunner implements Runnable {
    /**
     * Stage-dependent: a DelayedAction in stage 0, another StepRunner in stage 1, or the Intent to
     * relaunch in other stages.
     */
    public final Object callback;
    /**
     * A list of engine package names in stage 0, one engine name in stage 1, or the window's
     * content view in other stages.
     */
    public final Object items;
    /**
     * A one-element TextToSpeech holder in stages 0 and 1; an Activity in other stages.
     */
    public final Object engines;
    /**
     * In stages 0 and 1, a one-element boolean array shared with other runners so that only the
     * first one to run acts; otherwise a LyricCache whose state is the VirtualDisplay.
     */
    public final Object doneFlags;
    public final Object owner;
    /**
     * The engine position in stage 0, the value compared with zero in stage 1, and the expected
     * display id in other stages.
     */
    public final int index;
    public final int stage;

    public StepRunner(Object owner, Object doneFlags, int index, Object engines, Object items,
                      Object callback, int stage) {
        this.stage = stage;
        this.owner = owner;
        this.doneFlags = doneFlags;
        this.index = index;
        this.engines = engines;
        this.items = items;
        this.callback = callback;
    }

    /**
     * Builds a stage 0 runner; the done array must be the same instance that the other runners for
     * this engine check, so that only one of them advances.
     */
    public StepRunner(TtsSpeaker bridge, boolean[] done, TextToSpeech[] ref,
               ArrayList<String> queue, int idx, DelayedAction onDone) {
        this.stage = 0;
        this.owner = bridge;
        this.doneFlags = done;
        this.engines = ref;
        this.items = queue;
        this.index = idx;
        this.callback = onDone;
    }

    @Override
    public final void run() {
        int idx = this.index;
        Object callback = this.callback;
        Object queue = this.items;
        Object ref = this.engines;
        Object done = this.doneFlags;
        Object owner = this.owner;

        switch (this.stage) {
            case 0: {
                TtsSpeaker bridge = (TtsSpeaker) owner;
                final TextToSpeech[] engineRef = (TextToSpeech[]) ref;
                final ArrayList<String> enginePackages = (ArrayList<String>) queue;
                final DelayedAction onAllDone = (DelayedAction) callback;
                // The first runner to get here sets the shared flag, so a second trigger for the
                // same engine does nothing.
                if (!((boolean[]) done)[0]) {
                    ((boolean[]) done)[0] = true;
                    try {
                        if (engineRef[0] != null) {
                            // Shuts down the abandoned engine before trying the next one; errors
                            // are swallowed so that moving on still happens.
                            engineRef[0].shutdown();
                        }
                    } catch (Throwable ignored) {
                    }
                    // Continues with index idx + 1: a runner for engine 2 starts engine 3 of the
                    // same list.
                    bridge.initEngineAt(enginePackages, idx + 1, onAllDone);
                }
                return;
            }
            case 1: {
                TtsSpeaker bridge = (TtsSpeaker) owner;
                TextToSpeech[] engineRef = (TextToSpeech[]) ref;
                String engineName = (String) queue;
                StepRunner onComplete = (StepRunner) callback;
                // Another runner has already ended this engine's attempt, so the result is dropped
                // and the follow-up is not run.
                if (((boolean[]) done)[0]) {
                    return;
                }
                boolean zhOk = false;
                // Language support is checked only when the index is zero; otherwise the engine is
                // recorded as false.
                if (idx == 0) {
                    try {
                        TextToSpeech tts = engineRef[0];
                        // isLanguageAvailable returns negative codes for missing or unsupported
                        // languages, so any value of zero or more counts as usable.
                        if (tts != null && tts.isLanguageAvailable(Locale.SIMPLIFIED_CHINESE) >= 0) {
                            zhOk = true;
                        }
                    } catch (Throwable ignored) {
                    }
                }
                bridge.engineFailures.put(engineName, zhOk);
                // Runs the follow-up only after the map is updated, so it sees this engine's
                // entry.
                onComplete.run();
                return;
            }
            default: {
                VirtualDisplayWindow win = (VirtualDisplayWindow) owner;
                // Cleared first, so this launch counts as consumed even when a check below stops
                // it.
                win.pendingLaunch = null;
                LyricCache executor = (LyricCache) done;
                // Stops when the window has since been bound to another display reference or id,
                // or when the id is not positive.
                if (executor == null || win.virtualDisplayRef != executor || win.displayId != idx
                        || idx <= 0) {
                    return;
                }
                VirtualDisplay vd = (VirtualDisplay) executor.state;
                if (vd.getDisplay() == null || !vd.getDisplay().isValid()) {
                    return;
                }
                // Proceeds only in window states 1 and 3.
                if (win.windowState != 1 && win.windowState != 3) {
                    return;
                }
                Activity activity = (Activity) ref;
                if (activity == null || activity.isFinishing() || activity.isDestroyed()
                        || win.contentView != (View) queue
                        || !((View) queue).isAttachedToWindow()) {
                    // The activity or its view is gone or has been replaced, so a relaunch is
                    // flagged instead of moving a stale task.
                    win.pendingRelaunch = true;
                    return;
                }
                int taskId = activity.getTaskId();
                Context context = win.launchHelper.context;
                TaskStackSnapshot stack = TaskStackSnapshot.snapshot(context);
                // Moves the task only when three things hold: the snapshot is supported, the
                // activity's task is the one reported for display 0, and that task is listed on
                // the main display for this package.
                if (stack.supported && taskId >= 0 && stack.getTaskOfDisplay(0) == taskId
                        && stack.getTaskIdsOnMainDisplay(context.getPackageName()).contains(taskId)) {
                    ActivityOptions options = ActivityOptions.makeBasic();
                    options.setLaunchDisplayId(0);
                    Intent intent = (Intent) callback;
                    // setFlags replaces any flags already on the intent with NEW_TASK alone.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The cancel count is read before cancelWatchers runs, and the dispatch task
                    // carries that earlier value.
                    int snapshot = win.cancelCount;
                    MinimapLaunchTask dispatch = new MinimapLaunchTask(
                            win, snapshot, executor, idx, (View) queue, intent, options);
                    win.cancelWatchers();
                    Context appContext = win.context;
                    OrientationHelper helper = null;
                    // The overlay is added only on the main thread and only with a context
                    // available; otherwise the dispatch runs straight away.
                    if (appContext != null && Looper.myLooper() == Looper.getMainLooper()) {
                        OrientationHelper mainOrientationLock = new OrientationHelper(2);
                        try {
                            Context target = appContext.getApplicationContext() != null
                                    ? appContext.getApplicationContext() : appContext;
                            WindowManager wm = target.getSystemService(WindowManager.class);
                            if (wm != null) {
                                // Invisible 1x1 overlay that locks the main display's orientation while the task moves.
                                View anchor = new View(target);
                                anchor.setBackgroundColor(0);
                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(1, 1,
                                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                        PixelFormat.TRANSLUCENT);
                                lp.gravity = Gravity.LEFT | Gravity.TOP;
                                // Asks the window manager to keep the current orientation while
                                // this overlay is shown; the helper's callback is then posted on
                                // its handler to run after 12 seconds.
                                lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
                                lp.setTitle("AppMainOrientation");
                                mainOrientationLock.windowManager = wm;
                                mainOrientationLock.overlayView = anchor;
                                wm.addView(anchor, lp);
                                ((Handler) mainOrientationLock.host).postDelayed((Runnable) mainOrientationLock.callback,
                                        12000L);
                            } else {
                                mainOrientationLock = null;
                            }
                        } catch (Throwable t) {
                            // Removes whatever was added before the failure, then falls back to
                            // dispatching without a lock.
                            mainOrientationLock.removeOverlay();
                            Log.w("AppMainOrientation", "主屏方向钉不住: " + t);
                            mainOrientationLock = null;
                        }
                        helper = mainOrientationLock;
                    }
                    if (helper == null) {
                        dispatch.run();
                    } else {
                        // The dispatch is handed both to a pre-draw hook on the overlay and to a
                        // fallback posted after 600 ms; both use the same DispatchTask, which
                        // holds the shared dispatched flag.
                        boolean[] dispatched = new boolean[1];
                        DispatchTask fallback = new DispatchTask(2, dispatched, dispatch);
                        View anchorView = (View) helper.overlayView;
                        anchorView.getViewTreeObserver().addOnPreDrawListener(new PreDrawHook(anchorView, helper, fallback));
                        ((Handler) helper.host).postDelayed(fallback, 600L);
                    }
                    // Stores the helper, or null when no overlay was added.
                    win.taskWatcher = helper;
                    return;
                }
                return;
            }
        }
    }
}
