/*
 * Holds an untyped list of items together with the timestamp given at construction.
 */
package app.action;

import java.util.ArrayList;

/** 待处理的条目及其创建时间。 */
public final class PendingQueue {
    public final ArrayList items = new ArrayList<>();
    public final long time;

    public PendingQueue(long ts) {
        time = ts;
    }
}
