/*
 * Moves a single minimap task from display 0 onto an adapted secondary display, and later puts its
 * saved mode back. migrate reads task modes through MinimapTaskAdapter and switches a mode-0 task
 * to mode 2, recording the original in the map held in windowHolder. It then checks dumpsys output
 * and task stack snapshots before launching the package on the new display. restore walks the
 * saved entries and reapplies each one, dropping an entry once its mode holds. The untyped fields
 * hold different objects per method: a map and a saved mode in migrate and restore, a window
 * manager and a view in release.
 */
package app.action;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import app.engine.MinimapTaskAdapter;
import app.engine.ProcessKiller;
import app.engine.SavedTaskMode;
import app.engine.TaskModeTarget;
import app.engine.TaskStackSnapshot;
import app.launcher.ConditionPredicate;
import app.sysinfo.SystemReport;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class OrientationController {
    public int displayId;
    public Object windowHolder;
    public Object owned;

    public OrientationController(int displayId, Object windowsSnapshot, Object writer) {
        this.displayId = displayId;
        this.windowHolder = windowsSnapshot;
        this.owned = writer;
    }

    /**
     * True only for type 27 from uid 1000 owned by the minimap package. migrate passes the package
     * literal itself, so there only the type and uid decide.
     */
    public static boolean isAmapMinimap(int type, int uid, String ownerPackage) {
        return type == 27 && uid == 1000 && "com.autonavi.minimap".equals(ownerPackage);
    }

    /**
     * Whether the expected task is still the single active task in mode 2 on display 0
     * and the given task ids allow the migration.
     */
    public static boolean sameTask(
        TaskModeTarget expected, ArrayList tasks, int actualDisplay, int expectedDisplay) {
        // The expected target must be a state-0 task on display 0, in mode 2, with a recorded
        // start time.
        if (expected.state != 0 || expected.startedAt <= 0 || expected.displayId != 0
                || expected.mode != 2) return false;
        int taskId = expected.taskId;
        // Both int arguments are compared with task ids. actualDisplay must be non-negative and
        // differ from the target task. expectedDisplay must either be the target task or equal
        // actualDisplay.
        if (actualDisplay < 0 || actualDisplay == taskId
                || expectedDisplay != taskId && actualDisplay != expectedDisplay) return false;
        // The target must still be the only active task, with the same id, state and start time,
        // on display 0 in mode 2.
        TaskModeTarget actual = findSingleActive(tasks);
        return actual != null && taskId == actual.taskId
                && expected.state == actual.state
                && expected.startedAt > 0 && expected.startedAt == actual.startedAt
                && actual.displayId == 0 && actual.mode == 2;
    }

    /**
     * Returns the first state-0 task with the given id, or null.
     */
    public static TaskModeTarget findTaskById(int taskId, ArrayList tasks) {
        for (TaskModeTarget task : (ArrayList<TaskModeTarget>) tasks) {
            if (task.taskId == taskId && task.state == 0) return task;
        }
        return null;
    }

    public static TaskModeTarget findSingleActive(ArrayList targets) {
        TaskModeTarget result = null;
        for (TaskModeTarget target : (ArrayList<TaskModeTarget>) targets) {
            // Only state-0 tasks on a non-negative display count. Finding a second one makes the
            // result ambiguous, so null is returned.
            if (target.state != 0 || target.displayId < 0) continue;
            if (result != null) return null;
            result = target;
        }
        return result;
    }

    public static boolean isDisplayOwned(Context context, Display display, int expectedDisplayId)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (display == null) return false;
        // Reads these Display getters by reflection, so the call throws when a getter is absent
        // rather than returning false.
        int type = (Integer) Display.class.getMethod("getType").invoke(display);
        int owner = (Integer) Display.class.getMethod("getOwnerUid").invoke(display);
        String ownerPackage = (String) Display.class.getMethod("getOwnerPackageName").invoke(display);
        int actualDisplayId = display.getDisplayId();
        int myUid = android.os.Process.myUid();
        String myPackage = context.getPackageName();
        // Every condition must hold, including this process running as uid 1000 and owning the
        // display under its own package name. For example, an expectedDisplayId of 0 always fails.
        return expectedDisplayId > 0
                && actualDisplayId == expectedDisplayId
                && display.isValid()
                && type == 5
                && "Nimbus-com.autonavi.amapauto".equals(display.getName())
                && myUid == 1000
                && owner == myUid
                && myPackage != null && !myPackage.isEmpty()
                && myPackage.equals(ownerPackage);
    }

    public void removeStale(ArrayList tasks, MinimapTaskAdapter adapter) {
        LinkedHashMap saved = (LinkedHashMap) windowHolder;
        // Drops saved entries that the ConditionPredicate flags against the current tasks. The map
        // is persisted only when something was removed.
        if (saved.values().removeIf(new ConditionPredicate(tasks, 2))) {
            adapter.saveTaskModes(new ArrayList(saved.values()));
        }
    }

    /**
     * Removes the overlay view this controller added.
     */
    public void release() {
        // Both fields are cleared before removal, so a second call, or a call on a controller
        // built with the no-arg constructor, returns without touching the window manager.
        View view = (View) owned;
        WindowManager manager = (WindowManager) windowHolder;
        owned = null;
        windowHolder = null;
        if (view == null || manager == null) return;
        try {
            manager.removeViewImmediate(view);
        } catch (Throwable error) {
            // Removal failures are logged, not thrown, so release always completes.
            Log.w("NimbusAmapOrientation", "remove display=" + displayId + ": " + error);
        }
    }

    public boolean migrate(int stackIndex, int uid, int newDisplayId, MinimapTaskAdapter adapter)
            throws ClassNotFoundException, IllegalAccessException,
            NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        // Only type 27 from uid 1000, targeting a positive display the adapter accepts, can
        // proceed.
        if (!isAmapMinimap(stackIndex, uid, "com.autonavi.minimap")
                || newDisplayId <= 0
                || !adapter.isAdapted(newDisplayId)) return false;
        ArrayList beforeTasks = adapter.captureTaskModes();
        // Stale saved entries are pruned against the same capture that picks the task to move.
        removeStale(beforeTasks, adapter);
        TaskModeTarget before = findSingleActive(beforeTasks);
        if (before == null || before.startedAt <= 0) return false;
        // A task already on the target display counts as success without any launch.
        if (before.displayId == newDisplayId) return true;
        // Only a task on display 0, in mode 0 or 2, can be moved.
        if (before.displayId != 0
                || before.mode != 2 && before.mode != 0) {
            return false;
        }
        // Snapshot of the task's id, state, mode and start time. Later captures are checked
        // against it to confirm the same task is still the target.
        SavedTaskMode saved = new SavedTaskMode(
                before.taskId, before.state, before.mode, before.startedAt);
        if (before.mode == 0) {
            // Remember the original mode, then switch the task to mode 2 before moving it.
            if (!adapter.isAdapted(newDisplayId)) return false;
            TaskModeTarget mainDisplayActive = findSingleActive(adapter.captureTaskModes());
            if (!saved.matches(mainDisplayActive)
                    || mainDisplayActive.displayId != 0
                    || mainDisplayActive.mode != before.mode) return false;
            LinkedHashMap windows = (LinkedHashMap) windowHolder;
            // An existing entry for this task is kept, so the first recorded mode survives
            // repeated migrations.
            if (!windows.containsKey(before.taskId)) windows.put(before.taskId, saved);
            adapter.saveTaskModes(new ArrayList(windows.values()));
            MinimapTaskAdapter.applyResizeMode(
                    before.taskId, 2);
        }
        // Captured again after any mode change: the same task must now be in mode 2 on display 0.
        before = findSingleActive(adapter.captureTaskModes());
        if (!saved.matches(before)
                || before.displayId != 0 || before.mode != 2
                || !adapter.isAdapted(newDisplayId)) return false;

        // These fields are assigned before the window and focus checks, so they stay set even when
        // a later check throws.
        owned = saved;
        displayId = newDisplayId;
        Context context = adapter.context;
        if (!adapter.isAdapted(newDisplayId)) {
            throw new IllegalStateException("Owned display is no longer active");
        }
        // Require a minimap window with a surface on display 0 before moving it.
        boolean mainPresented = false;
        Process probe = null;
        try {
            // The window list comes from a separate dumpsys process. A daemon ProcessKiller thread
            // runs alongside the read and is interrupted once reading ends.
            probe = new ProcessBuilder("/system/bin/dumpsys", "window", "windows", "com.autonavi.minimap")
                .redirectErrorStream(true).start();
            ProcessKiller killer = new ProcessKiller(probe, 1);
            Thread protectedKillTask = new Thread(killer, "nimbus-m27-dump");
            protectedKillTask.setDaemon(true);
            protectedKillTask.start();
            StringBuilder output = new StringBuilder(); int read;
            try (Reader reader = new InputStreamReader(probe.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                // Reading stops once at least 262144 chars are buffered, so a window listed past
                // that point is not seen.
                while ((read = reader.read(buffer)) > 0 && output.length() < 262144) {
                    output.append(buffer, 0, read);
                }
            }
            protectedKillTask.interrupt();
            String raw = output.toString();
            // Splits the output into per-window blocks. A block counts only when its first line
            // names a minimap component and the block shows display 0 with a surface.
            for (String item : raw == null ? new String[0] : raw.split("\n  Window #")) {
                int end = item.indexOf('\n');
                String header = end < 0 ? item : item.substring(0, end);
                if (header.contains(" com.autonavi.minimap/")
                        && item.contains("mDisplayId=0 ")
                        && item.contains("mHasSurface=true")) { mainPresented = true; break; }
            }
        } catch (Throwable error) { Log.w("NimbusMinimap27", "查高德窗口: " + error);
        } finally { if (probe != null) probe.destroy(); }
        if (!mainPresented) throw new IllegalStateException("高德在主屏上的界面还没挂上窗口，等一下再迁");
        // The home task must hold focus on display 0 and the target must be unchanged before launching.
        try {
            // adaptedDisplayId is treated as the home task id. It must be one of this package's
            // tasks on the main display, and the target must still pass sameTask.
            TaskStackSnapshot currentStack = TaskStackSnapshot.snapshot(context);
            if (!currentStack.supported
                    || !currentStack.getTaskIdsOnMainDisplay(context.getPackageName())
                            .contains(adapter.adaptedDisplayId)
                    || !sameTask(before, adapter.captureTaskModes(),
                            adapter.adaptedDisplayId, currentStack.getTaskOfDisplay(0))) {
                throw new IllegalStateException("Initiating Home or target task is no longer current");
            }
            int mainFocused = currentStack.getTaskOfDisplay(0);
            // Focus is requested only when the home task is not already on top of display 0. The
            // whole gate is then rechecked on a fresh snapshot.
            if (mainFocused != adapter.adaptedDisplayId
                    && !SystemReport.setFocusedTask(adapter.adaptedDisplayId)) {
                throw new IllegalStateException("Could not focus the existing initiating Home task");
            }
            TaskStackSnapshot postFocus = TaskStackSnapshot.snapshot(context);
            if (!adapter.isAdapted(newDisplayId) || !postFocus.supported
                    || postFocus.getTaskOfDisplay(0) != adapter.adaptedDisplayId
                    || !postFocus.getTaskIdsOnMainDisplay(context.getPackageName())
                            .contains(adapter.adaptedDisplayId)
                    || !sameTask(before, adapter.captureTaskModes(),
                            adapter.adaptedDisplayId, postFocus.getTaskOfDisplay(0))) {
                throw new IllegalStateException("Home focus or target identity changed before migration");
            }
        } catch (Exception error) {
            throw new IllegalStateException("Minimap migration focus gate", error);
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.autonavi.minimap");
        if (launch == null) throw new IllegalStateException("Minimap launcher entry unavailable");
        // setFlags replaces any flags already on the launch intent, leaving only NEW_TASK.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityOptions options = ActivityOptions.makeBasic()
                .setLaunchDisplayId(newDisplayId);
        context.startActivity(launch, options.toBundle());
        // Success is judged straight after startActivity: the same task must now be the single
        // active one, on the new display.
        TaskModeTarget after = findSingleActive(adapter.captureTaskModes());
        return saved.matches(after) && after.displayId == newDisplayId;

    }

    /**
     * Iterates over a copy of the saved entries, so entries can be removed inside the loop. An
     * entry whose task no longer matches is skipped and stays in the map.
     */
    public void restore(int removedDisplayId, MinimapTaskAdapter adapter)
            throws ClassNotFoundException, IllegalAccessException,
            NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        ArrayList tasks = adapter.captureTaskModes();
        removeStale(tasks, adapter);
        LinkedHashMap windows = (LinkedHashMap) windowHolder;
        for (SavedTaskMode item : new ArrayList<SavedTaskMode>(windows.values())) {
            TaskModeTarget current = findTaskById(item.taskId, tasks);
            if (!item.matches(current)) continue;
            // Only tasks on display 0 or on the display being removed are handled.
            if (current.displayId != 0 && current.displayId != removedDisplayId) continue;
            // A task that is not in mode 2 needs no change, so its entry is simply removed below.
            if (current.mode == 2) {
                // Put the saved mode back; keep the entry while the change has not taken effect.
                TaskModeTarget current2 = findTaskById(item.taskId, adapter.captureTaskModes());
                if (!item.matches(current2)
                        || current2.displayId != 0 && current2.displayId != removedDisplayId
                        || current2.mode != 2) continue;
                MinimapTaskAdapter.applyResizeMode(
                        item.taskId, item.state);
                TaskModeTarget actual = findTaskById(item.taskId, adapter.captureTaskModes());
                // The entry stays when the task still matches but has not yet taken the stored
                // value, so a later restore can retry.
                if (item.matches(actual) && actual.mode != item.state) continue;
            }
            windows.remove(item.taskId);
            // Each removal is persisted at once, not after the loop.
            adapter.saveTaskModes(new ArrayList(windows.values()));
        }
    }

    /**
     * Leaves every field null or 0; release on such an instance does nothing.
     */
    public OrientationController() {}
}
