/*
 * Tracks one package's media controller for the session hub. Playback changes update that
 * package's play timer and refresh the hub. Session events are flattened into key/value entries
 * for each lyric controller showing the same package, and any lyric text found in them is passed
 * on.
 */
package app.action;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.SystemClock;

import app.launcher.AppUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 媒体控制器回调类，注册到MediaController上。
 * 当媒体控制器的状态发生变化时，该回调类被触发。
 * 包含四个回调方法：
 *   - onMetadataChanged: 当前播放曲目变化
 *   - onPlaybackStateChanged: 播放状态变化
 *   - onSessionDestroyed: 媒体会话已销毁
 *   - onSessionEvent: 自定义会话事件（读取事件中携带的歌词）
 *
 * 前三个回调将事件转发给MediaSessionHub进行处理和UI通知，
 * 会话事件则转发给歌词控制器。
 */
public final class SessionCallback extends MediaController.Callback {
    public final MediaSessionHub hub;
    /**
     * This package name is the key used both for sessionStates and for matching lyric controllers.
     */
    public final String packageName;

    public SessionCallback(MediaSessionHub mediaSessionHub, String str) {
        this.hub = mediaSessionHub;
        this.packageName = str;
    }

    @Override
    public final void onMetadataChanged(MediaMetadata mediaMetadata) {
        this.hub.notifyListeners();
    }

    @Override
    public final void onPlaybackStateChanged(PlaybackState playbackState) {
        PlayTimer playTimer = (PlayTimer) this.hub.sessionStates.get(this.packageName);
        MediaController previousController = playTimer != null ? this.hub.findControllerByPackage(this.packageName) : null;
        if (playTimer != null) {
            // The hub's own isPlaying result is preferred when a controller for the package can be
            // found. Otherwise the raw state is used, where only STATE_PLAYING counts as playing.
            // A package with no timer skips this step.
            playTimer.updatePlayState(SystemClock.elapsedRealtime(), previousController != null ? this.hub.isPlaying(previousController) : playbackState != null && playbackState.getState() == PlaybackState.STATE_PLAYING);
        }
        this.hub.refreshActiveSession();
        this.hub.notifyListeners();
    }

    @Override
    public final void onSessionDestroyed() {
        this.hub.loadActiveSessions();
    }

    @Override
    public final void onSessionEvent(String str, Bundle extras) {
        // Every lyric controller is checked, but only those whose current package equals this
        // callback's package take part, so another app's events never reach them.
        for (Object listener : this.hub.extraListeners) {
            LyricController last = (LyricController) listener;
            String activePackage = this.packageName;
            if (activePackage != null && str != null && activePackage.equals(last.mediaState.getCurrentPackage())) {
                LinkedHashMap values = new LinkedHashMap();
                if (extras != null) {
                    try {
                        // Extras are flattened in insertion order, starting at depth 0. If reading
                        // a key throws, the loop stops and only the values already collected are
                        // kept.
                        for (String key : extras.keySet()) {
                            LyricController.collectValue(key, extras.get(key), values, 0);
                        }
                    } catch (Throwable th) {
                    }
                }
                LinkedHashMap linkedHashMap = last.sessionEntries;
                LyricController.recordChange(linkedHashMap, "event", str);
                for (Map.Entry entry : (Set<Map.Entry>) values.entrySet()) {
                    // Each value is recorded under "event/key". For example, event "lyricUpdate"
                    // with key "text" is recorded as "lyricUpdate/text".
                    LyricController.recordChange(linkedHashMap, AppUtils.newBuilderWith(str, "/").append((String) entry.getKey()).toString(), (String) entry.getValue());
                }
                // Extraction runs only for event names containing "lyric" in any case, and only
                // when the controller allows lyrics, has them enabled and has no refresh pending.
                if (str.toLowerCase(Locale.ROOT).contains("lyric") && last.allowsLyrics() && !last.lyricDisabled && !last.refreshPending) {
                    for (Map.Entry entry2 : (Set<Map.Entry>) values.entrySet()) {
                        String lowerCase = ((String) entry2.getKey()).toLowerCase(Locale.ROOT);
                        String trim = ((String) entry2.getValue()).trim();
                        // Keys must contain "lyric" but neither "state" nor "msg", and the trimmed
                        // value must not be empty. So "lyric_state" is skipped and "lyricText" is
                        // used.
                        if (lowerCase.contains("lyric") && !lowerCase.contains("state") && !lowerCase.contains("msg") && !trim.isEmpty()) {
                            LyricLines lines = LyricLines.parse(trim);
                            if (!lines.isEmpty()) {
                                // Existing lyrics are replaced only when their source is the
                                // "在线歌词" label. Otherwise they are kept and no further keys are
                                // tried.
                                if (last.hasLyrics() && !"在线歌词".equals(last.lyricSource)) {
                                    break;
                                }
                                last.useLyrics(lines, "车机定制版歌词");
                                break;
                            }
                            // If the value could not be parsed into lines, it is used as a single
                            // current line when isLyricCandidate accepts it. Either way the first
                            // usable key ends the search.
                            if (last.isLyricCandidate(trim)) {
                                last.setCurrentLine(trim, "车机定制版歌词");
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
