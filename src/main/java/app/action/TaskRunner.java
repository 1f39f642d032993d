/*
 * Packs several deferred jobs into one Runnable, chosen by kind in each constructor: running a
 * scheduled rule's action after rechecking its trigger and conditions, polling until speech stops,
 * polling a virtual display window until its content shows a usable frame, and two WeatherRepo
 * jobs. The four generic Object fields hold different things per kind, so each constructor and its
 * run branch must agree on the mapping. The polling kinds repeat by posting the Runnable stored in
 * the first slot of a one-element array they are given, and stop at a deadline measured on their
 * own clock.
 */
package app.action;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import app.desktop.NamedValue;
import app.desktop.Rule;
import app.engine.CaptureFallbackListener;
import app.engine.VirtualDisplayWindow;
import app.ui.WallpaperRenderer;
import app.voice.AudioDuckController;
import cn.elrerex.launcher.YecaiApp;
import launcher.ui.Action;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public final class TaskRunner implements Runnable {
    /**
     * The four Object fields are reused per kind; each constructor shows which one holds what.
     */
    public final int kind;
    public final Object key, value, context, task;
    public final long time;

    /**
     * Kind 0: key is the trigger name, value its parameter, context the Context and task the Rule;
     * a positive time makes run recheck the trigger first.
     */
    public TaskRunner(long time2, String key2, Context context2, String value3, Rule task2) {
        this.kind = 0;
        this.time = time2;
        this.key = key2;
        this.context = context2;
        this.value = value3;
        this.task = task2;
    }

    /**
     * Kind 1: value is a one-element done flag shared between polls, time a deadline on the
     * elapsedRealtime clock, and task the holder of the runnable to repost.
     */
    public TaskRunner(AudioDuckController owner2, boolean[] busy2, long deadline, Action action, Runnable[] poll) {
        this.kind = 1;
        this.key = owner2;
        this.value = busy2;
        this.time = deadline;
        this.context = action;
        this.task = poll;
    }

    /**
     * Kind 2 maps fields differently: value is the completion runnable, context the retry holder,
     * task the bitmap PixelCopy fills, and time a deadline on the uptimeMillis clock.
     */
    public TaskRunner(VirtualDisplayWindow owner2, long deadline, Runnable done, Runnable[] poll, Bitmap frame) {
        this.kind = 2;
        this.key = owner2;
        this.time = deadline;
        this.value = done;
        this.context = poll;
        this.task = frame;
    }

    /** Kinds 3 and 4 are WeatherRepo's: 0 runs the delayed weather fetch, 1 stops listening for a location. */
    public TaskRunner(WeatherRepo repo, int which) {
        this.kind = 3 + which;
        this.key = repo;
        this.value = this.context = this.task = null;
        this.time = 0L;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NamedValue resultRow;
        switch (this.kind) {
            case 0:
                long expireAt = this.time;
                Rule task2 = (Rule) this.task;
                Context context2 = (Context) this.context;
                // Only state-style triggers are rechecked, and only when a positive time was
                // given; a trigger that no longer holds is logged as skipped and nothing runs.
                if (expireAt > 0) {
                    List<ActionInfo> fixedConditionActions = ActionCatalog.systemActions;
                    String str = (String) this.key;
                    switch (str) {
                        case "headset_on":
                        case "bt_dev_off":
                        case "bt_off":
                        case "wifi_off":
                        case "cell_off":
                        case "usb_on":
                        case "screen_off":
                        case "usb_off":
                        case "bt_on":
                        case "screen_on":
                        case "headset_off":
                        case "bt_dev_on":
                        case "cell_on":
                        case "power_off":
                        case "power_on":
                        case "wifi_on":
                            if (!TriggerHub.checkCondition(context2, str, (String) this.value)) {
                                MapLaunchHelper.logRoute(context2, task2, "skip", "到点时条件已经不成立");
                                return;
                            }
                            break;
                    }
                }
                // Conditions are checked in order and the first failing one stops the scan;
                // resultRow stays null when all pass.
                Iterator<NamedValue> it = task2.conds.iterator();
                while (true) {
                    if (it.hasNext()) {
                        NamedValue result = it.next();
                        Context context3 = context2.getApplicationContext();
                        boolean ok = true;
                        try {
                            switch (result.key) {
                                case "unlocked":
                                    // unlocked passes only with the screen interactive and the
                                    // keyguard unlocked, or when no KeyguardManager is available.
                                    ok = false;
                                    if (DeviceHelper.isScreenInteractive(context3)) {
                                        KeyguardManager km = context3.getSystemService(KeyguardManager.class);
                                        ok = km == null || !km.isKeyguardLocked();
                                    }
                                    break;
                                case "theme_light":
                                case "theme_dark":
                                    YecaiApp app = YecaiApp.instance;
                                    // Without an app instance dark is false, so theme_light passes
                                    // and theme_dark fails; each passes when the night-mode result
                                    // matches it.
                                    boolean dark = app != null && WallpaperRenderer.isNightMode(context3, app.ruleEngine.getRecipe().theme);
                                    String param = result.key;
                                    if (dark != "theme_dark".equals(param)) {
                                        ok = false;
                                        break;
                                    }
                                    break;
                                case "bt_dev_on":
                                    ok = TriggerHub.isBluetoothConnected(context3, result.label);
                                    break;
                                case "bt_dev_off":
                                    ok = !TriggerHub.isBluetoothConnected(context3, result.label);
                                    break;
                                case "music_playing":
                                    ok = DeviceHelper.isMediaPlaying(context3);
                                    break;
                                case "music_idle":
                                    ok = !DeviceHelper.isMediaPlaying(context3);
                                    break;
                                case "time_range":
                                    Calendar cal = Calendar.getInstance();
                                    // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE, giving
                                    // minutes since midnight, so 23:00 gives 1380.
                                    int nowM = (cal.get(11) * 60) + cal.get(12);
                                    int[] range = DeviceHelper.parseTimeRange(result.label);
                                    // A null range from parsing leaves ok true, and so does a
                                    // range with equal ends.
                                    if (range != null) {
                                        // Start is inclusive and end exclusive: a range of 540 to
                                        // 1020 fails at 1020; a wrapped range of 1320 to 360
                                        // passes at 1380 and fails at 720, since 720 < 1320 and
                                        // 720 >= 360.
                                        int start = range[0];
                                        int end = range[1];
                                        // an end before the start wraps past midnight
                                        if (start != end && (start < end ? nowM < start || nowM >= end
                                                : nowM < start && nowM >= end)) {
                                            ok = false;
                                        }
                                    }
                                    break;
                                case "weekdays":
                                    // DAY_OF_WEEK runs Sunday 1 to Saturday 7 and is shifted to
                                    // Monday 1 to Sunday 7, so Sunday gives 7 and Wednesday gives
                                    // 3; the label passes when it contains that digit, and a null
                                    // or empty label allows every day.
                                    int day = Calendar.getInstance().get(7);
                                    String n = Integer.toString(day == 1 ? 7 : day - 1);
                                    String label = result.label;
                                    ok = label == null || label.isEmpty() || label.indexOf(n.charAt(0)) >= 0;
                                    break;
                                default:
                                    ok = TriggerHub.checkCondition(context3, result.key, result.label);
                                    break;
                            }
                        } catch (Throwable t) {
                            Log.w("YecaiTask", "查约束出错 " + result.key + ": " + t);
                            // An error while checking a condition counts as passed, so a throwing
                            // check does not block the task.
                            ok = true;
                        }
                        if (!ok) {
                            resultRow = result;
                            break;
                        }
                    } else {
                        resultRow = null;
                        break;
                    }
                }
                // The failing condition's readable text goes into the skip log.
                if (resultRow != null) {
                    DeviceHelper.buildScheduleText(resultRow);
                    MapLaunchHelper.logRoute(context2, task2, "skip", "约束「" + DeviceHelper.buildScheduleText(resultRow) + "」不满足");
                    return;
                }
                try {
                    String act = task2.action;
                    String pkg = task2.pkg;
                    String blocked = null;
                    // These actions open or switch to a screen; only they get the background-start
                    // check below.
                    boolean needs = "drawer".equals(act) || "open_app".equals(act) || "app_background".equals(act) || "windows_open".equals(act) || "open_window".equals(act) || "immerse".equals(act) || "home".equals(act) || "home_plain".equals(act) || "garden_on".equals(act) || "garden_off".equals(act) || "home_nav".equals(act);
                    if (needs && DeviceHelper.needsOverlayPermission(context2)) {
                        // app_background is exempt when a browser service is found for the
                        // package.
                        if ("app_background".equals(act) && BgStarter.findBrowserService(context2, pkg) != null) {
                            needs = false;
                        }
                        if (needs) {
                            // treated as in the background unless the process state says otherwise
                            boolean background = true;
                            try {
                                ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
                                ActivityManager.getMyMemoryState(info);
                                // Importance above 200, the IMPORTANCE_VISIBLE level, means less
                                // than visible.
                                background = info.importance > 200;
                            } catch (Throwable th2) {
                            }
                            // blocked does not stop the action; it only turns a successful run's
                            // log entry into an error with a permission hint.
                            if (background) {
                                blocked = "多半被系统拦下：普通版在后台打开应用要先开「显示在其他应用上层」（系统与工具 → 权限 → 悬浮窗）";
                            }
                        }
                    }
                    // An unrecognised action is reported first, ahead of any background hint.
                    if (!ActionDispatcher.runAction(context2, task2.action, task2.pkg, 0, task2.actParam)) {
                        Log.w("YecaiTask", "不认识的动作: " + task2.action);
                        MapLaunchHelper.logRoute(context2, task2, "err", "这一版不认识这个动作");
                        return;
                    } else if (blocked != null) {
                        Log.w("YecaiTask", task2.action + "：" + blocked);
                        MapLaunchHelper.logRoute(context2, task2, "err", blocked);
                        return;
                    } else {
                        MapLaunchHelper.logRoute(context2, task2, "ok", "");
                        return;
                    }
                } catch (Throwable t2) {
                    Log.w("YecaiTask", "执行失败 " + task2.action + ": " + t2);
                    // The error text is the exception's simple class name plus its message, with
                    // the package name, user suffix stripped, masked by a placeholder.
                    String cause = t2.getClass().getSimpleName() + (t2.getMessage() != null ? " " + t2.getMessage() : "");
                    String str2 = task2.pkg;
                    if (!str2.isEmpty()) {
                        cause = cause.replace(LauncherUtils.stripUserSuffix(str2), "‹应用›");
                    }
                    MapLaunchHelper.logRoute(context2, task2, "err", cause);
                    return;
                }
            case 1:
                AudioDuckController source = (AudioDuckController) this.key;
                boolean[] state = (boolean[]) this.value;
                long deadline = this.time;
                Action done = (Action) this.context;
                Runnable[] holder = (Runnable[]) this.task;
                // The shared flag makes done run once: polls arriving after it is set return at
                // once.
                if (!state[0]) {
                    // While speech continues and the deadline has not passed, the stored runnable
                    // is reposted every 250 ms; otherwise the flag is set before done runs.
                    if (source.speaking && SystemClock.elapsedRealtime() < deadline) {
                        source.mainHandler.postDelayed(holder[0], 250);
                        return;
                    } else {
                        state[0] = true;
                        done.run();
                        return;
                    }
                }
                return;
            case 3: {
                WeatherRepo repo = (WeatherRepo) this.key;
                // Nothing is fetched when no location is pending.
                if (repo.pendingLocation != null) repo.refresh(repo.pendingLocation, true, false);
                return;
            }
            case 4:
                ((WeatherRepo) this.key).stopLocationUpdates();
                return;
            default:
                VirtualDisplayWindow owner = (VirtualDisplayWindow) this.key;
                long deadline2 = this.time;
                Runnable complete = (Runnable) this.value;
                Bitmap frame = (Bitmap) this.task;
                View capturedView = owner.contentView;
                // The poll ends and completes when the deadline passes, there is no content view,
                // or the window state is other than 2.
                if (SystemClock.uptimeMillis() >= deadline2 || capturedView == null || owner.windowState != 2) {
                    complete.run();
                    return;
                }
                // An invalid surface or a hidden view means no frame yet, so the holder's runnable
                // is retried after 80 ms.
                boolean usable = owner.hasValidSurface() && capturedView.isShown();
                Handler handler = owner.handler;
                Runnable retry = ((Runnable[]) this.context)[0];
                if (!usable) {
                    handler.postDelayed(retry, 80);
                    return;
                } else if (capturedView instanceof TextureView) {
                    Bitmap capture = null;
                    try {
                        // A 16 by 10 thumbnail is enough to test for a mostly black frame; a
                        // failed or black grab retries.
                        capture = ((TextureView) capturedView).getBitmap(16, 10);
                    } catch (Throwable th3) {
                    }
                    if (capture != null && !VirtualDisplayWindow.isMostlyBlack(capture)) {
                        complete.run();
                        return;
                    } else {
                        handler.postDelayed(retry, 80);
                        return;
                    }
                } else {
                    try {
                        // Any other view is cast to SurfaceView and copied asynchronously into
                        // frame, with CaptureFallbackListener handling the result; a throw,
                        // including a failed cast, retries after 80 ms.
                        PixelCopy.request((SurfaceView) capturedView, frame, new CaptureFallbackListener(owner, frame, complete, (Runnable[]) this.context), handler);
                        return;
                    } catch (Throwable t3) {
                        handler.postDelayed(retry, 80);
                        return;
                    }
                }
        }
    }
}
