/*
 * Lowers the volume of other apps' playing audio while any holder is registered, then ramps it
 * back. Each holder maps a key to a kind value. updateTargets copies those values into duckTargets
 * and schedules duckTask on a private handler thread. There applyDucking reads the current player
 * list, picks a target volume for each player and sends a ramp only where the level changes.
 * currentVolumes records the level last sent to each player id, so later runs ramp from that level
 * and bring released players back to full volume.
 */
package app.voice;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import app.action.AppCategories;
import app.action.AudioPlaybackListener;
import app.action.LauncherUtils;
import app.action.MapLaunchHelper;
import app.launcher.AppUtils;
import app.shell.PlayerInfo;
import app.shell.ResizeCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AudioDuckController {

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler handler = mainHandler;
    public volatile long quietSinceMs = -1000; // far enough back that the 1s grace already holds

    public final Context appContext;
    /**
     * Each value is a kind code, and 3 is treated differently from every other value. Callers must
     * call updateTargets after changing this map, because applyDucking reads only the snapshot
     * that updateTargets copies into duckTargets.
     */
    public final HashMap<Object, Integer> holders = new HashMap<>();
    public final Handler worker;
    
    /**
     * Maps a player id to the volume last ramped to; a player missing here is treated as being at
     * 1.0.
     */
    public final HashMap<Integer, Float> currentVolumes = new HashMap<>();
    public final HashMap<Integer, Long> lastPlayTimes = new HashMap<>();
    public final HashMap<Integer, Boolean> navigationUidCache = new HashMap<>();
    
    public volatile int[] duckTargets = new int[0];
    /**
     * Holds the last non-empty snapshot. It stays set after the holders empty, so the one-second
     * grace in applyDucking can still use it.
     */
    public volatile int[] lastDuckTargets = new int[0];
    /**
     * Set once restoreVolumes has put every player at full volume. It is cleared when the
     * MapLaunchHelper.isSystemUid check fails, so that reset runs again once the check passes.
     */
    public boolean ducked = false;
    public volatile boolean sessionAvailable = true;
    public volatile boolean speaking;
    // Players in this audio session are exempt from the normal ducking (0 = none).
    public volatile int forcedSessionId;
    public volatile int forcedPackageUid = -1;
    public final int ownUid = android.os.Process.myUid();

    public final DuckRunnable duckTask = new DuckRunnable(this, 0);

    public AudioDuckController(Context context) {
        this.appContext = context.getApplicationContext();
        final HandlerThread t = new HandlerThread("nimbus-duck");
        t.start();
        this.worker = new Handler(t.getLooper());
        // Playback callbacks are delivered on the worker thread. If registration throws, the
        // failure is logged and construction continues without the callback.
        try {
            ((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE))
                    .registerAudioPlaybackCallback(new AudioPlaybackListener(this, 1), worker);
        } catch (Throwable x) {
            AppUtils.logWarning("registerAudioPlaybackCallback: ", x, "NimbusDuck");
        }
        worker.post(new DuckRunnable(this, 1));
    }

    /**
     * Example: if the holders are emptied at uptime 5000, quietSinceMs becomes 5000 and duckTask
     * is posted for 6000. That run finds 6000 - 5000 = 1000, which is not under 1000, so it uses
     * the empty snapshot and ramps every player back. Any earlier run still uses lastDuckTargets.
     */
    public void updateTargets() {
        int[] arr = new int[holders.size()];
        int i = 0;
        for (int uid : holders.values()) {
            arr[i++] = uid;
        }
        if (arr.length == 0) {
            quietSinceMs = SystemClock.uptimeMillis();
        } else {
            lastDuckTargets = arr; // kept for the grace window in applyDucking
        }
        duckTargets = arr;
        worker.removeCallbacks(duckTask);
        if (arr.length == 0) {
            worker.postDelayed(duckTask, 1000L);
        } else {
            worker.post(duckTask);
        }
    }


    
    /** Drops every holder, so the other players ramp back up. */
    public void release() {
        holders.clear();
        updateTargets();
    }

    /**
     * Does nothing once ducked is true. It also returns without setting ducked when the
     * MapLaunchHelper.isSystemUid check fails, so a later call tries again.
     */
    public void restoreVolumes() {
        if (ducked) return;
        if (!MapLaunchHelper.isSystemUid()) return;
        ducked = true;
        Context c = appContext;
        ArrayList<PlayerInfo> sessions = ResizeCompat.getAudioPlayers(c);
        if (sessions != null) {
            int[] uids = new int[sessions.size()];
            for (int i = 0; i < uids.length; i++) uids[i] = sessions.get(i).playerId;
            ResizeCompat.playVolumeRamp(c, uids, 1.0f, 1.0f, 0);
        }
    }

    public boolean isDuckingAllowed() {
        if (!sessionAvailable) return false;
        if (!MapLaunchHelper.isSystemUid()) return false;
        return true;
    }
    
    /**
     * Usage 12 counts directly. Otherwise the answer comes from the package category table for the
     * player's uid, and it is cached per uid, including false after a failed lookup.
     */
    public boolean isNavigationApp(PlayerInfo p) {
        if (p.usage == 12) return true;
        Boolean cached = navigationUidCache.get(p.uid);
        if (cached == null) {
            cached = false;
            try {
                String[] pkgs = appContext.getPackageManager().getPackagesForUid(p.uid);
                if (pkgs != null) for (String pkg : pkgs)
                    if (pkg != null && "\u5bfc\u822a".equals(AppCategories.packageCategories.get(LauncherUtils.stripUserSuffix(pkg))))
                        cached = true;
            } catch (Throwable ignored) {}
            navigationUidCache.put(p.uid, cached);
        }
        return cached;
    }

    public void applyDucking() {
        int[] targets = duckTargets;
        // With no holders, the previous targets keep applying until a full second has passed since
        // they emptied. So a release quickly followed by a new holder does not ramp players up and
        // back down.
        if (targets.length == 0
                && SystemClock.uptimeMillis() - quietSinceMs < 1000L) {
            targets = lastDuckTargets; // grace window: keep the previous targets for up to 1s
        }
        boolean anyActive = targets.length > 0;
        // When the check fails, recorded volumes are forgotten without ramping any player back.
        // ducked is cleared so that restoreVolumes resets all players after the check passes
        // again.
        if (!MapLaunchHelper.isSystemUid()) {
            currentVolumes.clear();
            ducked = false;
            return;
        }
        if (!ducked) restoreVolumes();
        Context c = appContext;
        ArrayList<PlayerInfo> sessions = ResizeCompat.getAudioPlayers(c);
        if (sessions == null) {
            sessionAvailable = false;
            return;
        }
        sessionAvailable = true;
        long now = SystemClock.elapsedRealtime();
        boolean anyNavMusicRecentlyActive = false;
        Set<Integer> activeNavUids = new HashSet<>();
        for (PlayerInfo p : sessions) {
            if (isNavigationApp(p) && p.state == 2) {
                activeNavUids.add(p.playerId);
                Long lastPlay = lastPlayTimes.get(p.playerId);
                if (lastPlay == null) {
                    lastPlay = Long.valueOf(now);
                    lastPlayTimes.put(p.playerId, lastPlay);
                }
                // A navigation player counts as recent only within 10 seconds of first being seen
                // playing. For example, if it is first seen at 20000, it counts until now reaches
                // 30000.
                if (now - lastPlay < 10000L) {
                    anyNavMusicRecentlyActive = true;
                }
            }
        }
        lastPlayTimes.keySet().retainAll(activeNavUids);
        speaking = anyNavMusicRecentlyActive;

        boolean isNavOn = false;
        boolean isMapsOn = false;
        for (int uid : targets) {
            if (uid == 3) isNavOn = true;
            else isMapsOn = true;
        }
        HashMap<Integer, Float> targetVolumes = new HashMap<>();
        // With no targets the map stays empty, so the loop further down ramps every recorded
        // player back to 1.0.
        if (anyActive) {
            for (PlayerInfo p : sessions) {
                if (p.uid == ownUid) continue;
                if (p.state != 2) continue;
                boolean exempt = (forcedSessionId != 0 && p.sessionId == forcedSessionId)
                        || (forcedPackageUid >= 0 && p.uid == forcedPackageUid
                        && p.usage == AudioAttributes.USAGE_ASSISTANT);
                if (exempt) {
                    // exempt players only dip while kind-3 targets alone are active and navigation recently started
                    if (isNavOn && !isMapsOn && anyNavMusicRecentlyActive) {
                        targetVolumes.put(p.playerId, Float.valueOf(0.3f));
                    }
                    continue;
                }
                // Only usages 0, 1, game and 12 are lowered. Any other playing player gets no
                // entry and, if it was lowered earlier, is ramped back to 1.0 further down.
                boolean isMus = p.usage == 0 || p.usage == 1 || p.usage == AudioAttributes.USAGE_GAME || p.usage == 12;
                if (!isMus) continue;

                boolean pIsNav = isNavigationApp(p);
                // leave navigation players untouched while every target is of kind 3
                if (pIsNav && isNavOn && !isMapsOn) continue;

                // Example: a player at 1.0 gets 0.2, a 150 ms ramp down. When the targets clear,
                // it ramps from 0.2 to 1.0 over 400 ms.
                targetVolumes.put(p.playerId, Float.valueOf(0.2f));
            }
        }

        for (Map.Entry<Integer, Float> entry : targetVolumes.entrySet()) {
            float fromVol = currentVolumes.containsKey(entry.getKey()) ? currentVolumes.get(entry.getKey()).floatValue() : 1.0f;
            float toVol = entry.getValue().floatValue();
            if (Math.abs(fromVol - toVol) < 0.01f) continue;
            ResizeCompat.playVolumeRamp(appContext, new int[]{entry.getKey().intValue()}, fromVol, toVol, toVol < fromVol ? 150 : 400);
            currentVolumes.put(entry.getKey(), Float.valueOf(toVol));
        }

        for (Integer uid : new HashSet<>(currentVolumes.keySet())) {
            if (!targetVolumes.containsKey(uid)) {
                float fromVol = currentVolumes.remove(uid).floatValue();
                ResizeCompat.playVolumeRamp(appContext, new int[]{uid}, fromVol, 1.0f, 400);
            }
        }
    }


    /** Records the audio session to exempt (0 = none) and the uid of the given package
     *  (-1 when it is empty or unknown). */
    public void setForcedPackage(String pkg, int sessionId) {
        // Both fields are volatile and are read by applyDucking. This method posts no run, so the
        // exemption takes effect on the next one.
        forcedSessionId = sessionId;
        int packageUid;
        if (pkg == null || pkg.isEmpty()) {
            packageUid = -1;
        } else {
            try {
                packageUid = appContext.getPackageManager().getPackageUid(pkg, 0);
            } catch (Throwable x) {
                packageUid = -1;
            }
        }
        forcedPackageUid = packageUid;
    }

}
