/*
 * Drives the pet's lyric text. Mode 0 is a self-rescheduling tick: it reads the media session and
 * lyric position, picks text for WeatherState, and flashes the visible CardImage on each new lyric
 * line. Any other mode clears the text.
 */
package app.pet;

import android.os.Handler;
import android.os.SystemClock;

import app.action.LyricController;
import app.action.MediaSessionHub;
import app.desktop.LayoutConfig;
import cn.elrerex.launcher.YecaiApp;

public final class PetTicker implements Runnable {
    public final PetSyncController owner;
    public final int mode;

    public PetTicker(PetSyncController owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        PetSyncController sync = this.owner;
        switch (mode) {
            case 0:
                if (!sync.enabled) return;
                YecaiApp app = YecaiApp.instance;
                LayoutConfig layout = app != null && app.initialized ? app.ruleEngine.getRecipe() : null;
                Handler handler = sync.handler;
                Runnable tickTask = sync.tickTask, hideTask = sync.hideTask;
                // With pet lyrics off or the app not initialized, any pending hide is dropped, the
                // text is cleared, and polling slows to every 2 s.
                if (layout == null || !layout.petLyrics) {
                    handler.removeCallbacks(hideTask);
                    sync.lyricShown = false;
                    WeatherState.setText(null);
                    handler.postDelayed(tickTask, 2000);
                    return;
                }
                MediaSessionHub source = sync.source;
                String title = source.getCurrentTitle();
                if (!source.isPlayingState() || title == null) {
                    // Here lyricShown means a hide is already queued. When playback stops, pinned
                    // text is cleared 3 s later, and this is queued only once per pause.
                    if (WeatherState.pinnedText != null && !sync.lyricShown) {
                        sync.lyricShown = true;
                        handler.postDelayed(hideTask, 3000);
                    }
                    handler.postDelayed(tickTask, 2000);
                    return;
                }
                handler.removeCallbacks(hideTask);
                sync.lyricShown = false;
                long now = SystemClock.uptimeMillis();
                String key = source.getCurrentPackage() + "|" + title;
                if (!key.equals(sync.lastLyricKey)) {
                    // A song change restarts the 3 s title window. For the first song seen, the
                    // start is back-dated by 3 s, so no title is shown.
                    sync.lastLyricChange = sync.lastLyricKey == null ? now - 3000 : now;
                    sync.lastLyricKey = key;
                }
                long pos = source.getPosition() + layout.lyricOffsetMs;
                LyricController lyrics = sync.lyricSource;
                String[] pair = lyrics.currentLyricPair(pos);
                String lyric = pair == null ? null : pair[0];
                String songName = lyrics.songTitle == null ? title : lyrics.songTitle;
                String info = songName;
                String artist = source.getArtist();
                // 换歌后 3 秒内显示歌名和歌手, 之后显示当前歌词
                boolean fresh = now - sync.lastLyricChange < 3000;
                String shown = null;
                if (fresh && !info.trim().isEmpty()) {
                    String line = "♪ " + info.trim();
                    if (artist != null && !artist.trim().isEmpty())
                        line += " · " + artist.trim();
                    shown = line;
                } else if (lyric != null && !lyric.trim().isEmpty()) {
                    shown = "♪ " + lyric.trim();
                }
                WeatherState.setText(shown);  // null=关
                // Flashes only for a new, non-empty line outside the title window while a card is
                // visible; levels 0.55, 0, 0.45 and 0 are posted at 0, 140, 280 and 420 ms.
                if (shown != null && lyric != null && !lyric.isEmpty() && !lyric.equals(sync.lastLyric) && now - sync.lastLyricChange >= 3000 && WeatherState.findVisibleCard() != null) {
                    CardImage view = WeatherState.findVisibleCard();
                    if (view != null) {
                        float[] steps = {0.55F, 0.0F, 0.45F, 0.0F};
                        for (int i = 0; i < steps.length; i++) {
                            float level = steps[i];
                            handler.postDelayed(new PetFader(view, level, 0), i * 140L);
                        }
                    }
                }
                sync.lastLyric = lyric;
                // Ticks every 300 ms while a card is visible, and every 2 s otherwise.
                handler.postDelayed(tickTask, WeatherState.findVisibleCard() != null ? 300 : 2000);
                return;
            default:
                sync.lyricShown = false;
                WeatherState.setText(null);
                return;
        }
    }
}
