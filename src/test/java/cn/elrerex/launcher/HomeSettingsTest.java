/*
 * Robolectric tests of the home screen following its settings. Covered are the island's song and
 * lyric display, the status bar and screen options, and the status text colour chosen against the
 * wallpaper. Settings pages are opened through AccountServicesTest.open and changed with tap, and
 * each check reads the home activity's fields afterwards. startHome stores the controller that the
 * @After method destroys, so every test must start home through startHome.
 */
package cn.elrerex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class HomeSettingsTest {

    /**
     * Set only by startHome; endHome destroys it after each test.
     */
    private ActivityController<HomeActivity> controller;

    private HomeActivity startHome() {
        controller = HomeFirstRunTest.startHome();
        return controller.get();
    }

    @After
    public void endHome() {
        controller.destroy();
    }

    /**
     * Finds the view showing text, then climbs to the first clickable ancestor, since labels often
     * sit inside a clickable row. It clicks that view and drains the main looper.
     */
    public static void tap(View root, String text) {
        View v = SettingsActivityTest.find(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background lookups finish and the main looper catch up, until the island reads want. */
    public static void waitForIsland(HomeActivity home, String want) throws InterruptedException {
        // At most 100 rounds, each sleeping 20 ms of real time and then running 200 ms of looper
        // time. The sleep lets background lookups run on their threads, and idleFor runs the
        // results they posted. contentEquals compares the String with the label's CharSequence
        // without converting it.
        for (int i = 0; i < 100 && !want.contentEquals(home.islandView.label.getText()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // The final assertEquals fails with both texts shown when the loop ran out before the
        // label matched.
        assertEquals(want, home.islandView.label.getText().toString());
    }

    @Test
    public void theIslandShowsThePlayingSongThenItsLyricLineChosenFromItsLongPressMenu() throws Exception {
        YecaiApp app = YecaiApp.instance;
        // The metadata carries a "lyric" text of three timed lines. The playback position is 1000
        // ms, which falls between the [00:00.00] and [04:00.00] lines, so the lyric shown later is
        // the first line.
        MediaSession session = new MediaSession(app, "player");
        MediaController player = session.getController();
        shadowOf(player).setPackageName("com.example.music");
        shadowOf(player).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "晴天").putString(MediaMetadata.METADATA_KEY_ARTIST, "周杰伦")
                .putText("lyric", "[00:00.00]故事的小黄花\n[04:00.00]从出生那年就飘着\n[04:10.00]童年的荡秋千").build());
        shadowOf(player).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 1000, 1f).build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(player);
        // The controller is registered and the bridge loads the active sessions before home
        // starts, so home sees a song already playing.
        app.bridge.loadActiveSessions();
        HomeActivity home = startHome();
        // By default the island only shows tips, in the status bar.
        assertSame(home.statusBar.centerView, home.islandView);
        // Invisible even though a song is playing: showing the song has to be switched on first.
        assertEquals(View.INVISIBLE, home.islandView.getVisibility());

        tap(AccountServicesTest.open("island").container, "显示歌名");
        // The expected label is the note sign, two spaces, then the title and artist joined by " ·
        // ".
        waitForIsland(home, "♪  晴天 · 周杰伦");
        assertEquals(View.VISIBLE, home.islandView.getVisibility());
        assertEquals("song", home.dashboard.popupBar.mode);

        // A long press on the island opens its menu; 显示歌词 there switches it to the lyric line.
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is dispatched; 600 ms of looper time with no up event lets the long
        // press fire.
        home.islandView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(home.menuSheet.isOpen());
        // The first entry shows the current setting, and tapping it offers the choices, among them
        // 显示歌词.
        tap(home.menuSheet, "显示内容：显示歌名");
        tap(home.menuSheet, "显示歌词");
        // At position 1000 ms this is the [00:00.00] line.
        waitForIsland(home, "♪  故事的小黄花");
    }

    @Test
    public void theStatusBarAndTheScreenOptionsFollowTheScreenSection() {
        HomeActivity home = startHome();
        // Defaults: the status bar with the island in it, full screen, the orientation left to the sensor.
        assertSame(home.rootLayout, home.statusBar.getParent());
        // The fullscreen default is read from the window's flags.
        assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, home.getRequestedOrientation());

        SettingsActivity settings = AccountServicesTest.open("screen");
        tap(settings.container, "状态栏");
        // With the status bar off, the field is null and the island moves to freeIsland.
        assertNull(home.statusBar);
        assertSame(home.freeIsland, home.islandView);
        tap(settings.container, "竖屏");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.getRequestedOrientation());
        // The 都不 choice clears FLAG_FULLSCREEN.
        tap(settings.container, "都不");
        assertEquals(0, home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        tap(settings.container, "状态栏");
        // At mdpi a density of 1 makes the 52 option give a layout height of 52 px.
        tap(settings.container, "52");
        assertSame(home.statusBar.centerView, home.islandView);
        assertEquals(52, home.statusBar.getLayoutParams().height);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theStatusBarTextTakesTheColourThatReadsOnTheWallpaper() throws Exception {
        HomeActivity home = startHome();
        // The default wallpaper is light: dark text.
        assertFalse(home.statusBar.lightText);
        tap(AccountServicesTest.open("wall").container, "星空");
        // Polls until lightText turns true after the 星空 wallpaper is chosen, since the check runs
        // after background work.
        AccountServicesTest.await(() -> home.statusBar.lightText);
    }
}
