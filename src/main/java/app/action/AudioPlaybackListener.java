/*
 * Reacts to audio playback configuration changes by doing one of two jobs, picked by the kind
 * number given at construction. Kind 0 treats the target as a MediaSessionHub and refreshes its
 * play timer and listeners. Any other kind treats the target as an AudioDuckController and posts
 * work to that controller's worker thread.
 */
package app.action;

import android.media.AudioManager;
import android.media.session.MediaController;
import android.os.SystemClock;

import app.voice.AudioDuckController;
import app.voice.DuckRunnable;

import java.util.List;

/**
 * 音频播放变化监听器。
 * 继承自AudioManager.AudioPlaybackCallback，监听系统音频播放配置变化。
 * kind字段区分不同的处理逻辑：
 * 对于MediaSessionHub，重新计算当前控制器的播放状态并通知监听器。
 * 对于AudioDuckController，在其工作线程上触发检查。
 */
public final class AudioPlaybackListener extends AudioManager.AudioPlaybackCallback {
    public final int kind;
    public final Object target;

    public AudioPlaybackListener(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onPlaybackConfigChanged(List list) {
        // The kind value must match the type of target, or the cast below throws
        // ClassCastException.
        switch (this.kind) {
            case 0:
                MediaSessionHub hub = (MediaSessionHub) this.target;
                MediaController ac = hub.activeController;
                // This only acts when the active controller exists and isSpeedAltered reports true
                // for its playback state. Other playback changes leave the hub untouched.
                if (ac != null && MediaSessionHub.isSpeedAltered(ac.getPlaybackState())) {
                    PlayTimer st = (PlayTimer) hub.sessionStates.get(ac.getPackageName());
                    if (st != null) {
                        boolean p = hub.isPlaying(ac);
                        // The timer is keyed by package name and is updated with the
                        // elapsedRealtime clock. A package with no stored timer is skipped, but
                        // listeners are still notified.
                        st.updatePlayState(SystemClock.elapsedRealtime(), p);
                    }
                    hub.notifyListeners();
                }
                return;
            default:
                AudioDuckController vc = (AudioDuckController) this.target;
                // The check runs on the controller's worker thread, not on the thread that
                // delivered this callback.
                vc.worker.post(new DuckRunnable(vc, 2));
                return;
        }
    }
}
