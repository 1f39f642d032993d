/*
 * Holds one stack's display, position, user and task arrays as final fields. Three index fields
 * stay mutable so they can be filled after construction, and primaryIndex starts at -1.
 */
package app.engine;

/** 旧系统 ActivityManager.StackInfo 的一份拷贝；taskIds 从栈底到栈顶。 */
public final class StackRecord {
    public final int displayId;
    public final int position;
    public final int userId;
    public final int[] taskIds;
    public final String[] taskNames;
    public final int[] taskUserIds;
    /** stackId，读不到为 -1 */
    public int primaryIndex = -1;
    /** 栈的宽、高 */
    public int secondaryIndex;
    public int tertiaryIndex;

    public StackRecord(int displayId, int position, int userId, int[] taskIds, String[] taskNames, int[] taskUserIds) {
        this.displayId = displayId;
        this.position = position;
        this.userId = userId;
        this.taskIds = taskIds;
        this.taskNames = taskNames;
        this.taskUserIds = taskUserIds;
    }
}
