/*
 * Immutable record of one task in a stack: its display, task ID, package name and user ID.
 */
package app.engine;

/** 栈里的一个任务。 */
public final class StackEntry {
    public final int displayId;
    public final int taskId;
    public final String packageName;
    public final int userId;

    public StackEntry(int displayId, int taskId, String packageName, int userId) {
        this.displayId = displayId;
        this.taskId = taskId;
        this.packageName = packageName;
        this.userId = userId;
    }
}
