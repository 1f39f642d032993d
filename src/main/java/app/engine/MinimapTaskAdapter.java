/*
 * Keeps the original modes of the target package's tasks across adaptation, on API 27 when running
 * as uid 1000. The constructor reloads modes persisted by saveTaskModes into the
 * OrientationController's map and then calls restoreMainScreen. captureTaskModes joins a
 * TaskStackSnapshot with ActivityManager's recent tasks to list the package's tasks with their
 * display, resize mode and first-active time, and applyResizeMode changes one task's mode. While
 * adapting is set, applyAdaptation either confirms the adaptation or falls back to restoring.
 * cancelAdaptation clears the adapted ids and the check that isAdapted depends on.
 */
package app.engine;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.action.MapLaunchHelper;
import app.action.OrientationController;
import app.launcher.AppUtils;
import app.voice.TaskRunner;
import input.MathUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/** Saves and restores the original modes of com.autonavi.minimap tasks adapted on API 27 as the system uid. */
public final class MinimapTaskAdapter {
  private static final String TAG = "YecaiMinimap27";
  /**
   * Saved modes live in a private preference file as one string set under KEY_TASKS.
   */
  private static final String PREFS = "minimap27_task_modes";
  private static final String KEY_TASKS = "tasks";

  public final Context context;
  public final SharedPreferences prefs;
  public final OrientationController controller;
  public final Handler handler = new Handler(Looper.getMainLooper());
  public long lockedUntil;
  public final TaskRunner restoreRunnable = new TaskRunner(this, 12);
  public boolean adapting;
  /**
   * A value of -1 means no task or display is being adapted, and cancelAdaptation resets both ids
   * to it.
   */
  public int adaptedTaskId = -1, adaptedDisplayId = -1;
  /**
   * This is the extra condition isAdapted evaluates; while it is null, every task counts as not
   * adapted.
   */
  public LaunchReadyCheck adaptationCheck;

  public MinimapTaskAdapter(Context context) {
    this.context = context;
    prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    ArrayList<SavedTaskMode> tasks = new ArrayList<>();
    // Each entry has the form taskId:userId:state:firstActiveTime, as written by saveTaskModes.
    // Entries without exactly four fields, or with unparsable numbers, are skipped silently.
    for (String serialized : prefs.getStringSet(KEY_TASKS, new HashSet<>())) {
      try {
        String[] fields = serialized.split(":");
        if (fields.length == 4) tasks.add(new SavedTaskMode(Integer.parseInt(fields[0]),
            Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
            Long.parseLong(fields[3])));
      } catch (RuntimeException ignored) {}
    }
    OrientationController restored = new OrientationController(-1, new LinkedHashMap<>(), null);
    for (SavedTaskMode task : tasks) {
      int taskId = task.taskId;
      // Only entries with a non-negative id, user 0, state 0 and a positive first-active time are
      // kept, keyed by task id in insertion order.
      if (taskId >= 0 && task.userId == 0 && task.state == 0 && task.firstActiveTime > 0L)
        ((LinkedHashMap<Integer, SavedTaskMode>) restored.windowHolder).put(taskId, task);
    }
    controller = restored;
    // This runs on every construction, so saved modes get a restore attempt as soon as the adapter
    // exists.
    restoreMainScreen();
  }

  /**
   * With scopedMigration set, the result is checked here; otherwise the decision is left to
   * controller.migrate. Any exception counts as unconfirmed.
   */
  public void applyAdaptation(boolean scopedMigration) {
    if (!adapting) return;
    boolean confirmed = false;
    try {
      if (scopedMigration) {
        int sdk = MapLaunchHelper.sdkInt();
        int uid = android.os.Process.myUid();
        int expectedTask = adaptedTaskId;
        // Confirmation needs the controller to own a saved mode for the adapted task. The single
        // active target in a fresh capture must also match that mode and have the same task id.
        if (OrientationController.isAmapMinimap(sdk, uid, "com.autonavi.minimap")
            && expectedTask > 0 && isAdapted(expectedTask) && controller.owned != null
            && controller.displayId == expectedTask) {
          TaskModeTarget target = OrientationController.findSingleActive(captureTaskModes());
          if (((SavedTaskMode) controller.owned).matches(target) && target.taskId == expectedTask)
            confirmed = true;
        }
      } else confirmed = controller.migrate(MapLaunchHelper.sdkInt(), android.os.Process.myUid(),
          adaptedTaskId, this);
    } catch (Throwable t) {
      AppUtils.logWarning("scoped task adaptation: ", t, TAG);
    }
    // When confirmed, only the bookkeeping is cleared and the task keeps its adapted mode. An
    // unconfirmed scoped migration always falls back to the main screen. An unconfirmed non-scoped
    // one falls back only once isAdapted is false; otherwise adapting stays set and a later call
    // decides again.
    if (confirmed) cancelAdaptation();
    else if (scopedMigration || !isAdapted(adaptedTaskId)) {
      if (scopedMigration) Log.w(TAG, "迁移等了 10000 毫秒没成，留在主屏");
      cancelAdaptation();
      restoreMainScreen();
    }
  }

  public void cancelAdaptation() {
    // Removes any pending restoreRunnable post, and resets the state so that isAdapted returns
    // false for every id.
    handler.removeCallbacks(restoreRunnable);
    adapting = false;
    adaptationCheck = null;
    adaptedTaskId = -1;
    adaptedDisplayId = -1;
  }

  public void restoreTask(int persistentId) {
    // Ends any adaptation in progress before restoring. Restore failures are logged, not thrown.
    cancelAdaptation();
    try { controller.restore(persistentId, this); }
    catch (Throwable t) {
      AppUtils.logWarning("restore before lending: ", t, TAG);
    }
  }

  public void restoreMainScreen() {
    // Passes task id 0 to controller.restore. Failures are only logged.
    try { controller.restore(0, this); }
    catch (Throwable t) { AppUtils.logWarning("restore main-screen task: ", t, TAG); }
  }

  /**
   * Writes the same colon-separated form the constructor parses; identical entries collapse into
   * one in the set.
   */
  public void saveTaskModes(ArrayList<SavedTaskMode> tasks) {
    HashSet<String> serialized = new HashSet<>();
    for (SavedTaskMode task : tasks)
      serialized.add(task.taskId + ":" + task.userId + ":" + task.state + ":" + task.firstActiveTime);
    // commit writes synchronously and returns false on failure. That failure becomes an exception,
    // so callers do not go on without the original modes stored.
    if (!prefs.edit().putStringSet(KEY_TASKS, serialized).commit())
      throw new IllegalStateException("Could not save original task mode");
  }

  public boolean isAdapted(int persistentId) {
    // Requires API 27 via MapLaunchHelper.isOreoMr1, uid 1000, a positive id equal to
    // adaptedTaskId, and a non-null adaptationCheck that returns true.
    return MapLaunchHelper.isOreoMr1() && android.os.Process.myUid() == 1000
        && persistentId > 0 && persistentId == adaptedTaskId
        && adaptationCheck != null && adaptationCheck.getAsBoolean();
  }

  public ArrayList<TaskModeTarget> captureTaskModes() throws IllegalAccessException, NoSuchFieldException {
    if (!(MapLaunchHelper.isOreoMr1() && android.os.Process.myUid() == 1000))
      throw new IllegalStateException("Minimap task adaptation is API 27 system-only");
    Context systemContext = context;
    TaskStackSnapshot snapshots = TaskStackSnapshot.snapshot(systemContext);
    boolean reliable = snapshots.supported;
    // An unsupported snapshot aborts the capture rather than yielding an empty list.
    if (!reliable) throw new IllegalStateException("Task snapshot unavailable");
    Bundle snapshot = new Bundle();
    snapshot.putBoolean("reliable", reliable);
    ArrayList<?> displayList = snapshots.displayIdList;
    int size = displayList.size();
    int[] displayValues = new int[size];
    int[] taskValues = new int[size];
    String[] packageValues = new String[size];
    // The three snapshot lists are read by index up to the display list's size, and a null package
    // name becomes an empty string.
    for (int i = 0; i < size; ++i) {
      displayValues[i] = (Integer) displayList.get(i);
      taskValues[i] = (Integer) snapshots.taskIdList.get(i);
      ArrayList<?> packageList = snapshots.packageNameList;
      packageValues[i] = packageList.get(i) != null ? (String) packageList.get(i) : "";
    }
    snapshot.putIntArray("d", displayValues);
    snapshot.putIntArray("t", taskValues);
    snapshot.putStringArray("p", packageValues);
    int[] taskIds = snapshot.getIntArray("t");
    int[] displayIds = snapshot.getIntArray("d");
    String[] packages = snapshot.getStringArray("p");
    if (taskIds == null || displayIds == null || packages == null
        || taskIds.length != displayIds.length || taskIds.length != packages.length)
      throw new IllegalStateException("Invalid task snapshot");
    ActivityManager activityManager = systemContext.getSystemService(ActivityManager.class);
    if (activityManager == null) throw new IllegalStateException("ActivityManager unavailable");
    List<ActivityManager.RecentTaskInfo> recentTasks =
        activityManager.getRecentTasks(128, ActivityManager.RECENT_WITH_EXCLUDED);
    HashMap<Integer, Integer> activeDisplays = new HashMap<>();
    // Maps each task id of the target package in the snapshot to its display id; a repeated task
    // id keeps its last display.
    for (int i = 0; i < taskIds.length; ++i)
      if ("com.autonavi.minimap".equals(packages[i]))
        activeDisplays.put(taskIds[i], displayIds[i]);
    ArrayList<TaskModeTarget> targets = new ArrayList<>();
    HashSet<Integer> foundActive = new HashSet<>();
    for (ActivityManager.RecentTaskInfo info : recentTasks) {
      if (info.baseIntent == null || info.baseIntent.getComponent() == null
          || !"com.autonavi.minimap".equals(
              info.baseIntent.getComponent().getPackageName())) continue;
      // userId, resizeMode and firstActiveTime are read by public field name through reflection,
      // and a missing field throws NoSuchFieldException.
      int userId = ActivityManager.RecentTaskInfo.class.getField("userId").getInt(info);
      if (userId != 0) continue;
      int resizeMode = ActivityManager.RecentTaskInfo.class.getField("resizeMode").getInt(info);
      long firstTime = ActivityManager.RecentTaskInfo.class.getField("firstActiveTime").getLong(info);
      int taskId = info.persistentId;
      // Tasks of other packages or users are skipped, but an unusable id or first-active time in
      // the target package fails the whole capture.
      if (taskId < 0 || firstTime <= 0) throw new IllegalStateException("Target task identity unavailable");
      Integer displayId = activeDisplays.get(taskId);
      if (displayId != null) foundActive.add(taskId);
      // Tasks absent from the snapshot get display -1.
      targets.add(new TaskModeTarget(taskId, displayId == null ? -1 : displayId,
          userId, resizeMode, firstTime));
    }
    // Every snapshot task must also be found in recents. For example, snapshot task 42 on display
    // 0 missing from recents throws, with both sets in the message.
    if (!foundActive.containsAll(activeDisplays.keySet()))
      throw new IllegalStateException("Target task metadata unavailable activeDisplays="
          + activeDisplays + " foundActive=" + foundActive);
    return targets;
  }

  public static void applyResizeMode(int taskId, int mode) throws ClassNotFoundException,
      IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    // Uses the same API 27 and uid 1000 guard as captureTaskModes. It then passes the
    // setTaskResizeable name, its two int parameter types, taskId and mode to
    // MathUtil.invokeActivityManager.
    if (!(MapLaunchHelper.isOreoMr1() && android.os.Process.myUid() == 1000))
      throw new IllegalStateException("Minimap task adaptation is API 27 system-only");
    MathUtil.invokeActivityManager("setTaskResizeable", new Class<?>[] {int.class, int.class}, taskId, mode);
  }
}
