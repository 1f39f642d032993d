/*
 * Takes a point-in-time picture of running tasks and indexes it by display and by package.
 * snapshot reads either getRunningTasks or, when isSdk27Or28 holds, stack infos through
 * reflection. It feeds each task through add in the order the system lists them. A snapshot whose
 * supported flag is false is empty because the data could not be read, so callers check supported
 * before taking an empty index to mean no tasks. The reflected TaskInfo fields are looked up once
 * and kept in static fields.
 */
package app.engine;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.action.LauncherUtils;
import app.action.MapLaunchHelper;
import app.shell.ResizeCompat;
import input.MathUtil;

public final class TaskStackSnapshot {
    /**
     * False when the task list could not be read; every map and list is then empty.
     */
    public final boolean supported;
    public final HashSet<Integer> displayIds = new HashSet<>();
    // 主屏（显示 0）上各包名挂着的任务 id
    public final HashMap<String, List<Integer>> displayZeroTasks = new HashMap<>();

    // 每个包名：(displayId, taskId) 对列表
    public final HashMap<String, List<int[]>> packageTasks = new HashMap<>();
    // 每个显示屏上列出的第一个任务的 taskId
    public final HashMap<Integer, Integer> displayToTaskId = new HashMap<>();
    // 每个显示屏上列出的第一个任务的包名
    public final HashMap<Integer, String> displayPackage = new HashMap<>();

    /**
     * Parallel lists: index i of each list describes the i-th task added.
     */
    public final ArrayList<Integer> displayIdList = new ArrayList<>();
    public final ArrayList<Integer> taskIdList = new ArrayList<>();
    public final ArrayList<String> packageNameList = new ArrayList<>();
    // 旧系统上 getAllStackInfos 读出的栈信息
    public ArrayList stackInfos;

    public TaskStackSnapshot(boolean supported) {
        this.supported = supported;
    }

    /**
     * Worked example: add(0,5,"a"), add(3,7,"a") and add(3,9,"b") give displayToTaskId {0=5, 3=7},
     * displayPackage {0=a, 3=a}, packageTasks a=[(0,5),(3,7)], b=[(3,9)] and displayZeroTasks
     * a=[5].
     */
    public void add(int displayId, int taskId, String pkg) {
        displayIdList.add(displayId);
        taskIdList.add(taskId);
        packageNameList.add(pkg);
        displayIds.add(displayId);
        // Only the first task added for a display counts as that display's task, and later ones
        // never replace it.
        boolean first = !displayToTaskId.containsKey(displayId);
        if (first) {
            displayToTaskId.put(displayId, taskId);
        }
        // A task without a package still enters the lists and display maps. If it came first, its
        // display never gets a displayPackage entry.
        if (pkg == null) {
            return;
        }
        if (first) {
            displayPackage.put(displayId, pkg);
        }
        List<int[]> list = packageTasks.get(pkg);
        if (list == null) {
            list = new ArrayList<>();
            packageTasks.put(pkg, list);
        }
        list.add(new int[]{displayId, taskId});
        if (displayId == 0) {
            List<Integer> zero = displayZeroTasks.get(pkg);
            if (zero == null) {
                zero = new ArrayList<>();
                displayZeroTasks.put(pkg, zero);
            }
            zero.add(taskId);
        }
    }

    public List<Integer> getTaskIdsOnMainDisplay(String pkg) {
        List<Integer> list = displayZeroTasks.get(pkg);
        // Returns an immutable empty list when the package has no task on display 0.
        return list != null ? list : Collections.emptyList();
    }

    /**
     * Scans in add order and returns the first task of pkg on displayId, or -1. For example,
     * findTaskId("b", 0) is -1 in the example above.
     */
    public int findTaskId(String pkg, int displayId) {
        List<int[]> list = packageTasks.get(pkg);
        if (list == null) {
            return -1;
        }
        for (int[] pair : list) {
            if (pair[0] == displayId) {
                return pair[1];
            }
        }
        return -1;
    }

    public static Field displayIdField;
    public static boolean displayIdFieldLoaded;
    public static Field userIdField;
    public static boolean userIdFieldLoaded;

    public static TaskStackSnapshot snapshot(Context context) {
        ResizeCompat.currentSession();
        if (MapLaunchHelper.isSdk27Or28()) {
            return snapshotViaActivityManager();
        }
        if (!displayIdLookup()) {
            return new TaskStackSnapshot(false);
        }
        try {
            ActivityManager am = context.getSystemService(ActivityManager.class);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(64);
            TaskStackSnapshot snap = new TaskStackSnapshot(true);
            Field uid = userIdLookup();
            for (ActivityManager.RunningTaskInfo task : tasks) {
                int displayId = displayIdField.getInt(task);
                // SDK Q and later read taskId; older builds read the id field.
                int taskId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? task.taskId : task.id;
                // Falls back to topActivity when baseActivity is missing. With neither, the task
                // is added with a null package.
                ComponentName comp = task.baseActivity != null ? task.baseActivity : task.topActivity;
                int userId = uid != null ? uid.getInt(task) : -1;
                snap.add(displayId, taskId, comp == null ? null : LauncherUtils.withUserSuffix(comp.getPackageName(), userId));
            }
            return snap;
        } catch (Throwable t) {
            return new TaskStackSnapshot(false);
        }
    }

    // TaskInfo.displayId 取不到时只好按超时判断
    private static boolean displayIdLookup() {
        // The loaded flag is set before the lookup, so a missing field is looked up only once. The
        // class lock keeps concurrent callers from racing it.
        synchronized (TaskStackSnapshot.class) {
            if (!displayIdFieldLoaded) {
                displayIdFieldLoaded = true;
                try {
                    displayIdField = Class.forName("android.app.TaskInfo").getField("displayId");
                } catch (Throwable t) {
                    Log.w("YecaiEngine", "TaskInfo.displayId 取不到，窗口守护只能按超时判断: " + t);
                }
            }
            return displayIdField != null;
        }
    }

    /**
     * Same one-time lookup. It may return null, and snapshot then passes -1 as the user.
     */
    private static Field userIdLookup() {
        synchronized (TaskStackSnapshot.class) {
            if (!userIdFieldLoaded) {
                userIdFieldLoaded = true;
                try {
                    userIdField = Class.forName("android.app.TaskInfo").getField("userId");
                } catch (Throwable ignored) {
                }
            }
            return userIdField;
        }
    }

    /**
     * Copies the public fields of an ActivityManager.StackInfo. A wrong type or a missing required
     * field throws to the caller.
     */
    public static StackRecord fromStackInfo(Object info) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        Class<?> cls = Class.forName("android.app.ActivityManager$StackInfo");
        if (!cls.isInstance(info)) {
            throw new IllegalArgumentException("Not an ActivityManager.StackInfo");
        }
        StackRecord record = new StackRecord(
                cls.getField("displayId").getInt(info),
                cls.getField("position").getInt(info),
                cls.getField("userId").getInt(info),
                (int[]) cls.getField("taskIds").get(info),
                (String[]) cls.getField("taskNames").get(info),
                (int[]) cls.getField("taskUserIds").get(info));
        // stackId and bounds are optional: if reading either fails, primaryIndex becomes -1.
        try {
            record.primaryIndex = cls.getField("stackId").getInt(info);
            Object bounds = cls.getField("bounds").get(info);
            if (bounds instanceof Rect) {
                record.secondaryIndex = ((Rect) bounds).width();
                record.tertiaryIndex = ((Rect) bounds).height();
            }
        } catch (Throwable t) {
            record.primaryIndex = -1;
        }
        return record;
    }

    private static TaskStackSnapshot snapshotViaActivityManager() {
        try {
            Object result = MathUtil.invokeActivityManager("getAllStackInfos", new Class[0]);
            if (!(result instanceof List)) {
                return new TaskStackSnapshot(false);
            }
            ArrayList<StackRecord> records = new ArrayList<>();
            for (Object o : (List<?>) result) {
                // One null entry makes the whole snapshot unsupported rather than partial.
                if (o == null) {
                    return new TaskStackSnapshot(false);
                }
                records.add(fromStackInfo(o));
            }
            TaskStackSnapshot snap = new TaskStackSnapshot(true);
            // buildStackEntries turns the records into entries that carry display, task, package
            // and user.
            for (StackEntry entry : MathUtil.buildStackEntries(records)) {
                snap.add(entry.displayId, entry.taskId,
                        entry.packageName == null ? null : LauncherUtils.withUserSuffix(entry.packageName, entry.userId));
            }
            // The raw records are kept for callers that need stack details.
            snap.stackInfos = records;
            return snap;
        } catch (Throwable t) {
            return new TaskStackSnapshot(false);
        }
    }

    /**
     * Returns the task first added for displayId, or -1 when the display had none.
     */
    public int getTaskOfDisplay(int displayId) {
        Integer taskId = displayToTaskId.get(displayId);
        return taskId != null ? taskId : -1;
    }
}
