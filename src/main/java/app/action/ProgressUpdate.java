/*
 * Posted to the client's work handler; it rebuilds the client's last PlaybackInfo with the new
 * position, and drops the update when there is no playback info yet.
 */
package app.action;

import android.os.SystemClock;

/** 收到进度回调：把进度和时间戳写进最新的播放信息，第一次收到时记一笔日志。 */
public final class ProgressUpdate implements Runnable {
    public final MediaControllerStub stub;
    public final long pos;

    public ProgressUpdate(MediaControllerStub stub, long pos) {
        this.stub = stub;
        this.pos = pos;
    }

    @Override
    public final void run() {
        MediaCenterClient c = stub.controller;
        PlaybackInfo info = c.lastInfo;
        long pos = this.pos;
        if (info != null) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // The second-to-last field is the implied start time, elapsedRealtime minus position:
            // at now 100,000 ms and pos 30,000 it is 70,000.
            c.lastInfo = new PlaybackInfo(info.packageName, info.album, info.title, info.artist, info.subtitle, info.lyrics, info.currentLine,
                    info.coverUri, info.duration, info.state, info.pauseTime, info.startTime, elapsedRealtime - pos, pos);
            // loading acts as a once-only flag, so the log line is written only on the first
            // progress update.
            if (!c.loading) {
                c.loading = true;
                c.log("有进度回调");
            }
        }
    }
}
