/*
 * Accumulates playing time across play and pause changes: startedAt marks the running span, with 0
 * meaning paused, and totalPlayed sums the closed spans.
 */
package app.action;

import android.graphics.Bitmap;

public final class PlayTimer {
    public String title;
    public String artist;
    public Bitmap cover;
    public long totalPlayed;
    public long startedAt;

    public final void updatePlayState(long now, boolean playing) {
        if (playing && startedAt == 0) {
            startedAt = now;
        } else if (!playing && startedAt != 0) {
            // A negative span, from now being earlier than startedAt, adds zero.
            totalPlayed += Math.max(0, now - startedAt);
            startedAt = 0;
        }
    }
}
