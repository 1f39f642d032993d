/*
 * Drives the lyric source setting end to end. The test registers a playing session for a player,
 * with title and artist in its metadata, and starts the home activity. Through the settings pages
 * it turns lyrics on and sets this player's lyric source to notification text. Each media
 * notification the listener then receives must show its content text as the current lyric line on
 * the home island. Helpers from other test classes start home, open settings pages, tap labelled
 * views and wait for the island text.
 */
package cn.elrerex.launcher.system;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import cn.elrerex.launcher.AccountServicesTest;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.HomeFirstRunTest;
import cn.elrerex.launcher.HomeSettingsTest;
import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.YecaiApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class NotificationLyricModeTest {

    @Test
    public void aPlayerInNotificationTextModeGivesEachNotificationsTextAsTheLyricLine() throws Exception {
        YecaiApp app = (YecaiApp) RuntimeEnvironment.getApplication();
        String pkg = "com.example.player";
        MediaSession session = new MediaSession(app, "player");
        MediaController controller = session.getController();
        shadowOf(controller).setPackageName(pkg);
        // Here the session has real metadata, so the title and artist come from the session, not
        // the notification.
        shadowOf(controller).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "晴天")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "周杰伦").build());
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1f).setActions(PlaybackState.ACTION_PLAY_PAUSE).build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
        app.bridge.loadActiveSessions();
        // Lets the bridge's session loading finish before home starts and reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<HomeActivity> started = HomeFirstRunTest.startHome();
        HomeActivity home = started.get();
        // Lyrics must be shown on the island first, or no line would appear there.
        HomeSettingsTest.tap(AccountServicesTest.open("island").container, "显示歌词");
        // The lyric page's 歌词来源 for this player: 通知文字.
        SettingsActivity lyrics = AccountServicesTest.open("lyrics");
        // The source choice sits behind this expander, so it is tapped before the option.
        HomeSettingsTest.tap(lyrics.container, "更多设置  ▾");
        HomeSettingsTest.tap(lyrics.container, "通知文字");

        LyricNotificationListener listener = Robolectric.buildService(LyricNotificationListener.class).create().get();
        for (String line : new String[]{"故事的小黄花", "从出生那年就飘着"}) {
            Notification n = new Notification.Builder(app, "media").setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle("晴天").setContentText(line)
                    .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken())).build();
            // Both lines reuse notification id 1, so each post updates the same notification, as a
            // player would.
            listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, n,
                    Process.myUserHandle(), null, 0));
            // The island shows the line behind a note sign and two spaces. The wait lets each line
            // appear before the next post.
            HomeSettingsTest.waitForIsland(home, "♪  " + line);
        }
        // Destroying home stops it from outliving the test.
        started.destroy();
    }
}
