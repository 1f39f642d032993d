package cn.elrerex.launcher.system;

import static org.junit.Assert.assertEquals;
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

import app.desktop.LayoutConfig;
import cn.elrerex.launcher.YecaiApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationLyricModeTest {

    @Test
    public void aPlayerInNotificationTextModeGivesEachNotificationsTextAsTheLyricLine() {
        YecaiApp app = (YecaiApp) RuntimeEnvironment.getApplication();
        String pkg = "com.example.player";
        // The lyric page's 歌词来源 for this player is 通知文字.
        LayoutConfig recipe = app.ruleEngine.getRecipe();
        recipe.lyricModes.put(pkg, "notification_text");
        app.ruleEngine.setRecipe(recipe);

        MediaSession session = new MediaSession(app, "player");
        MediaController controller = session.getController();
        shadowOf(controller).setPackageName(pkg);
        shadowOf(controller).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "晴天")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "周杰伦").build());
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1f).setActions(PlaybackState.ACTION_PLAY_PAUSE).build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
        app.bridge.loadActiveSessions();
        shadowOf(Looper.getMainLooper()).idle();

        LyricNotificationListener listener = Robolectric.buildService(LyricNotificationListener.class).create().get();
        for (String line : new String[]{"故事的小黄花", "从出生那年就飘着"}) {
            Notification n = new Notification.Builder(app, "media").setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle("晴天").setContentText(line)
                    .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken())).build();
            listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, n,
                    Process.myUserHandle(), null, 0));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(line, app.manager.currentLyricPair(app.bridge.getPosition())[0]);
            assertEquals("通知文字", app.manager.currentDisplay());
        }
    }
}
