/*
 * Records the highest and lowest dB value for each 10-second bucket, keeping six buckets. When a
 * sample lands in a newer bucket, the arrays shift left and the rightmost slot starts empty (NaN).
 */
package app.voice;

/**
 * 1×6 滑动窗口电平记录：每列覆盖 10 秒，保存最近 6 列（60 秒）每列内电平的最大值和最小值。
 * 最右一列是当前正在写的列。
 */
public final class LevelWindow {
    //前 5 列是已结束的桶，最右一格 = 正在写的桶（随采样实时更新）。
    public final double[] maxLevels = new double[6];
    public final double[] minLevels = new double[6];
    /**
     * -1 means no sample yet. Otherwise it holds nowMs / 10000 of the latest sample.
     */
    public long windowIndex = -1;

    public final synchronized void add(double db, long nowMs) {
        long w = nowMs / 10000L;
        if (w != windowIndex) {
            if (windowIndex < 0) {
                windowIndex = w;
                for (int i = 0; i < 6; i++) {
                    maxLevels[i] = minLevels[i] = Double.NaN;
                }
            } else {
                // The window shifts once per elapsed bucket, capped at 6, which clears every
                // column. For example, moving from bucket 100 to 103 shifts three times. A clock
                // that goes backwards gives a negative delta, so nothing shifts.
                long delta = Math.min(6, w - windowIndex);
                for (int i = 0; i < delta; i++) {
                    System.arraycopy(maxLevels, 1, maxLevels, 0, 5);
                    System.arraycopy(minLevels, 1, minLevels, 0, 5);
                    maxLevels[5] = Double.NaN;
                    minLevels[5] = Double.NaN;
                }
                windowIndex = w;
            }
        }
        //更新当前列的最大/最小值，空列直接取本次采样。
        maxLevels[5] = Double.isNaN(maxLevels[5]) ? db : Math.max(maxLevels[5], db);
        minLevels[5] = Double.isNaN(minLevels[5]) ? db : Math.min(minLevels[5], db);
    }
}
