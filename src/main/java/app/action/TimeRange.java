/*
 * Immutable labelled interval; end is clamped to start, so (100, 50) stores end 100.
 */
package app.action;

/** 带标签的时间区间，end 不早于 start。 */
public final class TimeRange {
    public final long start, end;
    public final String label;

    public TimeRange(long start, long end, String label) {
        this.start = start;
        this.end = Math.max(start, end);
        this.label = label;
    }

}
