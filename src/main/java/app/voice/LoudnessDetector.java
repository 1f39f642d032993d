/*
 * Decides from per-frame dB levels, fed one at a time to process, when to stop listening and
 * whether speech was heard. The first three samples set a baseline, capped at -45. Speech ends
 * after eight quiet samples in a row, and timeouts end streams that stay silent or never go quiet.
 */
package app.voice;

public final class LoudnessDetector {
    public final int timeoutSamples;
    public final boolean relaxedExit;

    public double baselineDb;
    public int sampleCount;
    public int loudStart = -1;
    public int quietCount;
    public int lastLoudSample;

    public LoudnessDetector(int timeoutSamples, boolean relaxedExit) {
        this.timeoutSamples = timeoutSamples;
        this.relaxedExit = relaxedExit;
    }

    // 0 = continue, 1 = stop after speech (loudStart set), 2 = stop without speech (loudStart not set)
    public final int process(double db) {
        sampleCount++;

        if (sampleCount <= 3) {
            baselineDb = (sampleCount == 1) ? db : Math.min(baselineDb, db);
            if (sampleCount == 3) baselineDb = Math.min(baselineDb, -45.0);
            if (db > -35.0) {
                if (loudStart < 0) loudStart = sampleCount - 1;
                lastLoudSample = sampleCount;
            }
            return 0;
        }

        // Example: a baseline of -60 gives a threshold of -50, and a baseline of -45 gives -35.
        if (db > Math.max((double) baselineDb + 10.0, -50.0)) {
            if (loudStart < 0) loudStart = sampleCount - 1;
            quietCount = 0;
            lastLoudSample = sampleCount;
        } else if (loudStart >= 0) {
            quietCount++;
        }

        // Loudness that started at the first sample and lasted no later than the third is
        // forgotten once two later samples pass without loudness.
        if (relaxedExit && loudStart == 0 && lastLoudSample <= 3 && sampleCount - lastLoudSample >= 2) {
            loudStart = -1;
            quietCount = 0;
        }

        if (loudStart >= 0 && quietCount >= 8) return 1;

        if (loudStart < 0 && sampleCount >= timeoutSamples) return 2;
        // Hard cap: with timeoutSamples at 150, every stream ends by sample 200.
        if (sampleCount >= Math.max(0, timeoutSamples - 50) + 100) {
            return loudStart < 0 ? 2 : 1;
        }
        return 0;
    }
}
