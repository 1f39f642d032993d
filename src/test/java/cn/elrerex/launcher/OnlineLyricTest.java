/*
 * Drives the online lyric lookup end to end against a StubServer run for each test. The play
 * helper updates the lyric rules from the lyrics settings page, starts home, and registers a media
 * controller that plays the given title, artist and duration. It then waits for the app's lyric
 * controller to settle and returns it. One test checks the lines shown for a matched song at a
 * playback position; the other checks the status text for a song that finds no lyric.
 */
package cn.elrerex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import app.action.LyricController;
import stubs.StubServer;

/** The lyric of a playing song comes from the online search the cloud's lyric rules point at. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class OnlineLyricTest {
    /**
     * Starts a StubServer around each test; play asks for the rules only once it is running.
     */
    @Rule
    public final StubServer.Running stub = new StubServer.Running();

    /**
     * The lyrics page's "从云端更新规则" fetches the rules (the server starts after the application, so its own daily
     * sync can't reach it), then home starts and a player plays the song; returns the lyric controller that the cards read, once found.
     */
    private static LyricController play(String title, String artist, long durationMs) throws Exception {
        SettingsActivity settings = AccountServicesTest.open("lyrics");
        YecaiApp app = (YecaiApp) settings.getApplication();
        HomeSettingsTest.tap(settings.getWindow().getDecorView(), "更多设置  ▾");
        settle();
        HomeSettingsTest.tap(settings.getWindow().getDecorView(), "从云端更新规则");
        // Waits up to 50 settle rounds, about 5 s, for the rules version to move off 0, which
        // marks the update as arrived.
        for (int i = 0; i < 50 && app.manager.settings.version == 0; i++) settle();
        HomeActivity home = HomeFirstRunTest.startHome().get();
        // The controller gets a player package name, then metadata and a playing state, all set
        // before it is handed to the session manager.
        MediaController controller = new MediaSession(app, "player").getController();
        shadowOf(controller).setPackageName("com.netease.cloudmusic");
        shadowOf(controller).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs).build());
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f)
                .setActions(PlaybackState.ACTION_PLAY_PAUSE).build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
        // Right after the controller is added, the bridge is asked to load the active sessions so
        // it picks this one up.
        app.bridge.loadActiveSessions();
        // Keeps waiting, for at most 100 rounds, while there is no session key, a fetch is
        // running, or there is neither a status text nor any lyric; since && binds tighter than
        // ||, the last two checks form one condition.
        for (int i = 0; i < 100 && (app.manager.sessionKey == null || app.manager.fetching
                || app.manager.describeStatus() == null && !app.manager.hasLyrics()); i++) settle();
        // One extra round so work posted by the final state change runs before the controller is
        // returned.
        settle();
        return app.manager;
    }

    /**
     * Sleeps 100 ms of real time for background threads, then advances the main looper by 100 ms
     * to run any posted work due in that window.
     */
    private static void settle() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void aSongOfTheCatalogueShowsTheLinesOfItsOnlineLyric() throws Exception {
        LyricController lyrics = play("晚风里的车灯", "野菜乐队", 96000);
        assertEquals("在线歌词", lyrics.lyricSource);
        // At 7000 ms into the 96 s song, the pair must be exactly these two lines, in this order.
        assertArrayEquals(new String[]{"车灯一盏一盏亮起来", "收音机里放着老歌"}, lyrics.currentLyricPair(7000));
    }

    @Test
    public void aSongOutsideTheCatalogueSaysNoLyricWasFound() throws Exception {
        LyricController lyrics = play("不在曲库里的歌", "无名", 180000);
        assertFalse(lyrics.hasLyrics());
        // A miss leaves no lyric and a status text naming both sources that were searched.
        assertEquals("酷狗、网易云没有这首的歌词", lyrics.describeStatus());
    }
}
