/*
 * Merges three sources of now-playing information into one view of the current track: the
 * platform's active media sessions, media-style notifications, and the car's own media-center
 * client held in `ecarx`. Commands are then routed to whichever source wins. `updateSessions`
 * re-registers a callback on every active controller, then calls `refreshActiveSession`, which
 * scores the controllers, sets `activeController` and keeps a fallback session alive, and finally
 * calls `notifyListeners`. Notifications fill `sessionStates` with title, artist, cover and a play
 * timer for sessions that play without a title. Every getter first asks `getEcarxInfo` whether the
 * media center wins, then falls back to the active session and finally to the notification data.
 */
package app.action;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import app.launcher.AppUtils;
import app.launcher.DelayedAction;
import app.launcher.MultiCallback;
import app.widget.WidgetUtils;
import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.system.LyricNotificationListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 汇总系统媒体会话、媒体通知和亿咖通媒体中心，给出当前在放的歌的信息，并把播放控制转给对应的一方。
 */
public final class MediaSessionHub {

    /**
     * Main-looper handler. Controller callbacks, the active-sessions listener and the audio
     * playback callback are delivered on it, and the delayed follow-up actions are posted to it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * This list and `controllerCallbacks` run in parallel: `controllerCallbacks.get(i)` is the
     * callback registered on `controllers.get(i)`. `updateSessions` relies on that index pairing
     * to unregister them, so both lists must always be filled and cleared together.
     */
    public final ArrayList<MediaController> controllers = new ArrayList<>();
    public final ArrayList<MediaController.Callback> controllerCallbacks = new ArrayList<>();
    // 当前选中的会话，展示与控制都认它
    public MediaController activeController;
    // 刚才在放、单独挂了回调的会话；从活跃列表里消失后还能留一阵
    public MediaController fallbackController;
    /**
     * Elapsed-realtime moment the fallback session began to go stale. A value of 0 means it is not
     * stale. With a non-zero value, `isLyricSessionValid` keeps the fallback usable for
     * `STALE_LYRIC_MS` after this moment.
     */
    public long staleSince;
    /**
     * Incremented by every `togglePlayPause` call. The new value is handed to the `DelayedAction`
     * posted one second later.
     */
    public int commandSeq;
    /**
     * Copy-on-write, so `notifyListeners` iterates over a snapshot even if a listener adds or
     * removes itself inside `onUpdate`.
     */
    public final CopyOnWriteArrayList<Updatable2> listeners = new CopyOnWriteArrayList<>();
    /**
     * Raw list. `onNotificationPosted` casts every element to `LyricController`, so only such
     * objects may be placed here.
     */
    public final CopyOnWriteArrayList extraListeners = new CopyOnWriteArrayList<>();
    /**
     * Set only after `start` has registered with the session manager; reset when that registration
     * fails, so a later `start` call tries again.
     */
    public boolean started;
    /**
     * Cancelled by `releaseLyricSession`, and by `refreshActiveSession` whenever a playing, titled
     * session is found.
     */
    public final UpdateTask timeoutTask = new UpdateTask(this, 0);
    // 能不能读取媒体会话
    public boolean sessionsReady = true;
    // 每个软件从媒体通知里拼出来的播放情况（会话没有歌名时用）
    public final HashMap<String, PlayTimer> sessionStates = new HashMap<>();
    // 每个安卓软件的名字，缓存
    public final HashMap<String, String> labelCache = new HashMap<>();
    // 媒体通知里的标题（和软件名不同时才记）
    public final HashMap<String, String> titleCache = new HashMap<>();
    // 每个软件带媒体的通知各留一个
    public final HashMap<String, Notification> notifications = new HashMap<>();
    /**
     * Registered with `AudioManager` in `start`, on `mainHandler`.
     */
    public final AudioPlaybackListener audioCallback = new AudioPlaybackListener(this, 0);
    // 每个软件是不是导航，缓存
    public final HashMap<String, Boolean> navCache = new HashMap<>();

    // 车机自己的媒体中心
    public final MediaCenterClient ecarx;

    /**
     * Only stores the application context and the shared media-center client; no session reading
     * starts until `start` is called.
     */
    public MediaSessionHub(YecaiApp app) {
        appContext = app.getApplicationContext();
        ecarx = MediaCenterClient.getInstance();
    }

    /**
     * Two distinct controller objects for the same session count as one because their session
     * tokens are compared. `null` matches only `null`.
     */
    public static boolean sameSession(MediaController a, MediaController b) {
        return a == b || (a != null && b != null && a.getSessionToken().equals(b.getSessionToken()));
    }

    /**
     * Diagnostic labels for `describeSessions`. Unknown state codes are shown as "状态" followed by
     * the raw number.
     */
    public static String stateText(PlaybackState state) {
        if (state == null) {
            return "没有状态";
        }
        switch (state.getState()) {
            case PlaybackState.STATE_NONE:
                return "无";
            case PlaybackState.STATE_PLAYING:
                return "在放";
            case PlaybackState.STATE_PAUSED:
                return "暂停";
            case PlaybackState.STATE_STOPPED:
                return "停止";
            case PlaybackState.STATE_BUFFERING:
                return "缓冲";
            case PlaybackState.STATE_ERROR:
                return "出错";
            default:
                return "状态" + state.getState();
        }
    }

    /**
     * 状态写着在放、一条控制动作都没有、速度又不是 1：这种会话的状态不可信，控制要走媒体键。
     */
    public static boolean isSpeedAltered(PlaybackState state) {
        // Worked example: `STATE_PLAYING`, actions 0 and speed 0 gives |0 − 1| = 1 > 0.01, so the
        // result is true. The same state with speed 1.005 gives false, and so does any state that
        // advertises at least one action.
        return state != null && state.getActions() == 0
                && state.getState() == PlaybackState.STATE_PLAYING
                && Math.abs(state.getPlaybackSpeed() - 1f) > 0.01f;
    }

    /** 取 Bundle 里的文字，去掉首尾空白，空的当作没有。 */
    public static String getBundleText(String key, Bundle b) {
        // The bundle itself must not be null. A value of "  " trims to empty and is returned as
        // null, so callers only ever see non-empty text.
        CharSequence s = b.getCharSequence(key);
        String r = s == null ? null : s.toString().trim();
        return r == null || r.isEmpty() ? null : r;
    }

    /** 正文里能拆出的歌词行数；不像歌词就是 0。 */
    public static int lyricLineCount(String title, String body) {
        // Worked examples. Title "Lyrics" with a body the parser splits into 1 line returns 1. Any
        // other title with a 40-character body containing '[' that splits into 2 lines returns 0,
        // because at least 3 lines are needed without the title hint. A 20-character body under a
        // non-lyric title returns 0 before parsing.
        if (body == null || body.isEmpty()) {
            return 0;
        }
        // 标题带 lyric 就直接拆；否则正文要够长、带 '[' 才算
        boolean byTitle = isLyricTitle(title);
        if (!byTitle && (body.length() < 30 || body.indexOf('[') < 0)) {
            return 0;
        }
        int n = LyricLines.parse(body).texts.length;
        return n >= 3 || (byTitle && n >= 1) ? n : 0;
    }

    public static boolean isLyricTitle(String title) {
        // `Locale.ROOT` keeps the lower-casing independent of the device language, so "LYRIC"
        // matches on every locale.
        return title != null && title.toLowerCase(Locale.ROOT).contains("lyric");
    }

    /**
     * Cached reflective handle to `MediaMetadata`'s private bundle. It stays null if the lookup
     * failed, and `getMetadataBundle` then returns null for every call.
     */
    public static Field metadataBundleField;

    public static boolean reflectionReady;

    public static Bundle getMetadataBundle(MediaMetadata metadata) {
        if (!reflectionReady) {
            // The flag is set before the attempt, so a failing lookup is logged once and never
            // retried.
            reflectionReady = true; // 反射只试一次
            try {
                metadataBundleField = MediaMetadata.class.getDeclaredField("mBundle");
                metadataBundleField.setAccessible(true);
            } catch (Throwable e) {
                RateLimitedLog.logError("MediaHub#2", e);
            }
        }
        try {
            // Any failure while reading the field, including a metadata object of an unexpected
            // shape, yields null instead of an exception.
            return metadataBundleField == null ? null : (Bundle) metadataBundleField.get(metadata);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Text metadata keys, ordered from track title and artist through album, display fields,
     * writer, composer and genre.
     */
    public static final String[] METADATA_KEYS = {
            MediaMetadata.METADATA_KEY_TITLE,
            MediaMetadata.METADATA_KEY_ARTIST,
            MediaMetadata.METADATA_KEY_ALBUM,
            MediaMetadata.METADATA_KEY_ALBUM_ARTIST,
            MediaMetadata.METADATA_KEY_DISPLAY_TITLE,
            MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE,
            MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION,
            MediaMetadata.METADATA_KEY_WRITER,
            MediaMetadata.METADATA_KEY_COMPOSER,
            MediaMetadata.METADATA_KEY_GENRE
    };

    /** 没状态（或状态为无且没有控制动作）又没有标题的空会话。 */
    public static boolean isIdle(MediaController controller) {
        // Examples: a state of null with no title is idle. `STATE_NONE` with 0 actions and an
        // empty title is idle. Any state other than `STATE_NONE`, or any advertised action, makes
        // the session non-idle whatever its title.
        PlaybackState state = controller.getPlaybackState();
        if (state != null && (state.getState() != PlaybackState.STATE_NONE || state.getActions() != 0)) {
            return false;
        }
        MediaMetadata metadata = controller.getMetadata();
        String title = metadata == null ? null : metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        return title == null || title.isEmpty();
    }

    public static String getTitle(MediaController controller) {
        // Returns null for a null controller, missing metadata, or an empty title; only the
        // session's own title key is read, never notification data.
        MediaMetadata metadata = controller == null ? null : controller.getMetadata();
        String title = metadata == null ? null : metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        return title == null || title.isEmpty() ? null : title;
    }

    // 标题有就认标题；没有就退到通知里拼的
    public final String getDisplayTitle(MediaController controller) {
        if (controller == null) {
            return null;
        }
        String title = getTitle(controller);
        if (title != null) {
            return title;
        }
        // `sessionStates` is filled only by `updateFromNotification`, so this fallback exists only
        // after a media notification arrived while the session played without a title.
        PlayTimer info = sessionStates.get(controller.getPackageName());
        return info == null ? null : info.title;
    }

    public final boolean containsController(MediaController controller) {
        // Uses `sameSession`, so a controller whose token equals one in the list counts as
        // contained even if it is a different object.
        for (MediaController c : controllers) {
            if (sameSession(c, controller)) {
                return true;
            }
        }
        return false;
    }

    public final boolean isPlaying(MediaController controller) {
        PlaybackState state = controller.getPlaybackState();
        if (state == null) {
            return false;
        }
        // The audio check runs only for sessions whose state is untrustworthy. When it cannot
        // decide (null), the reported `STATE_PLAYING` is believed after all.
        if (isSpeedAltered(state)) {
            // 状态不可信时看实际的音频播放
            Boolean engine = engineAudioPlaying(controller.getPackageName());
            if (engine != null) {
                return engine;
            }
        }
        return state.getState() == PlaybackState.STATE_PLAYING;
    }

    /** 看这个软件是不是真的在出声；null 表示看不到。 */
    private Boolean engineAudioPlaying(String pkg) {
        // The uid is looked up once per package and cached. An unknown package throws inside the
        // try block, returns null, and nothing is cached, so the lookup is retried next time.
        Integer uid = uidCache.get(pkg);
        try {
            if (uid == null) {
                uid = appContext.getPackageManager().getPackageUid(pkg, 0);
                uidCache.put(pkg, uid);
            }
            AudioManager audio = appContext.getSystemService(AudioManager.class);
            // The client uid and player state are read through reflection on every call. Any
            // missing method or invocation error lands in the catch block and yields null, meaning
            // unknown.
            Method getUid = AudioPlaybackConfiguration.class.getMethod("getClientUid");
            Method getState = AudioPlaybackConfiguration.class.getMethod("getPlayerState");
            // The first configuration that belongs to this uid and is in the started state decides
            // the result, which then also requires the system-wide music-active flag. A negative
            // uid seen before a match aborts with unknown.
            for (AudioPlaybackConfiguration c : audio.getActivePlaybackConfigurations()) {
                int clientUid = (int) getUid.invoke(c);
                if (clientUid < 0) {
                    return null; // 读不到真实 uid
                }
                // 2 = 播放器已开始
                if (clientUid == uid && (int) getState.invoke(c) == 2) {
                    return audio.isMusicActive();
                }
            }
            // No started player for this uid among the active configurations means the app is
            // definitely silent.
            return false;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Widget-bound package captured the first time `start` attaches to the rule engine.
     */
    public String ownPackage;
    // 媒体中心在放、会话没在放时置位；之后媒体中心暂停了也继续认它
    public boolean ecarxPlayCut;

    /**
     * Package name to uid, filled lazily by `engineAudioPlaying`.
     */
    public final HashMap<String, Integer> uidCache = new HashMap<>();

    /**
     * A session that advertises any control action is never treated as missing metadata, even
     * without a title. Only action-less sessions with no display title at all count as missing.
     */
    public final boolean isMissingMetadata(MediaController controller) {
        PlaybackState state = controller.getPlaybackState();
        if (state != null && state.getActions() != 0) {
            return false;
        }
        String title = getDisplayTitle(controller);
        return title == null || title.isEmpty();
    }

    public final boolean isNaviApp(MediaController controller) {
        String pkg = controller.getPackageName();
        Boolean cached = navCache.get(pkg);
        // The category lookup runs at most once per package. A lookup that throws is cached as
        // false, so that package is treated as not a navigation app from then on.
        if (cached == null) {
            try {
                cached = "导航".equals(AppCategories.resolveCategory(appContext, pkg, null));
            } catch (Throwable e) {
                cached = false;
            }
            navCache.put(pkg, cached);
        }
        return cached;
    }

    public final Context appContext;
    /**
     * Set once the rule-engine listener is attached, so repeated `start` calls do not add a second
     * listener.
     */
    public boolean ownPackageBound;

    /** 某个通知更新进来：媒体通知记下标题和通知本身，再用它补会话缺的歌名。 */
    public final void onNotificationPosted(String pkg, Notification n) {
        // Notifications without extras are ignored entirely, including by the lyric listeners
        // below.
        if (pkg == null || n == null || n.extras == null) {
            return;
        }
        MediaController controller = findControllerByPackage(pkg);
        String template = n.extras.getString(Notification.EXTRA_TEMPLATE);
        // Any one of three signs is enough to count as media: a media-session extra, a template
        // name containing "MediaStyle", or the ongoing flag. Any ongoing notification is therefore
        // treated as media.
        boolean whenMedia = n.extras.containsKey(Notification.EXTRA_MEDIA_SESSION)
                || (template != null && template.contains("MediaStyle"))
                || (n.flags & Notification.FLAG_ONGOING_EVENT) != 0;
        if (whenMedia) {
            String title = getBundleText(Notification.EXTRA_TITLE, n.extras);
            // A title equal to the app's own label is taken as a placeholder rather than a song
            // and is not cached.
            if (title != null && !title.equals(getAppLabel(pkg))) {
                titleCache.put(pkg, title);
            }
            // Only the latest such notification per package is kept. `refreshActiveSession` later
            // replays it for sessions that have no notification state yet.
            notifications.put(pkg, n);
        }
        // Re-scoring and listener notification happen only when the notification actually changed
        // a session's song or artist, not on every update.
        if (whenMedia && updateFromNotification(pkg, controller, n)) {
            refreshActiveSession();
            notifyListeners();
        }
        // A player whose lyric mode is the notification text or the ticker gives its current line there.
        for (Object listener : extraListeners) {
            LyricController lyrics = (LyricController) listener;
            // Listeners bound to other packages, or disabled ones, are skipped. In
            // notification_text mode the line comes from the text extra. Otherwise, when the
            // ticker mode is set and a ticker exists, it comes from the trimmed ticker. In every
            // other case the line is null, and `isLyricCandidate` decides whether it is accepted.
            if (!pkg.equals(lyrics.playerPackage) || lyrics.isDisabled()) continue;
            boolean byText = lyrics.hasMode("notification_text");
            String line = byText ? getBundleText(Notification.EXTRA_TEXT, n.extras)
                    : lyrics.hasMode("meizu_ticker") && n.tickerText != null ? n.tickerText.toString().trim() : null;
            if (lyrics.isLyricCandidate(line)) {
                lyrics.setCurrentLine(line, LyricController.describeMode(byText ? "notification_text" : "meizu_ticker"));
            }
        }
    }

    public final String getCurrentPackage() {
        // When the media center wins arbitration, its package name is reported, with a fixed name
        // used when it gives none. Otherwise the active session's package is reported, or null.
        PlaybackInfo info = getEcarxInfo();
        if (info != null) {
            String pkg = info.packageName;
            return pkg == null ? "ecarx.mediacenter" : pkg;
        }
        MediaController controller = activeController;
        return controller == null ? null : controller.getPackageName();
    }

    /** 暂停所有在放的会话，返回暂停了几个。 */
    public final int pauseAll() {
        int paused = 0;
        for (MediaController controller : controllers) {
            // Only sessions reporting `STATE_PLAYING` are touched. Speed-altered ones are paused
            // with a media key only if the audio check confirms they are playing, so two such
            // sessions send two pause keys.
            PlaybackState state = controller.getPlaybackState();
            if (state == null || state.getState() != PlaybackState.STATE_PLAYING) {
                continue;
            }
            if (isSpeedAltered(state)) {
                if (!isPlaying(controller)) {
                    continue;
                }
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
            } else {
                try {
                    controller.getTransportControls().pause();
                } catch (Throwable e) {
                    Log.w("YecaiMedia", "暂停 " + controller.getPackageName() + " 失败: " + e);
                    // A session whose `pause` call throws is logged and not counted in the result.
                    continue;
                }
            }
            paused++;
        }
        // When sessions cannot be read at all, nothing could have been paused directly, so one
        // blind pause key is sent.
        if (paused == 0 && !sessionsReady) {
            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        }
        return paused;
    }

    /**
     * Registered with the session manager in `start` and never removed in this code.
     */
    public final ActiveSessionsListener sessionsListener = new ActiveSessionsListener(this);

    /**
     * 30 minutes, i.e. 1,800,000 ms.
     */
    static final long STALE_LYRIC_MS = 30 * 60 * 1000L;

    public final void updateSessions(List<MediaController> active) {
        // Every old callback is unregistered by index before the lists are cleared, which is why
        // the two lists must stay paired. `fallbackController` is not touched here, so it can
        // outlive its removal from the active list.
        for (int i = 0; i < controllers.size(); i++) {
            controllers.get(i).unregisterCallback(controllerCallbacks.get(i));
        }
        controllers.clear();
        controllerCallbacks.clear();
        // A null list leaves both lists empty; the following re-score then relies only on the
        // fallback session and the media center.
        if (active != null) {
            for (MediaController controller : active) {
                String pkg = controller.getPackageName();
                // Each callback carries its package name and is delivered on `mainHandler`.
                SessionCallback callback = new SessionCallback(this, pkg);
                controller.registerCallback(callback, mainHandler);
                controllers.add(controller);
                controllerCallbacks.add(callback);
            }
        }
        refreshActiveSession();
        notifyListeners();
    }

    public final void releaseLyricSession() {
        // Undoes what `refreshActiveSession` sets up: it cancels the timeout and unregisters the
        // fallback's own callback, ignoring failures. It then clears the controller, the callback
        // and `staleSince` together.
        mainHandler.removeCallbacks(timeoutTask);
        if (fallbackController != null && sessionCallback != null) {
            try {
                fallbackController.unregisterCallback(sessionCallback);
            } catch (Throwable ignored) {
            }
        }
        fallbackController = null;
        sessionCallback = null;
        staleSince = 0;
    }

    /**
     * Registered only on `fallbackController`; it is always set and cleared together with that
     * field.
     */
    public MediaControllerCallback sessionCallback;

    public final void addListener(Updatable2 listener) {
        // `addIfAbsent` makes repeated registration of the same listener harmless.
        listeners.addIfAbsent(listener);
    }

    public final void removeListener(Updatable2 listener) {
        listeners.remove(listener);
    }

    public final void notifyListeners() {
        // Runs synchronously on the caller's thread, in registration order.
        for (Updatable2 listener : listeners) {
            listener.onUpdate();
        }
    }

    /** 挑一个接收播放指令的会话。 */
    public final MediaController pickController() {
        // 刚连上的媒体浏览器会话，两分钟内优先
        MediaController cur = BgStarter.mediaController;
        MediaBrowser browser;
        // All three conditions must hold: a controller exists, its browser is still connected, and
        // the last connection is at most 120000 ms old. Example: connected 150 s ago, so the
        // controller is skipped.
        MediaController bound = (cur != null && (browser = BgStarter.browser) != null && browser.isConnected()
                && SystemClock.elapsedRealtime() - BgStarter.lastConnectTime <= 120000L)
                ? cur : null;
        if (bound != null) {
            return bound;
        }
        // Among non-navigation sessions that play and have metadata, the one belonging to the
        // widget-bound package wins outright; otherwise the first such session in list order is
        // used.
        String ryme = WidgetUtils.currentWidgetKey();
        MediaController anyPlaying = null;
        for (MediaController c : controllers) {
            if (!isNaviApp(c) && isPlaying(c) && !isMissingMetadata(c)) {
                if (c.getPackageName().equals(ryme)) {
                    return c;
                }
                if (anyPlaying == null) {
                    anyPlaying = c;
                }
            }
        }
        if (anyPlaying != null) {
            return anyPlaying;
        }
        // Next comes the bound package's session even if it is not playing, then the fallback
        // session while it is still within its stale window.
        MediaController hinted = findControllerByPackage(ryme);
        if (hinted != null) {
            return hinted;
        }
        if (isLyricSessionValid()) {
            return fallbackController;
        }
        // 没有在放的：先找有歌名的，再退到任意非空会话
        for (MediaController c : controllers) {
            if (!isNaviApp(c) && !isIdle(c) && !isMissingMetadata(c)) {
                return c;
            }
        }
        for (MediaController c : controllers) {
            if (!isNaviApp(c) && !isIdle(c)) {
                return c;
            }
        }
        return null;
    }

    public final void start() {
        if (started) {
            return;
        }
        // The rule-engine listener is attached only once. A failure here is only logged, and the
        // rest of `start` still runs.
        if (!ownPackageBound) {
            try {
                YecaiApp.instance.ruleEngine.addListener(new EventForwarder(this, 0));
                ownPackage = WidgetUtils.currentWidgetKey();
                ownPackageBound = true;
            } catch (Throwable e) {
                AppUtils.logWarning("盯不了绑定的音乐软件: ", e, "YecaiMedia");
            }
        }
        MediaCenterClient client = this.ecarx;
        Context context = this.appContext;
        // The client is a shared singleton, so its setup is guarded by its own lock and by its
        // started flag. It runs once even if this hub's `start` is retried after a failure.
        MultiCallback callback = new MultiCallback(this, 20);
        synchronized (client) {
            if (!client.started) {
                client.started = true;
                client.mContext = context.getApplicationContext();
                client.listener = callback;
                // The media center counts as available if either of its two packages is installed;
                // `probePending` mirrors that result.
                boolean available = client.isPackageInstalled("com.ecarx.sdk.openapi")
                        || client.isPackageInstalled("ecarx.xsf.mediacenter");
                client.probePending = available;
                if (!available) {
                    client.log("这台车机没有亿咖通媒体中心");
                } else {
                    // The worker thread is created once and reused across later binds.
                    if (client.workHandler == null) {
                        HandlerThread thread = new HandlerThread("yecai-ecarx");
                        thread.start();
                        client.workHandler = new Handler(thread.getLooper());
                    }
                    String services = (client.isPackageInstalled("com.ecarx.sdk.openapi") ? "EAS " : "")
                            .concat(client.isPackageInstalled("ecarx.xsf.mediacenter") ? "XSF " : "").trim();
                    // Reading from the media center is opt-in through the "media" shared
                    // preferences, off by default. Binding happens only when it is enabled.
                    client.ready = client.mContext.getSharedPreferences("media", 0)
                            .getBoolean("ecarxRead", false);
                    if (!client.ready) {
                        client.log("车机有亿咖通媒体中心（" + services + "），读取关着");
                    } else {
                        client.log("车机有亿咖通媒体中心（" + (services.isEmpty() ? "调试假服务" : services)
                                + "），开始连");
                        client.bindMediaService(1);
                    }
                }
            }
        }
        started = true;
        try {
            MediaSessionManager manager = appContext.getSystemService(MediaSessionManager.class);
            // A system-uid process passes no listener component. Other callers pass the
            // notification listener component, which the platform requires for non-system callers
            // to read sessions.
            manager.addOnActiveSessionsChangedListener(sessionsListener,
                    MapLaunchHelper.isSystemUid() ? null : LyricNotificationListener.componentName(appContext),
                    mainHandler);
            updateSessions(manager.getActiveSessions(
                    MapLaunchHelper.isSystemUid() ? null : LyricNotificationListener.componentName(appContext)));
            sessionsReady = true;
            try {
                // The audio callback has its own try block, so its failure does not mark sessions
                // as unreadable.
                appContext.getSystemService(AudioManager.class).registerAudioPlaybackCallback(audioCallback, mainHandler);
            } catch (Throwable e) {
                Log.w("YecaiMedia", "registerAudioPlaybackCallback: " + e);
            }
        } catch (Throwable e) {
            // Any failure reading sessions marks them unreadable and clears `started`, so `start`
            // can be tried again later. `pauseAll` then falls back to media keys.
            sessionsReady = false;
            started = false;
            AppUtils.logWarning("读取媒体会话失败（普通版要先开通知使用权）: ", e, "YecaiMedia");
        }
    }

    public final void playOrResume() {
        // Unlike `togglePlayPause`, this ignores the media center and goes straight to session
        // selection through `pickController`.
        MediaController controller = pickController();
        if (controller == null) {
            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
            return;
        }
        if (isPlaying(controller)) {
            return;
        }
        // An untrustworthy state may not accept transport controls, so the system media key is
        // used instead.
        if (isSpeedAltered(controller.getPlaybackState())) {
            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
            return;
        }
        controller.getTransportControls().play();
    }

    public final void togglePlayPause() {
        // The sequence number is taken before any branch, so every toggle invalidates the number
        // of the previous one, even when no follow-up is posted.
        int seq = ++commandSeq;
        PlaybackInfo info = getEcarxInfo();
        if (info != null) {
            // 媒体中心：2 停，1 放；不认就发媒体键
            if (!ecarx.sendCommand(info.isPlaying() ? 2 : 1)) {
                sendMediaKey(info.isPlaying() ? KeyEvent.KEYCODE_MEDIA_PAUSE : KeyEvent.KEYCODE_MEDIA_PLAY);
            }
            return;
        }
        MediaController controller = activeController;
        if (controller == null) {
            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
            // With no session to target, a play key is sent and a follow-up without a package is
            // posted one second later.
            mainHandler.postDelayed(new DelayedAction(this, seq, false, null), 1000L);
            return;
        }
        if (isSpeedAltered(controller.getPlaybackState())) {
            sendMediaKey(isPlayingState() ? KeyEvent.KEYCODE_MEDIA_PAUSE : KeyEvent.KEYCODE_MEDIA_PLAY);
            return;
        }
        // Pausing posts no follow-up; only the play path does.
        if (isPlayingState()) {
            controller.getTransportControls().pause();
            return;
        }
        try {
            controller.getTransportControls().play();
        } catch (Throwable e) {
            // A failed play call is only logged, and the one-second follow-up for this package is
            // still posted below.
            AppUtils.logWarning("按播放失败: ", e, "YecaiMedia");
        }
        String pkg = controller.getPackageName();
        mainHandler.postDelayed(new DelayedAction(this, seq, true, pkg), 1000L);
    }

    /** 按包名找会话，活跃列表里没有就看留着的那个。 */
    public final MediaController findControllerByPackage(String pkg) {
        // Returns the first match in list order, then the retained fallback session if it belongs
        // to the package.
        if (pkg == null) {
            return null;
        }
        for (MediaController c : controllers) {
            if (pkg.equals(c.getPackageName())) {
                return c;
            }
        }
        return fallbackController != null && pkg.equals(fallbackController.getPackageName())
                ? fallbackController : null;
    }

    public final long getPosition() {
        // The media center's position is extrapolated to the current elapsed-realtime moment.
        PlaybackInfo ecarx = getEcarxInfo();
        if (ecarx != null) {
            return ecarx.progressAt(SystemClock.elapsedRealtime());
        }
        PlaybackState state = activeController == null ? null : activeController.getPlaybackState();
        if (state == null) {
            return 0;
        }
        // 会话给的进度不可用时，用通知里自己计的时间
        long base = state.getPosition();
        PlayTimer n = getNotificationInfo();
        // Example for the notification timer: `totalPlayed` 5000 and `startedAt` 3000 ms ago give
        // 8000. The timer's play state is refreshed first, so a paused session stops accumulating.
        if (n != null && (base < 0 || Math.abs(state.getPlaybackSpeed() - 1f) > 0.01f)) {
            long now = SystemClock.elapsedRealtime();
            n.updatePlayState(now, isPlaying(activeController));
            return n.totalPlayed + (n.startedAt == 0 ? 0 : Math.max(0, now - n.startedAt));
        }
        if (base < 0) {
            return 0;
        }
        // Example: a position of 10000 last updated 2000 ms ago at speed 1 becomes 12000. With a
        // duration of 11000 it is clamped to 11000; with no duration (0) it is left at 12000.
        if (state.getState() == PlaybackState.STATE_PLAYING && state.getLastPositionUpdateTime() > 0) {
            long delta = SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime();
            base += (long) (delta * state.getPlaybackSpeed());
        }
        // 不超过时长
        long duration = getDuration();
        return Math.max(0, duration > 0 ? Math.min(base, duration) : base);
    }

    public final MediaMetadata getMetadata() {
        // Only the active session's metadata; media-center and notification data are ignored here.
        return activeController == null ? null : activeController.getMetadata();
    }

    public final void sendMediaKey(int keyCode) {
        // Down and up share one timestamp. `AudioManager` lets the system decide which session
        // receives the key.
        AudioManager audioManager = appContext.getSystemService(AudioManager.class);
        long now = SystemClock.uptimeMillis();
        audioManager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
    }

    /**
     * 重新挑当前会话，必要时换掉留着的那个会话，并更新对媒体中心的取舍。
     */
    public final void refreshActiveSession() {
        // 还没拼过通知的会话先补一次
        for (MediaController c : controllers) {
            // A session that became active after its notification arrived gets that notification
            // applied once here, before scoring.
            String pkg = c.getPackageName();
            Notification n = notifications.get(pkg);
            if (n != null && !sessionStates.containsKey(pkg)) {
                updateFromNotification(pkg, c, n);
            }
        }
        String ryme = WidgetUtils.currentWidgetKey();
        boolean lyricAlive = isLyricSessionValid();
        MediaController best = null;
        int bestScore = -1;
        for (MediaController c : controllers) {
            // 分档：空会话不要；导航 0/1；其他按在放、有没有歌名、是不是留着的那个分 2~6；绑定的软件再加 1
            int tier;
            boolean lyric = lyricAlive && sameSession(c, fallbackController);
            boolean nav = isNaviApp(c);
            boolean idle = isIdle(c);
            boolean playing = isPlaying(c);
            boolean meta = isMissingMetadata(c);
            if (idle) {
                tier = -1;
            } else if (nav) {
                tier = playing ? 1 : 0;
            } else if (!playing || meta) {
                tier = lyric ? 5 : (meta ? (playing ? 3 : 2) : 4);
            } else {
                tier = 6;
            }
            if (tier < 0) {
                continue;
            }
            int score = tier * 2 + (c.getPackageName().equals(ryme) ? 1 : 0);
            if (score > bestScore) {
                bestScore = score;
                best = c;
            }
        }
        // The retained session gets 10 or 11 without an idle check. It beats everything except a
        // playing, titled session (12 or 13).
        if (lyricAlive && !containsController(fallbackController)) {
            // 留着的会话已不在活跃列表里时按 10 档算
            int score = 10 + (fallbackController.getPackageName().equals(ryme) ? 1 : 0);
            if (score > bestScore) {
                best = fallbackController;
            }
        }
        activeController = best;
        // A playing, titled, non-navigation choice clears staleness and becomes the new fallback.
        // The old fallback's callback is released first. If registering on the new one throws, no
        // fallback is kept.
        if (best != null && !isNaviApp(best) && isPlaying(best)) {
            String title = getDisplayTitle(best);
            if (title != null && !title.isEmpty()) {
                staleSince = 0;
                mainHandler.removeCallbacks(timeoutTask);
                if (!sameSession(fallbackController, best)) {
                    releaseLyricSession();
                    fallbackController = best;
                    sessionCallback = new MediaControllerCallback(this);
                    try {
                        best.registerCallback(sessionCallback, mainHandler);
                    } catch (Throwable e) {
                        fallbackController = null;
                        sessionCallback = null;
                    }
                }
            }
        }
        // `ecarxPlayCut` is sticky. It is set while the media center plays a titled track that no
        // playable session can match, and cleared only once a playable session with a display
        // title is chosen; otherwise it keeps its value.
        PlaybackInfo ecarxInfo = ecarx.state != 0 ? ecarx.lastInfo : null;
        boolean playable = best != null && isPlaying(best) && !isMissingMetadata(best);
        if (ecarxInfo != null && ecarxInfo.hasTitle() && ecarxInfo.isPlaying() && !playable) {
            ecarxPlayCut = true;
        } else if (playable && getDisplayTitle(best) != null) {
            ecarxPlayCut = false;
        }
    }

    public final boolean isLyricSessionValid() {
        // Examples: stale since 10 minutes ago is still valid, while stale since 31 minutes ago is
        // not. A `staleSince` of 0 is always valid as long as a fallback exists.
        return fallbackController != null
                && (staleSince == 0 || SystemClock.elapsedRealtime() - staleSince < STALE_LYRIC_MS);
    }

    public final void skipNext() {
        if (getEcarxInfo() != null) {
            // Command 3 goes to the media center; if the client refuses it, the next-track media
            // key is sent.
            if (!ecarx.sendCommand(3)) {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
            }
            return;
        }
        // With no active session, or an untrustworthy state, the media key is sent, leaving the
        // choice of receiver to the system.
        if (activeController != null && !isSpeedAltered(activeController.getPlaybackState())) {
            activeController.getTransportControls().skipToNext();
        } else {
            sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        }
    }

    public final void skipPrevious() {
        if (getEcarxInfo() != null) {
            // Command 4 goes to the media center; if the client refuses it, the previous-track
            // media key is sent.
            if (!ecarx.sendCommand(4)) {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            }
            return;
        }
        if (activeController != null && !isSpeedAltered(activeController.getPlaybackState())) {
            activeController.getTransportControls().skipToPrevious();
        } else {
            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        }
    }

    /**
     * Re-reads the session list without registering any listener; `start` must already have
     * succeeded for this to be useful. Failures are logged with rate limiting and leave the
     * current lists unchanged.
     */
    public final void loadActiveSessions() {
        try {
            MediaSessionManager manager = appContext.getSystemService(MediaSessionManager.class);
            updateSessions(manager.getActiveSessions(
                    MapLaunchHelper.isSystemUid() ? null : LyricNotificationListener.componentName(appContext)));
        } catch (Throwable e) {
            RateLimitedLog.logError("MediaHub#1", e);
        }
    }

    /** 会话在放却没有歌名时，用媒体通知的标题和正文补上；歌变了返回 true。 */
    public final boolean updateFromNotification(String pkg, MediaController controller, Notification n) {
        Bitmap cover = null;
        PlaybackState state = controller == null ? null : controller.getPlaybackState();
        boolean changed = false;
        // The raw state must be `STATE_PLAYING` and the session must have no title of its own; a
        // null controller never changes anything.
        if (state != null && state.getState() == PlaybackState.STATE_PLAYING && getTitle(controller) == null) {
            String title = getBundleText(Notification.EXTRA_TITLE, n.extras);
            if (title != null && !title.equals(getAppLabel(pkg))) {
                String text = getBundleText(Notification.EXTRA_TEXT, n.extras);
                PlayTimer info = sessionStates.get(pkg);
                if (info == null) {
                    info = new PlayTimer();
                    sessionStates.put(pkg, info);
                }
                boolean playing = isPlaying(controller);
                long now = SystemClock.elapsedRealtime();
                boolean sameTitle = title.equals(info.title);
                // Example: the same title with the text changing from "A" to "B", or from "A" to
                // null, counts as a change; an unchanged title and text do not.
                if (!sameTitle || (text == null ? info.artist != null : !text.equals(info.artist))) {
                    changed = true;
                }
                info.title = title;
                info.artist = text;
                // A new title resets the timer, running from now only if the session is really
                // playing; the same title just advances the existing timer.
                if (!sameTitle) {
                    info.totalPlayed = 0L;
                    info.startedAt = playing ? now : 0L;
                } else {
                    info.updatePlayState(now, playing);
                }
                // The cover is reloaded only on a change. A missing icon, a non-bitmap drawable or
                // a load failure stores null and replaces the old cover.
                if (changed) {
                    try {
                        Icon largeIcon = n.getLargeIcon();
                        Drawable drawable = largeIcon == null ? null : largeIcon.loadDrawable(appContext);
                        if (drawable instanceof BitmapDrawable) {
                            cover = ((BitmapDrawable) drawable).getBitmap();
                        }
                    } catch (Throwable ignored) {
                    }
                    info.cover = cover;
                }
            }
        }
        return changed;
    }

    public final String getAppLabel(String pkg) {
        String label = labelCache.get(pkg);
        if (label == null) {
            // An empty label is cached on failure so the lookup is not retried. Titles from
            // `getBundleText` are never empty, so they never match it.
            label = "";
            try {
                PackageManager packageManager = appContext.getPackageManager();
                label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0))
                        .toString().trim();
            } catch (Throwable ignored) {
            }
            labelCache.put(pkg, label);
        }
        return label;
    }

    public final String getArtist() {
        // Source order: the media center, then notification data for an untitled session, then the
        // metadata artist with album artist as fallback.
        PlaybackInfo ecarx = getEcarxInfo();
        if (ecarx != null) {
            return ecarx.artist;
        }
        PlayTimer n = getNotificationInfo();
        if (n != null) {
            return n.artist;
        }
        MediaMetadata metadata = getMetadata();
        if (metadata == null) {
            return null;
        }
        String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
        return artist == null ? metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST) : artist;
    }

    public final Bitmap getAlbumArt() {
        // Notification covers are used only when the active session has no metadata at all.
        // Metadata images are tried as album art, then art, then display icon, and the chosen
        // image is trimmed.
        if (getEcarxInfo() != null) {
            return DeviceHelper.trimBlankBorder(ecarx.cover);
        }
        MediaMetadata metadata = getMetadata();
        if (metadata == null) {
            PlayTimer n = getNotificationInfo();
            return n == null ? null : n.cover;
        }
        Bitmap art = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        if (art == null) {
            art = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
        }
        if (art == null) {
            art = metadata.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
        }
        return DeviceHelper.trimBlankBorder(art);
    }

    public final String getAlbum() {
        // No notification fallback here: an untitled session yields its metadata album or null.
        PlaybackInfo ecarx = getEcarxInfo();
        if (ecarx != null) {
            return ecarx.album;
        }
        MediaMetadata metadata = getMetadata();
        return metadata == null ? null : metadata.getString(MediaMetadata.METADATA_KEY_ALBUM);
    }

    public final String getCurrentTitle() {
        PlaybackInfo ecarx = getEcarxInfo();
        // Uses `getDisplayTitle`, so an untitled session still shows the notification title.
        return ecarx != null ? ecarx.title : getDisplayTitle(activeController);
    }

    public final long getDuration() {
        PlaybackInfo ecarx = getEcarxInfo();
        if (ecarx != null) {
            // Negative durations clamp to 0. A missing duration key reads as 0, which
            // `getPosition` treats as no limit.
            return Math.max(0, ecarx.duration);
        }
        MediaMetadata metadata = getMetadata();
        return metadata == null ? 0 : Math.max(0, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
    }

    /** 该听车机媒体中心的时候返回它的信息，否则 null。 */
    public final PlaybackInfo getEcarxInfo() {
        // The media center needs a non-zero state and a titled track. It wins when there is no
        // active session or that session has no display title. It loses to a session that is
        // playing with metadata. Otherwise it wins only while it plays itself or `ecarxPlayCut` is
        // still set.
        PlaybackInfo info = ecarx.state != 0 ? ecarx.lastInfo : null;
        if (info == null || !info.hasTitle()) {
            return null;
        }
        MediaController act = activeController;
        if (act == null || getDisplayTitle(act) == null) {
            return info;
        }
        if (isPlaying(act) && !isMissingMetadata(act)) {
            // 会话在放且有歌名，以会话为准
            return null;
        }
        return info.isPlaying() || ecarxPlayCut ? info : null;
    }

    /** 当前会话没有歌名时，从通知里拼出来的播放情况。 */
    public final PlayTimer getNotificationInfo() {
        // Non-null only when the active session lacks its own title and a notification has filled
        // state for its package.
        return (activeController == null || getTitle(activeController) != null) ? null
                : sessionStates.get(activeController.getPackageName());
    }

    public final boolean hasSession() {
        // True whenever either the active session or the media center's arbitration gives
        // something to show.
        return activeController != null || getEcarxInfo() != null;
    }

    /** 有没有哪里在放。 */
    public final boolean hasActivePlayback() {
        // Bypasses `getEcarxInfo` arbitration: any titled, playing media-center track counts. The
        // fallback session counts whenever it plays, even if it has no metadata.
        PlaybackInfo info = ecarx.state != 0 ? ecarx.lastInfo : null;
        if (info != null && info.hasTitle() && info.isPlaying()) {
            return true;
        }
        for (MediaController c : controllers) {
            if (!isNaviApp(c) && isPlaying(c) && !isMissingMetadata(c)) {
                return true;
            }
        }
        return fallbackController != null && isPlaying(fallbackController);
    }

    public final boolean isPlayingState() {
        // With the media center winning, its own flag decides; otherwise the active session's
        // `isPlaying`, including the audio check for untrustworthy states.
        PlaybackInfo ecarx = getEcarxInfo();
        if (ecarx != null) {
            return ecarx.isPlaying();
        }
        return activeController != null && isPlaying(activeController);
    }

    /**
     * 诊断文字：列出每个会话的状态、有没有歌名和支持的控制。
     */
    public final String describeSessions(ArrayList<MediaController> self,
                                         MediaController att, String pkg) {
        // `self` is the list described, `att` is marked as current by object identity rather than
        // by token, and `pkg` is marked as bound.
        if (self.isEmpty()) {
            return "可以读取，现在没有播放器";
        }
        StringBuilder sb = new StringBuilder("可以读取，").append(self.size()).append(" 个播放器");
        int i = 0;
        for (MediaController c : self) {
            PlaybackState state = c.getPlaybackState();
            MediaMetadata md = c.getMetadata();
            String title = md == null ? null : md.getString(MediaMetadata.METADATA_KEY_TITLE);
            // Each entry reads: index, current and bound marks, music-app category, state label,
            // whether a title exists (directly or from a notification), then the supported
            // controls in brackets.
            boolean musicApp = "音乐".equals(AppCategories.resolveCategory(appContext, c.getPackageName(), null));
            sb.append(++i == 1 ? "：" : "；").append(i).append(" ")
                    .append(c == att ? "当前 " : "")
                    .append(c.getPackageName().equals(pkg) ? "绑定的 " : "")
                    .append(musicApp ? "音乐软件" : "其他").append(" ")
                    .append(stateText(state)).append(" ")
                    .append(title == null || title.isEmpty() ? (sessionStates.containsKey(c.getPackageName())
                    ? "通知里有歌名" : "没有歌名") : "有歌名")
                    .append(" 控制[");
            long a = state == null ? 0 : state.getActions();
            StringBuilder ctrl = new StringBuilder();
            if ((a & PlaybackState.ACTION_PLAY) != 0) ctrl.append("播放 ");
            if ((a & PlaybackState.ACTION_PAUSE) != 0) ctrl.append("暂停 ");
            if ((a & PlaybackState.ACTION_PLAY_PAUSE) != 0) ctrl.append("播放暂停 ");
            // Either skip action alone is enough to list the single combined previous/next label.
            if ((a & (PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT)) != 0)
                ctrl.append("上下首 ");
            if ((a & PlaybackState.ACTION_PLAY_FROM_SEARCH) != 0) ctrl.append("搜索放 ");
            sb.append(ctrl.length() == 0 ? "无" : ctrl.toString().trim()).append("]");
        }
        boolean sawPkg = false;
        for (MediaController c : self) {
            if (c.getPackageName().equals(pkg)) {
                sawPkg = true;
            }
        }
        // Notes a bound package that has no session, and a retained fallback outside the list
        // together with whether its stale window has passed.
        if (pkg != null && !sawPkg) {
            sb.append("；绑定的音乐软件现在没有会话");
        }
        MediaController fb = fallbackController;
        if (fb != null && !containsController(fb)) {
            sb.append("；留着刚才在放的").append(fb == att ? "（当前）" : "")
                    .append(fb.getPackageName().equals(pkg) ? "绑定的 " : " ")
                    .append(stateText(fb.getPlaybackState()))
                    .append(isLyricSessionValid() ? "" : " 已过期");
        }
        return sb.toString();
    }

}
