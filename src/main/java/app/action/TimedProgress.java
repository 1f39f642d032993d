/*
 * Holds one lyric line with its split text, index and time window, and maps a time to a fraction
 * of that window.
 */
package app.action;

/**
 * 一句歌词：拆分后的文字、序号、时间窗口和附带的行数据。
 */
public final class TimedProgress {
    public final String[] labels;
    public final int index;
    /** [startTime, endTime) 是这句的窗口。 */
    public final long startTime;
    public final long endTime;
    public final LyricLines target;

    public TimedProgress(String[] labels, int index, long startTime, long endTime, LyricLines target) {
        this.labels = labels;
        this.index = index;
        this.startTime = startTime;
        this.endTime = endTime;
        this.target = target;
    }

    /** 返回 m 在窗口中的进度，限制在 [0,1]；窗口无效时返回 1.0。 */
    public final float progressAt(long m) {
        // The invalid-window check also keeps the division below from dividing by zero.
        if (startTime < 0 || endTime <= startTime) return 1.0f;
        // Example: with a window of 1000 to 3000, m = 2500 gives 1500 / 2000 = 0.75, and m = 500
        // gives -0.25, which the next line clamps to 0.
        float f = (float) (m - startTime) / (float) (endTime - startTime);
        return Math.max(0.0f, Math.min(1.0f, f));
    }
}
