package app.sysinfo;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.action.ConfigParser;
import app.action.MapLaunchHelper;
import app.desktop.WidgetSpec;
import app.engine.StackRecord;
import app.engine.TaskStackSnapshot;
import app.launcher.AppUtils;
import dropbox.report.ReportLine;
import input.MathUtil;

public abstract class SystemReport {
    public static ConfigParser helpCache;
    public static long helpStamp = -1L;

    /** Where HelpUpdateTask keeps the newest help document. */
    public static File helpFile(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), "help.txt");
    }

    /** The help document, parsed once per file change; an empty document before the first download. */
    public static synchronized ConfigParser getHelpText(Context context) {
        File file = helpFile(context);
        long stamp = file.isFile() ? file.lastModified() : 0L;
        if (helpCache == null || stamp != helpStamp) {
            String text = "";
            try {
                if (stamp != 0L) text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } catch (Exception ignored) {
            }
            helpCache = ConfigParser.parseConfig(text);
            helpStamp = stamp;
        }
        return helpCache;
    }

    /** Rotation compensation was switched on under this very build. */
    public static boolean isRotationFixEnabled(Context context) {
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

    public static boolean focusTask(int taskId) {
        return setFocusedTask(taskId);
    }

    /**
     * Moves the package's tasks that sit on the main display onto displayId: 1 when one moved,
     * -1 when the system's task table has no task of the package, 0 otherwise.
     */
    public static int moveTasksToDisplay(int displayId, Context context, String packageName) {
        TaskStackSnapshot snap = TaskStackSnapshot.snapshot(context);
        if (!snap.supported) return 0;
        if (!snap.packageTasks.containsKey(packageName)) return -1;
        List<Integer> tasks = snap.getTaskIdsOnMainDisplay(packageName);
        boolean moved = false;
        for (int taskId : tasks) {
            try {
                if (Build.VERSION.SDK_INT >= 31) {
                    invokeTaskService("moveRootTaskToDisplay", new Class[]{int.class, int.class}, taskId, displayId);
                } else if (Build.VERSION.SDK_INT == 30) {
                    // On API 30 a root task is its own stack.
                    invokeTaskService("moveStackToDisplay", new Class[]{int.class, int.class}, taskId, displayId);
                } else {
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
            sb.append(line.tag).append('：').append(line.text).append('\n');
        }
        return sb.toString();
    }

    /** A slot's size class: its widget key for a widget, else its type ("app", "bar", "empty"). */
    public static String getSizeKey(WidgetSpec spec) {
        if (spec == null) return "empty";
        return spec.isWidget() ? spec.widget : spec.type;
    }
}
