package app.voice;

import java.util.ArrayList;

public final class PauseTimingReport {
    public boolean finished;
    public int cursorMs = -1;
    public int targetMs = -1;
    public boolean hasStart;
    public final ArrayList<int[]> segments = new ArrayList<>();
    public int openSegmentStart = -1;

    /**
     * Takes the last segment overlapping cursorMs to targetMs, or else an open segment that began
     * by targetMs. It then reports the first problem in this order: too much lead, too much tail,
     * another segment of at least 300 ms, or speech continuing past targetMs.
     */
    public final String describeTiming(boolean forDefaultPause) {
        if (cursorMs < 0 || !hasStart) return null;
        int[] hit = null;
        for (int[] seg : segments) {
            if (seg[0] <= targetMs && seg[1] >= cursorMs) hit = seg;
        }
        if (hit == null && openSegmentStart >= 0 && openSegmentStart <= targetMs) {
            hit = new int[]{openSegmentStart, Integer.MAX_VALUE};
        }
        if (hit == null) return null;
        int leading = cursorMs - hit[0];
        int leadMin = forDefaultPause ? 800 : 500;
        // Example: a hit of [200, 1500] with cursorMs 1000 gives a leading value of 800, which is
        // reported only when forDefaultPause is false.
        if (leading > leadMin) {
            return "前面多 " + leading + " 毫秒";
        }
        int trailing = hit[1] - targetMs;
        if (hit[1] != Integer.MAX_VALUE && trailing > 400) {
            return "后面多 " + trailing + " 毫秒";
        }
        for (int[] seg : segments) {
            if (seg == hit) continue;
            if (seg[1] - seg[0] >= 300 && !(forDefaultPause && seg[0] < 300 && seg[1] <= 700
                    && seg[1] <= cursorMs)) {
                return "另外还有一截 " + seg[0] + "–" + seg[1];
            }
        }
        if (openSegmentStart > targetMs) {
            return "说完这句还在接着说";
        }
        return null;
    }
}
