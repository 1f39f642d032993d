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
            String title = info.title, artist = info.artist, album = info.album,
                    source = info.source, pkg = info.packageName, mediaId = info.mediaId, extra = info.extra;
            long dur = info.duration, elapsedRealtime = SystemClock.elapsedRealtime();
            float speed = info.speed, volume = info.volume;
            int mode = info.mode;
            boolean playing = info.playing;
            // PlaybackInfo is rebuilt with only position and timestamp changed; the timestamp lets
            // playback position be extrapolated later.
            c.lastInfo = new PlaybackInfo(title, artist, album, dur, playing, speed, volume, mode, source, pkg, pos, elapsedRealtime, mediaId, extra);
            // The log line is written only on the first progress callback.
            if (!c.loading) {
                c.loading = true;
                c.log("有进度回调");
            }
        }
    }
}
