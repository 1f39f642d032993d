/*
 * Holds one task snapshot as plain fields: version, flags and count, plus parallel arrays of task
 * ids, package names and task types stored without copying. It also has three mutable indexes that
 * start at -1.
 */
package app.engine;

public final class TaskSnapshotData {
  public final int snapshotVersion, snapshotFlags, snapshotCount;
  public final int[] taskIds, taskTypes;
  public final String[] packageNames;
  public int primaryIndex = -1, secondaryIndex = -1, tertiaryIndex = -1;

  public TaskSnapshotData(int version, int flags, int count, int[] taskIds,
      String[] packageNames, int[] taskTypes) {
    this.snapshotVersion = version;
    this.snapshotFlags = flags;
    this.snapshotCount = count;
    this.taskIds = taskIds;
    this.packageNames = packageNames;
    this.taskTypes = taskTypes;
  }
}
