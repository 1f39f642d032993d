/*
 * Pairs a saved resizeMode with the task identity fields that matches compares.
 */
package app.engine;

/** 改动前记下的任务原来的 resizeMode（state）。 */
public final class SavedTaskMode {
    public final int taskId;
    public final int userId;
    public final int state;
    public final long firstActiveTime;

    public SavedTaskMode(int taskId, int userId, int state, long firstActiveTime) {
        this.taskId = taskId;
        this.userId = userId;
        this.state = state;
        this.firstActiveTime = firstActiveTime;
    }

    /** 还是同一个任务：id、用户和首次活动时间都相同。 */
    public boolean matches(TaskModeTarget t) {
        // TaskModeTarget keeps the user ID in state and firstActiveTime in startedAt; a reused
        // task ID with a different start time does not match.
        return t != null && t.taskId == taskId && t.state == userId && t.startedAt == firstActiveTime;
    }
}
