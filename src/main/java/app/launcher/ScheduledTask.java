/*
 * Implements a set of repeating jobs as one Runnable whose kind picks both the branch and the
 * runtime type that target is cast to. Most branches do one unit of work and then re-post the same
 * instance on the target's handler or view, so the loop lives as long as its stop condition stays
 * false. Several loops end on their own: when a view detaches, playback stops, a player is cleared
 * or an engine goes inactive. Kinds without a case fall into the default branch, which expects a
 * CardEngine.
 */
package app.launcher;

import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.action.FloatMapRetry;
import app.action.GnssHub;
import app.action.MapFloatTask;
import app.action.MediaSessionHub;
import app.action.NavLog;
import app.action.WeatherRepo;
import app.desktop.LayoutConfig;
import app.engine.Card;
import app.engine.CardEngine;
import app.engine.FloatMapManager;
import app.engine.TapExcludeTracker;
import app.net.AccountStore;
import app.pet.CardImage;
import app.pet.ImageSink;
import app.pet.Listeners;
import app.settings.AboutSettingsPage;
import app.settings.AccountSection;
import app.settings.LyricStyleSection;
import app.voice.DeferredTask;
import app.voice.MusicSearchLauncher;
import app.voice.SpeechPlayback;
import app.voice.TtsSpeaker;
import app.widget.LyricCardView;
import app.widget.PlayerWidget;
import app.widget.SystemStatusView;
import cn.elrerex.launcher.HomeActivity;
import input.TouchForwarder;
import launcher.ui.IslandView;
import launcher.ui.StatusBarView;
import launcher.ui.WindowFrame;

import java.util.concurrent.CopyOnWriteArrayList;

// Runs one of several scheduled tasks, chosen by kind; most of them re-post themselves.
public final class ScheduledTask implements Runnable {
    /**
     * Selects the branch in run(); the target must be the type that branch casts to, or run()
     * throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public ScheduledTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                HomeActivity dockRoot = (HomeActivity) target;
                dockRoot.dashboard.refreshAll();
                // Re-posting this same instance keeps a single refresh chain going at the
                // activity's interval.
                dockRoot.handler.postDelayed(this, dockRoot.refreshIntervalMs);
            }
            case 1 -> {
                AccountStore accountPage = (AccountStore) target;
                accountPage.refreshToken(false);
                // The token refresh repeats every 6 hours plus 1 minute, which is 21,660,000 ms.
                accountPage.handler.postDelayed(this, 6 * 60 * 60_000L + 60_000L);
            }
            case 2 -> {
                TouchForwarder setting = (TouchForwarder) target;
                if (setting.enabled && !setting.longPressFired) {
                    // Setting the flag first makes the replay happen at most once per held press,
                    // even if this runs again.
                    setting.longPressFired = true;
                    // Replay the held touch-down as a long-press under the pointer.
                    long now = SystemClock.uptimeMillis();
                    setting.downTime = now;
                    setting.sendMotion(MotionEvent.ACTION_DOWN, setting.downX, setting.downY, now, now);
                }
            }
            case 3 -> {
                AboutSettingsPage shellPage = (AboutSettingsPage) target;
                // The loop ends by itself once the diagnostic text view is gone or detached,
                // because no re-post happens then.
                if (shellPage.diagText != null && shellPage.diagText.isAttachedToWindow()) {
                    shellPage.diagText.setText(shellPage.colorScheme.describe(shellPage.activity, shellPage.targetKey));
                    shellPage.uiHandler.postDelayed(this, 1500L);
                }
            }
            case 4 -> {
                AccountSection accountSection = (AccountSection) target;
                // Once the QR view is detached, the QR flow is cancelled and polling stops; while
                // it is shown, the check repeats every 3 s.
                if (accountSection.qrView == null || !accountSection.qrView.isAttachedToWindow()) {
                    accountSection.cancelQr();
                } else {
                    accountSection.uiHandler.postDelayed(this, 3000L);
                }
            }
            case 5 -> {
                LyricStyleSection lyricPage = (LyricStyleSection) target;
                if (lyricPage.lyricView != null && lyricPage.lyricView.isAttachedToWindow()) {
                    lyricPage.refreshPreview();
                    lyricPage.uiHandler.postDelayed(this, 400L);
                }
            }
            case 6 -> {
                IslandView musicIsland = (IslandView) target;
                musicIsland.refresh();
                // Refresh runs on every tick, but the 500 ms loop continues only in lyrics mode
                // while the controller reports playing.
                if ("lyrics".equals(musicIsland.mode) && musicIsland.controller.isPlayingState()) {
                    musicIsland.postDelayed(this, 500);
                }
            }
            case 7 -> // snapshot fade-out
                    ((WindowFrame) target).snapshot.animate().alpha(0f).setDuration(220)
                    .withEndAction(new TaskRunner(this, 19)).start();
            case 8 -> {
                StatusBarView topBar = (StatusBarView) target;
                long rx, tx;
                try {
                    rx = TrafficStats.getTotalRxBytes();
                    tx = TrafficStats.getTotalTxBytes();
                } catch (RuntimeException ignored) {
                    // Skip this reading and retry on the next tick.
                    topBar.handler.postDelayed(this, 2000L);
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                TextView s = topBar.simText;
                if (rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED) {
                    s.setVisibility(View.GONE);
                } else {
                    // A rate needs an earlier non-negative reading and a later clock, so dt is
                    // never zero. For example, 500,000 new received bytes over 2 s gives 250,000
                    // bytes per second.
                    if (topBar.lastCheck >= 0 && now > topBar.lastTime) {
                        float dt = (now - topBar.lastTime) / 1000f;
                        // Clamping to zero keeps the shown speed from going negative if a counter
                        // drops below the stored value.
                        long dRx = Math.max(0, rx - topBar.lastCheck);
                        long dTx = Math.max(0, tx - topBar.lastRefresh);
                        float rxSpeed = dRx / dt, txSpeed = dTx / dt;
                        // A TRUE tag on the view selects the short form showing only download
                        // speed.
                        boolean combined = Boolean.TRUE.equals(s.getTag());
                        s.setText(combined
                            ? "\u2193" + StatusBarView.formatSpeed(rxSpeed)
                            : "\u2193" + StatusBarView.formatSpeed(rxSpeed) + " \u2191" + StatusBarView.formatSpeed(txSpeed));
                        s.setVisibility(View.VISIBLE);
                    }
                    // The received and sent totals are stored in lastCheck and lastRefresh as the
                    // baseline for the next 2 s tick, even on a tick that showed nothing.
                    topBar.lastCheck = rx;
                    topBar.lastRefresh = tx;
                    topBar.lastTime = now;
                }
                topBar.handler.postDelayed(this, 2000L);
            }
            case 9 -> {
                GnssHub f = (GnssHub) target;
                // When GNSS has stopped, no re-post happens, so the 2 s listener loop ends.
                if (f.gnssRunning) {
                    // After 10 s on the last-known fix, drop the flag and update the heading.
                    if (f.usingLastKnown
                            && System.currentTimeMillis() - f.state.startedAt >= 10_000L) {
                        f.usingLastKnown = false;
                        f.updateHeading();
                    }
                    f.notifyListeners();
                    f.mainHandler.postDelayed(this, 2000L);
                }
            }
            case 10 -> {
                FloatMapRetry f = (FloatMapRetry) target;
                FloatMapManager mgr = FloatMapManager.getInstance(f.context);
                if (!mgr.isActiveFor(f.pkg)) {
                    NavLog.append("  悬浮地图自己跳成了全屏，1.5 秒后拉回野菜");
                    // Pull the map back after 1.5 s.
                    f.handler.postDelayed(new MapFloatTask(mgr, 0), 1500);
                } else if (SystemClock.elapsedRealtime() < f.suppressUntil) {
                    // keep deferring until the suppression window passes, then re-check
                    f.handler.postDelayed(this, 200);
                }
            }
            case 11 -> {
                WeatherRepo cache = (WeatherRepo) target;
                LayoutConfig cur = cache.pendingLocation;
                if (cur != null) cache.refresh(cur, false, false);
                // This re-posts every 10 minutes even when no location is pending, so the refresh
                // runs as soon as one is set.
                cache.handler.postDelayed(this, 10 * 60_000L);
            }
            case 12 -> {
                MusicSearchLauncher b = (MusicSearchLauncher) target;
                // Once the search has finished, the chain stops here without re-posting.
                if (b.finished) return;
                MediaSessionHub sm = b.sessionManager;
                if (sm.sessionsReady) sm.loadActiveSessions();
                android.media.session.MediaController ctrl = sm.findControllerByPackage(b.packageName);
                String[] meta = MusicSearchLauncher.readTitleAndArtist(ctrl);
                android.media.session.PlaybackState ps = ctrl != null ? ctrl.getPlaybackState() : null;
                boolean isPlaying = ps != null && (
                        ps.getState() == android.media.session.PlaybackState.STATE_PLAYING
                        || ps.getState() == android.media.session.PlaybackState.STATE_BUFFERING);
                // A changed signature counts as a sign that the target app reacted to the launch,
                // and it is fed into the song match.
                boolean sigChanged = !b.currentSignature().equals(b.signature);
                boolean match = MusicSearchLauncher.matchesSong(b.request,
                        meta[0], meta[1], sigChanged, isPlaying);
                if (match) {
                    b.finish(true);
                    return;
                }
                long sinceLaunch = SystemClock.elapsedRealtime() - b.playStartMs;
                // Signature changed but nothing is playing after 2.5 s:
                // try resuming via the MediaController once.
                if (!b.waiting && ctrl != null && sigChanged
                        && !isPlaying && sinceLaunch > 2500) {
                    // The waiting flag makes sure play() is sent at most once per search;
                    // exceptions from the controller are swallowed so polling can go on.
                    b.waiting = true;
                    try {
                        ctrl.getTransportControls().play();
                    } catch (Throwable t) { /* ignore */ }
                }
                // After 6 s of waiting, accept a matching track even if it isn't reported as playing.
                if (b.waiting && !isPlaying && sinceLaunch > 6000
                        && MusicSearchLauncher.matchesSong(b.request,
                                meta[0], meta[1], sigChanged, true)) {
                    b.finish(false);
                    return;
                }
                // Per-source timeout → advance to next source
                if (sinceLaunch >= b.timeoutMs) {
                    b.tryNextSource();
                    return;
                }
                // When no branch above finishes or advances, the search polls again in 500 ms.
                b.handler.postDelayed(this, 500);
            }
            case 13 -> {
                TtsSpeaker b = (TtsSpeaker) target;
                MediaPlayer p = b.currentPlayer;
                // The loop stops once the current player is cleared; while it is set, frames go
                // out about every 33 ms, roughly 30 per second.
                if (p != null) {
                    float amp = 0f;
                    int idx = -1;
                    try {
                        float level;
                        if (!p.isPlaying()) {
                            level = 0f;
                        } else if (b.levelCurve != null) {
                            int pos = p.getCurrentPosition();
                            float[] curve = b.levelCurve;
                            // The level curve has one entry per 20 ms of audio. For example, a
                            // position of 1,010 ms gives frame 50; positions past the curve's end
                            // give level 0.
                            int frame = pos / 20;
                            level = curve != null && pos >= 0 && frame < curve.length
                                    ? curve[frame] : 0f;
                            int[] shapes = b.shapeCurve;
                            if (shapes != null) {
                                // The shape index stays at -1 when there is no shape curve, and
                                // falls back to 0 when the frame is outside it.
                                idx = frame >= 0 && frame < shapes.length ? shapes[frame] : 0;
                            }
                        } else {
                            // No level curve: alternate between two levels every 140 ms.
                            level = ((SystemClock.uptimeMillis() / 140) % 2 == 0) ? 0.7f : 0.25f;
                        }
                        // Lower the volume for long text while ducking is active.
                        SpeechPlayback s = b.currentSession;
                        if (s != null) {
                            // The volume is set only when the wanted value differs from the
                            // session's stored value, so setVolume is not called on every frame.
                            float want = (b.longText && b.audioArbiter.ducked) ? 0.3f : 1f;
                            if (want != s.volume) {
                                p.setVolume(want, want);
                                s.volume = want;
                            }
                        }
                        // The level is assigned only after the volume step succeeds; if anything
                        // above throws, listeners get amplitude 0 for that frame.
                        amp = level;
                    } catch (Throwable t) { /* ignore */ }
                    for (ImageSink l : (CopyOnWriteArrayList<ImageSink>) Listeners.listeners) {
                        ((CardImage) l).onSpeechFrame(idx, amp);
                    }
                    b.mainHandler.postDelayed(this, 33);
                }
            }
            case 14 -> {
                LyricCardView widget = (LyricCardView) target;
                widget.refreshLyrics();
                // Like the player widget below, lyric refresh keeps ticking only while the player
                // reports playing.
                if (widget.player.isPlayingState()) {
                    widget.postDelayed(this, PlayerWidget.tickMs);
                }
            }
            case 15 -> {
                PlayerWidget musicWidget = (PlayerWidget) target;
                MediaSessionHub c = musicWidget.controller;
                long d = c.getDuration();
                // Progress is position divided by duration. For example, 30,000 of 120,000 ms
                // gives 0.25; an unknown or zero duration gives 0, and the result is clamped to 0
                // to 1.
                float p = d > 0 ? (float) c.getPosition() / d : 0f;
                musicWidget.progressBar.progress = Math.max(0f, Math.min(1f, p));
                musicWidget.progressBar.invalidate();
                musicWidget.updateLyrics();
                if (musicWidget.controller.isPlayingState()) {
                    musicWidget.postDelayed(this, PlayerWidget.tickMs);
                }
            }
            case 16 -> {
                SystemStatusView status = (SystemStatusView) target;
                status.updateReadings();
                status.uiHandler.postDelayed(this, 2000);
            }
            case 17 -> { // retried every 200 ms, at most 3 times
                TapExcludeTracker h = (TapExcludeTracker) target;
                // The count goes up before the attempt; on success it resets to 0 and the layout
                // check is armed again.
                h.failures++;
                if (h.clearRegion()) {
                    h.failures = 0; h.nextCheck = 0;
                    h.scheduleLayoutCheck();   // success → re-arm
                } else {
                    // After the third failure, no retry is posted, and nextCheck moves to the
                    // tracker's backoff time.
                    h.nextCheck = h.failures < 3
                            ? SystemClock.uptimeMillis() + 200 : h.backoffUntil;
                    if (h.failures < 3) h.handler.postDelayed(this, 200);
                }
            }
            default -> {
                CardEngine engine = (CardEngine) target;
                // Once the engine is inactive, nothing is re-posted and the polling chain ends.
                if (!engine.active) return;
                // Poll every second for the first 12 s after a card in state 1 or 3
                // is seen; otherwise every 8 s.
                boolean foregroundActive = false;
                boolean found = false;
                for (Object fidObj : engine.allowed) {
                    String fid = (String) fidObj;
                    Card fc = engine.cards.get(fid);
                    if (fc == null) continue;
                    int fs = fc.getState();
                    if (fs != 1 && fs != 3) continue;
                    found = true;
                    long now = SystemClock.uptimeMillis();
                    // lastTouch holds the time a card in state 1 or 3 was first seen. For example,
                    // 5 s later the poll runs every second, and 13 s later every 8 s.
                    if (engine.lastTouch == 0) engine.lastTouch = now;
                    foregroundActive = now - engine.lastTouch < 12_000;
                    break;
                }
                // With no such card among the allowed ids, the timer resets, so the next card seen
                // starts a new 12 s window.
                if (!found) engine.lastTouch = 0;
                // The re-post comes before the early returns below, so polling goes on even when
                // there is no work to queue.
                engine.handler.postDelayed(this, foregroundActive ? 1_000 : 8_000);
                if (engine.factory.size() <= 0 || engine.cards.isEmpty()) return;
                if (engine.dirty) return;
                // The dirty flag keeps a second DeferredTask from being queued while it stays set.
                engine.dirty = true;
                engine.executor.execute(new DeferredTask(this, 13));
            }
        }
    }
}
