/*
 * Immutable snapshot of one playback report from the media centre. Only progressAt computes
 * anything, and it reads state, pauseTime, playTime, progress and duration together.
 */
package app.action;

import android.net.Uri;

/** 车机媒体中心报来的一次播放信息；进度按 elapsedRealtime 推算。 */
public final class PlaybackInfo {
    public final String packageName, album, title, artist, subtitle;
    // Whole-song lyrics text.
    public final String lyrics;
    public final String currentLine;
    public final Uri coverUri;
    public final long duration;
    /** 媒体中心的播放状态，1 = 在放。 */
    public final int state;
    public final long pauseTime, startTime;
    /** 在放时 progressAt(now) = now - playTime；停着时进度停在 progress。 */
    public final long playTime, progress;

    public PlaybackInfo(String packageName, String album, String title, String artist, String subtitle, String lyrics,
                        String currentLine, Uri coverUri, long duration, int state, long pauseTime, long startTime,
                        long playTime, long progress) {
        this.packageName = packageName;
        this.album = album;
        this.title = title;
        this.artist = artist;
        this.subtitle = subtitle;
        this.lyrics = lyrics;
        this.currentLine = currentLine;
        this.coverUri = coverUri;
        this.duration = duration;
        this.state = state;
        this.pauseTime = pauseTime;
        this.startTime = startTime;
        this.playTime = playTime;
        this.progress = progress;
    }

    public boolean isPlaying() {
        return state == 1;
    }

    public boolean hasTitle() {
        return title != null && !title.trim().isEmpty();
    }

    /** now 时的播放进度（毫秒），不超过时长。 */
    public long progressAt(long now) {
        // Progress runs on from playTime only while state is 1 and pauseTime is negative;
        // otherwise the stored progress is used. The result is then capped at duration when
        // duration is positive, and floored at 0. With playTime 1000, now 61000 and duration
        // 50000, the result is 50000.
        long p = isPlaying() && pauseTime < 0L ? now - playTime : progress;
        if (duration > 0L) p = Math.min(p, duration);
        return Math.max(0L, p);
    }

}
