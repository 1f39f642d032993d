/*
 * Immutable record of one recent task; its taskId, state and startedAt are the fields that
 * SavedTaskMode.matches compares.
 */
package app.engine;

/** 最近任务里的一个任务：state 是它的 userId，mode 是它的 resizeMode，startedAt 是 firstActiveTime。 */
public final class TaskModeTarget {
    public final int taskId;
    public final int displayId;
    public final int state;
    public final int mode;
    public final long startedAt;

    public TaskModeTarget(int taskId, int displayId, int state, int mode, long startedAt) {
        this.taskId = taskId;
        this.displayId = displayId;
        this.state = state;
        this.mode = mode;
        this.startedAt = startedAt;
    }
}
