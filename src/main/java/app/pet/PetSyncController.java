/*
 * Main-thread bridge from media and lyric updates to PetTicker. While enabled, both update
 * callbacks reschedule tickTask on a main-looper Handler. Because tickTask reposts itself,
 * removing it before posting keeps a single tick chain. hideTask clears the lyric text, and the
 * lastLyric fields and lyricShown carry state between ticks.
 */
package app.pet;

import android.os.Handler;
import android.os.Looper;

import app.action.LyricController;
import app.action.MediaSessionHub;
import app.action.Updatable;
import app.action.Updatable2;

public final class PetSyncController implements Updatable2, Updatable {
    public final MediaSessionHub source;
    public final LyricController lyricSource;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final PetTicker tickTask = new PetTicker(this, 0), hideTask = new PetTicker(this, 1);
    public String lastLyric;           // 上一次看到的歌词
    public String lastLyricKey;        // 包名|歌名, 用来判断是否换歌
    public long lastLyricChange;
    public boolean lyricShown;
    public boolean enabled;

    public PetSyncController(MediaSessionHub source, LyricController lyricSource) {
        this.source = source;
        this.lyricSource = lyricSource;
    }

    @Override
    public final void onUpdate() {
        if (enabled) {
            handler.removeCallbacks(tickTask);
            handler.post(tickTask);
        }
    }

    @Override
    public final void update() {
        if (enabled) {
            handler.removeCallbacks(tickTask);
            handler.post(tickTask);
        }
    }

}
