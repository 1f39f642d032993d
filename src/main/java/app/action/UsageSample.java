/*
 * Mutable holder pairing one package name with start, end and count arrays.
 */
package app.action;

/**
 * 用量事件快照。
 */
public final class UsageSample {
    public String packageName;
    public long[] startTimes;
    public long[] endTimes;
    public int[] eventCounts;
}
