package app.sysinfo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.action.ChoiceState;
import app.action.ConfigParser;
import app.action.MapLaunchHelper;
import app.desktop.WidgetSpec;
import app.ui.UiStyle;
import app.widget.WidgetUtils;
import app.engine.StackRecord;
import app.engine.TaskStackSnapshot;
import app.launcher.AppUtils;
import app.net.AccountStore;
import cn.elrerex.launcher.qcom.R;
import dropbox.report.ReportLine;
import input.MathUtil;
import layout.CanvasLayout;

public abstract class SystemReport {
    public static ConfigParser helpCache;
    /**
     * The cache is valid only together with the stamp it was parsed at.
     */
    public static long helpStamp = -1L;

    /** Where HelpUpdateTask keeps the newest help document. */
    public static File helpFile(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), "help.txt");
    }

    /** The help document, parsed once per file change; the one shipped with the app before the first download. */
    public static synchronized ConfigParser getHelpText(Context context) {
        File file = helpFile(context);
        // Stamp 0 means no downloaded file, and then the bundled R.raw.help is read.
        long stamp = file.isFile() ? file.lastModified() : 0L;
        if (helpCache == null || stamp != helpStamp) {
            String text = "";
            try (java.io.InputStream in = stamp != 0L ? Files.newInputStream(file.toPath())
                    : context.getResources().openRawResource(R.raw.help)) {
                // If reading fails, the empty text is parsed and cached under the new stamp. It is
                // not retried until the file changes.
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception ignored) {
            }
            helpCache = ConfigParser.parseConfig(text);
            helpStamp = stamp;
        }
        return helpCache;
    }

    /** Rotation compensation was switched on under this very build. */
    public static boolean isRotationFixEnabled(Context context) {
        // A stored fingerprint stops matching after a system update, so both checks read false
        // again. A missing value (null) never matches.
        return Build.FINGERPRINT.equals(context.getApplicationContext()
                .getSharedPreferences("window_rotfix", 0).getString("on_fp", null));
    }

    /** Rotation compensation was tried under this build and did not help. */
    public static boolean isRotationFixBlocked(Context context) {
        return Build.FINGERPRINT.equals(context.getApplicationContext()
                .getSharedPreferences("window_rotfix", 0).getString("no_fp", null));
    }

    /** The activity task service: ActivityManager's on API 27/28, ActivityTaskManager's after. */
    public static Object invokeTaskService(String name, Class<?>[] types, Object... args) throws Exception {
        if (MapLaunchHelper.isSdk27Or28()) return MathUtil.invokeActivityManager(name, types, args);
        // getService is static, hence invoke(null). Reflection errors go to the caller.
        Object service = Class.forName("android.app.ActivityTaskManager").getMethod("getService").invoke(null);
        return service.getClass().getMethod(name, types).invoke(service, args);
    }

    /** Gives input focus to a task; false when the system refuses. */
    public static boolean setFocusedTask(int taskId) {
        try {
            invokeTaskService("setFocusedTask", new Class[]{int.class}, taskId);
            return true;
        } catch (Throwable t) {
            AppUtils.logWarning("setFocusedTask: ", t, "YecaiTask");
            return false;
        }
    }

    /**
     * Moves the package's tasks that sit on the main display onto displayId: 1 when one moved,
     * -1 when the system's task table has no task of the package, 0 otherwise.
     */
    public static int moveTasksToDisplay(int displayId, Context context, String packageName) {
        TaskStackSnapshot snap = TaskStackSnapshot.snapshot(context);
        // An unsupported snapshot reports 0, not -1, because nothing is known about the package.
        if (!snap.supported) return 0;
        if (!snap.packageTasks.containsKey(packageName)) return -1;
        List<Integer> tasks = snap.getTaskIdsOnMainDisplay(packageName);
        boolean moved = false;
        // A failed move is logged and the loop goes on. One success is enough for the result 1.
        for (int taskId : tasks) {
            try {
                if (Build.VERSION.SDK_INT >= 31) {
                    invokeTaskService("moveRootTaskToDisplay", new Class[]{int.class, int.class}, taskId, displayId);
                } else if (Build.VERSION.SDK_INT == 30) {
                    // On API 30 a root task is its own stack.
                    invokeTaskService("moveStackToDisplay", new Class[]{int.class, int.class}, taskId, displayId);
                } else {
                    // API 27 to 29 move the stack that holds the task. A task with no known stack
                    // is skipped.
                    int stackId = stackOf(snap, taskId);
                    if (stackId < 0) continue;
                    invokeTaskService("moveStackToDisplay", new Class[]{int.class, int.class}, stackId, displayId);
                }
                moved = true;
            } catch (Throwable t) {
                AppUtils.logWarning("moveStackToDisplay: ", t, "YecaiTask");
            }
        }
        return moved ? 1 : 0;
    }

    /** The stack holding a task, from the stack list that API 27/28 snapshots carry; -1 if unknown. */
    public static int stackOf(TaskStackSnapshot snap, int taskId) {
        // Only snapshots that carry a stack list can answer; otherwise the result is always -1.
        if (snap.stackInfos == null) return -1;
        for (Object o : snap.stackInfos) {
            StackRecord r = (StackRecord) o;
            if (r.taskIds != null) for (int id : r.taskIds) if (id == taskId) return r.primaryIndex;
        }
        return -1;
    }

    /** The health report as plain text, one "tag：text" line per entry. */
    public static String buildReport(Context context, ArrayList lines) {
        StringBuilder sb = new StringBuilder();
        for (Object o : lines) {
            ReportLine line = (ReportLine) o;
            // The separator is the full-width colon '：'.
            sb.append(line.tag).append('：').append(line.text).append('\n');
        }
        return sb.toString();
    }

    /** A slot's size class: its widget key for a widget, else its type ("app", "bar", "empty"). */
    public static String getSizeKey(WidgetSpec spec) {
        // An empty slot (null) has the size class "empty".
        if (spec == null) return "empty";
        return spec.isWidget() ? spec.widget : spec.type;
    }

    /**
     * Smallest window of a size class in px {width, height}: a widget's own minimum (WidgetUtils.sizeFor),
     * else the cell size HomeActions.getCellSize uses (160dp for an app, 56dp for a bar, 96dp otherwise).
     */
    public static int[] getWindowBounds(String sizeKey, boolean landscape) {
        float[] dp = "app".equals(sizeKey) ? new float[]{160f, 160f} : "bar".equals(sizeKey) ? new float[]{56f, 56f}
                : "empty".equals(sizeKey) ? new float[]{96f, 96f} : WidgetUtils.sizeFor(sizeKey);
        // An unknown widget key gives {0, 0}.
        if (dp == null) return new int[2];
        // Example: the "app" class at system density 2.0 and uiScale 1.0 gives {320, 320}.
        float density = Resources.getSystem().getDisplayMetrics().density * UiStyle.uiScale;
        return new int[]{Math.round(dp[0] * density), Math.round(dp[1] * density)};
    }

    /** The same minimum in cells of the full-screen canvas of the orientation (CanvasLayout.forOrientation). */
    public static int[] getGridSpan(String sizeKey, boolean landscape) {
        int[] px = getWindowBounds(sizeKey, landscape);
        CanvasLayout board = CanvasLayout.forOrientation(landscape);
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // w and h are the long and short screen sides in landscape, swapped for portrait.
        int w = Math.max(dm.widthPixels, dm.heightPixels), h = Math.min(dm.widthPixels, dm.heightPixels);
        if (!landscape) { int t = w; w = h; h = t; }
        // Rounded up, so a partial cell counts as a whole one. Example: 330 px at 12 columns over
        // 1920 px is 2.06, which gives 3. A 0 px size gives 0 cells.
        return new int[]{(int) Math.ceil(px[0] * board.cols / (double) w), (int) Math.ceil(px[1] * board.rows / (double) h)};
    }

    /**
     * The health report: one line per check, level 0 fine, 1 for information, 2 a problem, 3 a
     * feature that stays off until allowed.
     */
    public static ArrayList collectEntries(Context context) {
        ArrayList<ReportLine> out = new ArrayList<>();
        String pkg = context.getPackageName();
        out.add(new ReportLine(1, "系统", AccountStore.getOsVersionLabel() + " · " + AccountStore.getDeviceModel()));
        ResolveInfo home = context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        // When no default home is set, the system returns its chooser activity, whose package is
        // not this one, so the result counts as "not default".
        boolean isHome = home != null && home.activityInfo != null && pkg.equals(home.activityInfo.packageName);
        out.add(new ReportLine(isHome ? 0 : 2, "默认桌面", isHome ? "是" : "不是，按 Home 键回不到这里"));
        boolean overlay = Settings.canDrawOverlays(context);
        out.add(new ReportLine(overlay ? 0 : 2, "悬浮窗", overlay ? "已允许" : "没允许，悬浮萌伴和小窗用不了"));
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        // The setting lists "pkg/cls" entries. Matching on pkg + "/" avoids a hit on a longer
        // package name that starts with this one.
        boolean notif = listeners != null && listeners.contains(pkg + "/");
        out.add(new ReportLine(notif ? 0 : 3, "通知使用权", notif ? "已允许" : "没允许，拿不到别的播放器的歌名和封面"));
        boolean mic = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        out.add(new ReportLine(mic ? 0 : 3, "麦克风", mic ? "已允许" : "没允许，语音用不了"));
        boolean loc = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        out.add(new ReportLine(loc ? 0 : 3, "定位", loc ? "已允许" : "没允许，天气按不了所在城市"));
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // If the power service is missing, the app counts as being under optimisation.
        boolean battery = pm != null && pm.isIgnoringBatteryOptimizations(pkg);
        out.add(new ReportLine(battery ? 0 : 1, "电池优化", battery ? "已忽略" : "在优化里，后台可能被系统停掉"));
        long free = context.getFilesDir().getUsableSpace() / (1024 * 1024);
        // Below 200 MB of usable space is reported as a problem.
        out.add(new ReportLine(free >= 200 ? 0 : 2, "存储空间", "剩 " + free + " MB"));
        return out;
    }

    /** After the system installer took the update: when the user comes back, says whether it got installed. */
    public static void scheduleFocusCheck(Activity activity, ChoiceState choice) {
        activity.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(new FocusCheck(activity, choice));
        // If the window never loses focus, the installer did not show: UiUpdateTask kind 0 offers to open it again.
        android.view.View root = activity.getWindow().getDecorView();
        // leftFocus is a one-slot flag that both the watcher and the delayed task receive; the
        // task runs 3 s later.
        boolean[] leftFocus = new boolean[]{false};
        app.launcher.WindowFocusWatcher watcher = new app.launcher.WindowFocusWatcher(leftFocus, 0);
        root.getViewTreeObserver().addOnWindowFocusChangeListener(watcher);
        root.postDelayed(new app.launcher.UiUpdateTask(root, watcher, activity, leftFocus, choice, 0), 3000L);
    }
}
