/*
 * Checks that the notification listener fills in song details that a player's media session lacks.
 * A session is registered as playing with no metadata, and the bridge is told to load active
 * sessions. A media-style notification linked to that session is then posted under the player's
 * package. After the looper runs, its title and text must appear as the song title and artist in
 * both the bridge and the lyric manager. A later plain notification from the same package, with no
 * media style and not ongoing, must leave both values as they were.
 */
package cn.elrerex.launcher.system;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import cn.elrerex.launcher.YecaiApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LyricNotificationListenerTest {

    @Test
    public void aPlayersMediaNotificationGivesTheSongToTheHubAndTheLyricController() {
        YecaiApp app = (YecaiApp) RuntimeEnvironment.getApplication();
        // A player whose session plays but carries no title: the song only shows in its notification.
        MediaSession session = new MediaSession(app, "player");
        MediaController controller = session.getController();
        // The notification below is posted under this same package name.
        shadowOf(controller).setPackageName("com.netease.cloudmusic");
        // Only a playing state and play/pause are set. No metadata is set, so the notification is
        // the only source of the title.
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1f)
                .setActions(PlaybackState.ACTION_PLAY_PAUSE).build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
        // Makes the bridge pick up the controller just added to the shadow session manager.
        app.bridge.loadActiveSessions();

        Notification n = new Notification.Builder(app, "media")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("晴天").setContentText("周杰伦")
                .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()))
                .build();
        // Only create() is run; the test calls the listener's callback directly instead of binding
        // it as a notification listener.
        LyricNotificationListener listener = Robolectric.buildService(LyricNotificationListener.class).create().get();
        listener.onNotificationPosted(new StatusBarNotification(controller.getPackageName(), controller.getPackageName(),
                1, null, Process.myUid(), 0, n, Process.myUserHandle(), null, 0));
        // Runs the work the listener posted before the values are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("晴天", app.bridge.getCurrentTitle());
        assertEquals("周杰伦", app.bridge.getArtist());
        // The manager gets the same title and artist as the bridge.
        assertEquals("晴天", app.manager.songTitle);
        assertEquals("周杰伦", app.manager.playingArtist);

        // An ordinary notice from the same player (not media, not ongoing) leaves the song as it is.
        Notification notice = new Notification.Builder(app, "msg").setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("下载完成").setContentText("3 首歌已存到本机").build();
        // Posted with id 2, so it is a separate notification, not an update of the first.
        listener.onNotificationPosted(new StatusBarNotification(controller.getPackageName(), controller.getPackageName(),
                2, null, Process.myUid(), 0, notice, Process.myUserHandle(), null, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("晴天", app.bridge.getCurrentTitle());
        assertEquals("周杰伦", app.bridge.getArtist());
    }
}
