/*
 * Runs the launcher's voice features as one long-lived controller. It keeps a wake-word
 * recognition session open with a remote voice service over Binder. After a wake or a button press
 * it records one command and stops on silence. It then tries to match the command locally through
 * CommandIndex and otherwise sends the recorded audio for online recognition. The matched
 * Utterance is executed (apps, navigation, time, weather, music, settings, map actions), and the
 * reply is spoken or shown. The state field moves through 0 idle, 1 wake listening, 2 recording
 * and 3 recognizing. Recording and session fields are shared under lock, and UI and timing work is
 * posted to one main-looper handler.
 */
package app.voice;

import app.launcher.ActionRunnable3;
import app.launcher.AppUtils;
import app.launcher.BackgroundTask;
import app.launcher.EventReceiver;
import app.launcher.HomeActions;
import app.launcher.HomeFlagSupplier;
import app.launcher.LyricCache;
import app.launcher.DeferredTask;
import app.launcher.SentenceChain;
import app.launcher.DeferredCallback;
import app.launcher.TaskRunner;
import app.launcher.MultiTask;

import app.action.ActionDispatcher;
import app.action.AppCategories;
import app.action.AppEntry;
import app.action.DailyForecast;
import app.action.GeoPoint;
import app.action.GnssHub;
import app.action.GpsState;
import app.action.MapCapabilities;
import app.action.MapActionRunnable;
import app.action.MapLaunchHelper;
import app.action.MediaSessionHub;
import app.action.RouteTarget;
import app.action.MultiCallback;
import app.action.ResolvedMap;
import app.action.BatchState;
import app.action.EventForwarder;
import app.action.WeatherResponse;

import app.settings.IndexSelectListener;

import app.widget.DestinationCard;
import app.widget.WidgetUtils;

import app.desktop.LayoutConfig;

import app.net.AccountStore;
import app.net.AppExecutors;

import app.pet.SpeechRunnable;
import app.pet.WeatherState;

import launcher.ui.DashboardView;
import launcher.ui.GridLayoutConfig;
import launcher.ui.IslandView;

import voice.ipc.VoiceProxy;
import voice.ipc.VoiceService;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.media.browse.MediaBrowser;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.voice.WakeService;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public final class VoiceController {
    /**
     * Holds the single controller created lazily by getInstance; it is null until the first call.
     */
    public static VoiceController instance;
    /**
     * Twenty fixed phrases that recognizeOnline puts at the front of the online hint list, ahead
     * of saved destination names. That loop reads exactly indexes 0 to 19, so the array must keep
     * at least twenty entries.
     */
    public static final String[] hotWords = {
            "\u91ce\u83dc", "\u91ce\u83dc\u684c\u9762", "\u83dc\u56ed", "\u53cc\u753b\u4e92\u6362", "\u5355\u753b",
            "\u753b\u4e2d\u753b", "\u53f0\u524d\u8c03\u5ea6", "\u5c0f\u767d\u70b9", "\u91ce\u83dc\u5c9b", "\u60ac\u6d6e\u5730\u56fe",
            "\u8f66\u673a\u5de5\u5177", "\u7ec4\u4ef6\u6761", "\u5feb\u6377\u56fe\u6807", "\u6c89\u6d78\u9875",
            "\u91ce\u83dc\u64ad\u62a5", "\u91ce\u83dc\u8bed\u97f3", "\u4e0b\u4e00\u9996", "\u4e0a\u4e00\u9996",
            "\u5207\u6b4c", "\u5355\u66f2\u5faa\u73af"};
    /**
     * Backoff for failed wake starts, indexed by attempt count clamped to 4. Attempts 0 to 4 wait
     * 2, 5, 10, 20 and 30 seconds, attempts 5 to 7 stay at 30 seconds, and scheduleRetry stops
     * after 8.
     */
    public static final long[] retryDelaysMs = {2000L, 5000L, 10000L, 20000L, 30000L};
    /**
     * armSilenceChecks posts silenceTask once at each of these delays, and sets silenceDeadline
     * 500 ms past the later one (15.5 s after arming).
     */
    public static final long[] timeoutDelaysMs = {6000L, 15000L};

    /**
     * Set true under lock when a command recording starts; cleared together with pendingFrames
     * whenever the recording ends, fails or is finished.
     */
    public boolean bufferPending;
    /**
     * Incremented for every startListening that gets past the permission check; its value is
     * passed to the WakeTask runnables as the scene number of that utterance.
     */
    public int sessionCount;
    /**
     * Zeroed when a recording starts; after the follow-up tone it is set to 600 ms past the
     * current elapsed time.
     */
    public long ignoreUntil;
    /**
     * Raised by each speak call and lowered by onSpeechDone. While it is above zero,
     * scheduleIdleCheck posts nothing and checkWakeState will not start wake listening.
     */
    public int speakingCount;
    /**
     * Elapsed-time point, set by scheduleIdleCheck to 20 ms before its posted task runs.
     * checkWakeState refuses to start wake listening until it has passed.
     */
    public long suppressUntil;
    /**
     * Elapsed-time point set 5 s after the microphone failed to open; until then checkWakeState
     * only reposts retryTask instead of starting a session.
     */
    public long retryAfter;
    public boolean wakeCheckPosted;
    public long lastQueryAt;
    /**
     * True while the current recording was started with the "followup" trigger; it changes the
     * silence threshold, the prompt text and the no-speech ending.
     */
    public boolean followUp;
    /**
     * Set by executeCommand after an AI reply for which follow-on listening is enabled;
     * scheduleIdleCheck consumes it and then posts stopTask at choiceDeadline instead of
     * noSpeechTask.
     */
    public boolean choicePending;
    public long choiceDeadline;
    /**
     * Alternative setting stored by resolveSettingCommand, kept together with settingExpiry, which
     * is set 120 s ahead.
     */
    public Utterance lastSetting;
    public long settingExpiry;
    /**
     * Destination candidates awaiting a spoken pick. They count only while hasPendingChoices sees
     * them non-null and before pendingDeadline; releaseChoices clears this list and the callback
     * together.
     */
    public ArrayList<GeoPoint> pendingChoices;
    public IndexSelectListener pendingCallback;
    public long pendingDeadline;
    /**
     * Music search in progress. handleMusicIntent finishes it and drops its browser before
     * starting a new one, so only one search runs at a time.
     */
    public MusicSearchLauncher musicSearch;
    /**
     * Wake word the current wake session was started with; checkWakeState restarts the session
     * when the configured word differs.
     */
    public String lastCommandWord;
    public String lastPromptWord;
    /**
     * Limits starting the background wake service to three attempts; it is reset to zero when
     * background wake is turned off or not allowed.
     */
    public int wakeRestartCount;
    /**
     * While true, checkWakeState's service branch posts no further wakeTask; only the disable
     * branch shown here clears it.
     */
    public boolean wakeRetryScheduled;
    public HomeActions homeActions;
    public MediaPlayer previewPlayer;
    public boolean activityVisible;
    /**
     * restartCount, lastRestartWallTime and lastError are written together by recordReply and
     * shown by describeStatus.
     */
    public int restartCount;
    /**
     * Session id returned by startRecognition. Zero means no remote session, and
     * cancelRemoteSession only calls the service when it is above zero.
     */
    public volatile int sessionId;
    public long lastRestartWallTime;
    public volatile VoiceService service;
    public String lastError;
    /**
     * Match lists for the current utterance: entries holds Utterance objects and phrases holds
     * their texts, both indexed by currentIndex. It is cleared to null at each recording start.
     */
    public CommandIndex commandIndex;
    public int wakeMisses;
    /**
     * A new detector is built per recording. loudStart and lastLoudSample are frame positions,
     * where each frame is 100 ms of audio, and loudStart is below zero until speech is heard.
     */
    public LoudnessDetector silenceDetector;
    public boolean muted;
    /**
     * PCM of the current recording, at 3200 bytes per 100 ms frame; recognizeOnline slices it from
     * three frames before detected speech.
     */
    public ByteArrayOutputStream recordBuffer;
    public int wakeRetryCount;
    /**
     * Makes finishUtterance act only once per recording even when both the silence path and
     * continueTask call it.
     */
    public boolean recognitionFinished;
    public boolean silenceHandled;
    public AudioFocusRequest audioFocusRequest;
    public long silenceDeadline;
    public volatile boolean resultReceived;
    /**
     * True when a recording took over audio already captured by the wake session;
     * resolveListenResult then ignores a very short leading segment.
     */
    public boolean keepOpen;
    public volatile int remoteState;
    /** Voice switch; wake and reply handling only run while it is on. */
    public boolean listening;
    /** Session mode reports pause timing, so listen results are checked against it. */
    public boolean autoResolve;
    public int frameSeq;
    public boolean awaitingReply;
    public int requestId;
    /**
     * mainHandler and handler are the same main-looper Handler; every delayed task in this class
     * is posted and removed through it.
     */
    public final Handler mainHandler;
    public final Handler handler;
    public final VoiceSessionLog logger;
    /**
     * Wraps a single-thread executor and a running flag, built in the constructor.
     */
    public final BatchState batchState;
    // 0 待机，1 唤醒词在听，2 正在录一句命令，3 正在识别
    public volatile int state;
    /**
     * Index of the locally matched command in commandIndex, or -1 when nothing has matched yet.
     */
    public int currentIndex;
    public PauseTimingReport pauseTiming;
    /**
     * Guards service, sessionId, the detector, buffers and state changes that must move together;
     * Java monitors are reentrant, so cancelRemoteSession may be called while it is held.
     */
    public final Object lock;
    /**
     * Recent audio frames with a sequence index, PCM and level. startListening replays them on a
     * wake handoff, and onSilenceDetected scans them for the loudest level.
     */
    public final ArrayDeque<AudioFrame> recentFrames;
    /**
     * Raw frames kept for the current recording, including two frames from before the wake point
     * on a handoff.
     */
    public final ArrayList<byte[]> pendingFrames;
    public final PeriodicTask timeoutTask;
    public final LyricCache onCall;
    public final VoiceTask continueTask;
    public final RecognizerCallback recognizerCallback;
    public final ArrayDeque<String[]> recentHistory;
    public final VoiceTask noSpeechTask;
    public String listenLabel;
    public final VoiceTask stopTask;
    public final VoiceTask retryTask;
    /**
     * Sensitivity level of the running wake session; starts at 2, the same default that
     * checkWakeState uses for out-of-range settings.
     */
    public int lastSceneCount;
    public final VoiceTask wakeTask;
    public final PeriodicTask wakeCheckTask;
    public final VoiceTask connectTask;
    public long lastRestartTime;
    public final VoiceTask startTask;
    public final VoiceTask silenceTask;
    public final PeriodicTask reconnectTask;
    public final VoiceTask replyTimeout;
    public final RecognizerCallback wakeCallback;
    public final AudioFocusListener focusChangeListener;
    public final Context appContext;
    public final MicRecorder wakeState;
    public final VoiceManager voiceManager;
    public final VoiceManager manager;
    public final AudioDuckController focusManager;
    public final TtsSpeaker speaker;
    public final TtsSpeaker recognizer;

    /**
     * Builds every task, callback and helper up front so later code can post and remove the same
     * runnable instances. Aliased pairs (handler and mainHandler, voiceManager and manager,
     * speaker and recognizer) point to one object each. Registering for screen on and off
     * broadcasts is best effort: a failure is only logged.
     */
    public VoiceController(Context context) {
        Looper mainLooper = Looper.getMainLooper();
        mainHandler = new Handler(mainLooper);
        handler = mainHandler;
        logger = new VoiceSessionLog();
        // Background work for batchState runs on one named thread, so jobs submitted there run in
        // submission order.
        ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
        BatchState serial = new BatchState();
        serial.running = new AtomicBoolean();
        serial.executor = executor;
        batchState = serial;
        state = 0;
        currentIndex = -1;
        pauseTiming = new PauseTimingReport();
        this.lock = new Object();
        recentFrames = new ArrayDeque<>();
        pendingFrames = new ArrayList<>();
        timeoutTask = new PeriodicTask(this, 0);
        onCall = new LyricCache(this);
        continueTask = new VoiceTask(this, 1);
        recognizerCallback = new RecognizerCallback(this, 0);
        recentHistory = new ArrayDeque<>();
        noSpeechTask = new VoiceTask(this, 0);
        listenLabel = "正在听…";
        stopTask = new VoiceTask(this, 6);
        retryTask = new VoiceTask(this, 0);
        lastSceneCount = 2;
        wakeTask = new VoiceTask(this, 7);
        wakeCheckTask = new PeriodicTask(this, 1);
        connectTask = new VoiceTask(this, 0);
        lastRestartTime = -60000L;
        startTask = new VoiceTask(this, 0);
        silenceTask = new VoiceTask(this, 8);
        reconnectTask = new PeriodicTask(this, 2);
        replyTimeout = new VoiceTask(this, 9);
        wakeCallback = new RecognizerCallback(this, 1);
        focusChangeListener = new AudioFocusListener();
        this.appContext = context;
        wakeState = new MicRecorder(context);
        HomeFlagSupplier flagSupplier = new HomeFlagSupplier(this, 3);
        VoiceTask connectionTask = new VoiceTask(this, 4);
        voiceManager = new VoiceManager(context, flagSupplier, connectionTask);
        manager = voiceManager;
        focusManager = new AudioDuckController(context);
        speaker = new TtsSpeaker(context, focusManager);
        recognizer = speaker;
        speaker.idleCallback = new VoiceTask(this, 5);
        YecaiApp.instance.ruleEngine.addListener(new EventForwarder(this, 1));
        // Screen off and on both go to the same EventReceiver; the final false is passed to
        // registerReceiverCompat unchanged.
        IntentFilter ssOffOnFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
        ssOffOnFilter.addAction("android.intent.action.SCREEN_ON");
        try {
            MapLaunchHelper.registerReceiverCompat(context, new EventReceiver(this, 5), ssOffOnFilter, false);
        } catch (Throwable error) {
            Log.w("YecaiVoice", "听不了亮灭屏", error);
        }
    }

    /**
     * Example: 10 characters give 2500 ms, raised to 4000; 40 characters give 10000 ms; 100
     * characters give 25000 ms, capped at 15000.
     */
    public static long estimateSpeechDuration(String text) {
        // 按每字 250ms 估读完耗时，夹在 [4s, 15s] 之间。
        return Math.max(4000L, Math.min(15000L, text.length() * 250L));
    }

    /**
     * Example: sentence 2 of 3 gives the label with "2 / 3" appended; a reply of one sentence
     * (total 1 or less) gets the plain label without a counter.
     */
    public static String buildProgressText(int currentSentence, int totalSentences) {
        return totalSentences > 1
                ? "野菜在说话 · 第 " + currentSentence + " / " + totalSentences + " 句"
                : "野菜在说话";
    }

    /**
     * Builds the weather reply from the cached response only and never fetches. Without a cache it
     * returns a not-yet message. For tomorrow it needs at least two daily entries and uses index
     * 1. For now it adds today's range from index 0 when one exists.
     */
    public static String forecastText(boolean tomorrow) {
        WeatherResponse weather = YecaiApp.instance.screenMonitor.cached;
        if (weather == null) {
            return "还没拿到天气";
        }
        ArrayList daily = weather.dailyForecasts;
        // Tomorrow's text is the condition followed by the min-to-max range, for example a min of
        // 3 and a max of 9 gives "3 到 9 度".
        if (tomorrow) {
            if (daily.size() < 2) {
                return "还没拿到明天的天气";
            }
            DailyForecast day = (DailyForecast) daily.get(1);
            StringBuilder builder = new StringBuilder("明天").append(day.text).append("，").append(day.minTemp)
                    .append(" 到 ");
            return AppUtils.appendIntAndText(day.maxTemp, " 度", builder);
        }
        String range;
        if (daily.isEmpty()) {
            range = "";
        } else {
            StringBuilder builder = new StringBuilder("，今天 ").append(((DailyForecast) daily.get(0)).minTemp)
                    .append(" 到 ");
            range = AppUtils.appendIntAndText(((DailyForecast) daily.get(0)).maxTemp, " 度", builder);
        }
        return "现在" + weather.weatherText + " " + weather.temperature + " 度" + range;
    }

    /**
     * Adjusts a listen result using the pause report and the loudness meter. With a start recorded
     * but no cursor, any qualifying segment forces 1, and no segment keeps the input. With a
     * cursor, it returns 0 until enough samples arrive. Without a start, only a follow-up result
     * of 1 on a finished report is turned into 0, after the meter's speech tracking is reset.
     */
    public static int resolveListenResult(VoiceController controller, int result) {
        PauseTimingReport recognizer = controller.pauseTiming;
        // Segments are pairs of numbers; with keepOpen, one that starts below 300 and ends at or
        // before 700 is skipped, so a short burst carried over from the wake phrase does not
        // count.
        if (recognizer.hasStart) {
            if (recognizer.cursorMs < 0) {
                boolean handoff = controller.keepOpen;
                for (int[] seg : (ArrayList<int[]>) recognizer.segments) {
                    // 唤醒接力时，开头很短的一段不算数
                    if (handoff && seg[0] < 300 && seg[1] <= 700) {
                        continue;
                    }
                    return 1;
                }
                return result;
            }
            // The sample threshold is max(0, timeoutSamples - 50) + 100: a timeout of 80 needs 130
            // samples, and any timeout of 50 or less needs 100.
            LoudnessDetector meter = controller.silenceDetector;
            if (meter.sampleCount < Math.max(0, meter.timeoutSamples - 50) + 100) {
                return 0;
            }
            return 1;
        }
        // Clearing loudStart, quietCount and lastLoudSample makes the meter treat the follow-up as
        // not yet having heard speech.
        if (result != 1 || !controller.followUp || !recognizer.finished) {
            return result;
        }
        LoudnessDetector meter = controller.silenceDetector;
        meter.loudStart = -1;
        meter.quietCount = 0;
        meter.lastLoudSample = 0;
        return 0;
    }

    /**
     * Each pair is package name then label; a null label becomes an empty string so callers never
     * see null.
     */
    public static ArrayList<String[]> listApps() {
        ArrayList<String[]> list = new ArrayList<>();
        for (AppEntry entry : YecaiApp.instance.hub.snapshot()) {
            String packageName = entry.packageName;
            CharSequence label = entry.label;
            list.add(new String[]{packageName, label == null ? "" : label.toString()});
        }
        return list;
    }

    public static LayoutConfig getSettings() {
        return YecaiApp.instance.ruleEngine.getRecipe();
    }

    /**
     * Splits every saved destination into name and target parts and keeps only entries whose
     * second part is non-empty; index 0 is the name and index 1 the target.
     */
    public static ArrayList<String[]> loadNavCommands() {
        ArrayList<String[]> list = new ArrayList<>();
        for (String entry : (ArrayList<String>) getSettings().dests) {
            String[] parts = DestinationCard.splitEntry(entry);
            if (!parts[1].isEmpty()) {
                list.add(parts);
            }
        }
        return list;
    }

    /**
     * Sends audio data to the remote service by raw Binder transaction 3. The interface token must
     * match the remote descriptor, or the far side rejects the call. Flag 1 is FLAG_ONEWAY, so the
     * call returns without a reply parcel. The parcel is recycled in finally even when transact
     * throws, and a RemoteException is dropped.
     */
    public static void sendVoiceData(VoiceService service, int dataType, byte[] data) {
        try {
            VoiceProxy proxy = (VoiceProxy) service;
            Parcel parcel = Parcel.obtain();
            try {
                parcel.writeInterfaceToken("cn.elrerex.voice.IVoice");
                parcel.writeInt(dataType);
                parcel.writeByteArray(data);
                // 单向调用，不等回复
                proxy.remote.transact(3, parcel, null, 1);
            } finally {
                parcel.recycle();
            }
        } catch (RemoteException ignored) {
        }
    }

    /**
     * The address of the saved destination with this name. Compares normalized names, so spacing,
     * dots, dashes, underscores and letter case don't affect the match. Returns null when nothing
     * matches.
     */
    public static String findDestinationAddress(String keyword) {
        String keywordKey = normalizeName(keyword);
        for (String[] command : loadNavCommands()) {
            if (normalizeName(command[0]).equals(keywordKey)) {
                return command[1];
            }
        }
        return null;
    }

    /**
     * Synchronized lazy creation. Only the application context is kept, so the singleton does not
     * hold on to an activity.
     */
    public static synchronized VoiceController getInstance(Context context) {
        if (instance == null) {
            instance = new VoiceController(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Example: "Home-Office · 2" becomes "homeoffice2". A null name gives "", and ROOT lowercasing
     * keeps the result the same in any default locale.
     */
    public static String normalizeName(String name) {
        return name != null ? name.replaceAll("[\\s·・\\-_]+", "").toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Picks a music app and starts a search for the intent. The order is: the intent's own source
     * if installed; otherwise the playing, or else the first, music-category app on the home
     * screen; otherwise the active media session's app if it is music; otherwise the current
     * widget key. With none found the user is asked to choose one. Otherwise any previous search
     * is shut down before the new one starts.
     */
    public final void handleMusicIntent(MusicIntent it) {
        if (it == null) {
            return;
        }
        YecaiApp app = YecaiApp.instance;
        String pkg = it.source;
        boolean empty = pkg.isEmpty();
        Context context = this.appContext;
        // An empty source also counts as not installed, so the fallbacks run.
        if (empty || !app.hub.isInstalled(pkg)) {
            HomeActions home = ActionDispatcher.homeRef;
            if (home != null) {
                HomeActivity activity = home.activity;
                String playing = YecaiApp.instance.bridge.isPlayingState() ? YecaiApp.instance.bridge.getCurrentPackage() : null;
                pkg = null;
                // 优先正在播的音乐软件，否则取第一个音乐软件
                for (String candidate : (ArrayList<String>) activity.listAppPackages()) {
                    if (!"音乐".equals(AppCategories.resolveCategory(activity, candidate, null))) {
                        continue;
                    }
                    if (candidate.equals(playing)) {
                        pkg = candidate;
                        break;
                    }
                    if (pkg == null) {
                        pkg = candidate;
                    }
                }
            } else {
                pkg = null;
            }
            // This branch also runs when the home activity exists but lists no music app. A
            // session app outside the music category is replaced by the widget key as well.
            if (pkg == null) {
                MediaSessionHub bridge = app.bridge;
                if (bridge.hasSession()) {
                    pkg = bridge.getCurrentPackage();
                } else {
                    pkg = null;
                }
                if (pkg == null || !"音乐".equals(AppCategories.resolveCategory(context, pkg, null))) {
                    pkg = WidgetUtils.currentWidgetKey();
                }
            }
        }
        // With no music app, the user is asked to pick one. When the home activity is visible,
        // its music picker opens and runs this same intent again once an app is picked.
        if (pkg == null) {
            HomeActions host = homeActions;
            if (host != null && activityVisible) {
                showNotice("先选一个用来点歌的音乐软件");
                ActionRunnable3 retry = new ActionRunnable3(28, this, it);
                HomeActivity activity = host.activity;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.menus.showMusicPicker(retry);
                }
            } else {
                showNotice("还没选音乐软件：回到桌面点一下媒体组件选一个");
            }
            return;
        }
        // Marking the old search finished and removing its retry first stops it from launching
        // again. Its browser is detached from the field before the cleanup task is posted, so that
        // task holds the only reference.
        MusicSearchLauncher prev = musicSearch;
        if (prev != null) {
            prev.finished = true;
            Handler handler = prev.handler;
            handler.removeCallbacks(prev.retryTask);
            MediaBrowser browser = prev.browser;
            prev.browser = null;
            if (browser != null) {
                handler.postDelayed(new TaskRunner(browser, 29), 0L);
            }
        }
        String label = YecaiApp.instance.hub.labelOf(pkg).toString();
        showTip("正在用" + label + "找" + it.toTitle() + "…");
        // The result callback carries the package, intent and label; tryNextSource runs before the
        // field is set, and the new request replaces the previous one.
        BackgroundTask onResult = new BackgroundTask(this, pkg, it, label, 9);
        MusicSearchLauncher request = new MusicSearchLauncher(context, it, pkg, onResult);
        request.tryNextSource();
        musicSearch = request;
    }

    /**
     * Queues one retry of wake startup through startTask with growing delays. After eight attempts
     * it gives up silently until wakeRetryCount is reset on a successful start.
     */
    public final void scheduleRetry(String label) {
        int attempts = this.wakeRetryCount;
        if (attempts >= 8) {
            return;
        }
        // The count is read before the increment: a first failure waits retryDelaysMs[0], 2 s, and
        // the seventh waits retryDelaysMs[4], 30 s.
        long wait = retryDelaysMs[Math.min(attempts, 4)];
        this.wakeRetryCount++;
        Log.w("YecaiVoice", "开唤醒没开起来（" + label + "），" + wait / 1000L + " 秒后再试");
        // Only the first failure of a run is recorded with recordReply, so restartCount rises once
        // per run of failures, not per attempt.
        if (this.wakeRetryCount == 1) {
            recordReply(label.concat("，自动再试"));
        }
        Handler handler = this.mainHandler;
        VoiceTask task = startTask;
        handler.removeCallbacks(task);
        handler.postDelayed(task, wait);
    }

    /**
     * Runs one recognized command and then reports it. Built-in types beginning with @ and
     * music_search are handled here, map actions go through the map helper, and every other type
     * goes to ActionDispatcher.runAction. Any throw is logged and replaced by a generic failure
     * reply. The spoken text then goes to speak when speech is enabled and the text is non-empty,
     * otherwise to speakOrShow.
     */
    public final void executeCommand(Utterance command) {
        String type = command.type;
        logger.appendStep("执行 " + type);
        String reply = command.text;
        String spoken;
        try {
            Context context = this.appContext;
            String detail = command.detail;
            switch (type) {
                case "@open": {
                    HomeActions host = homeActions;
                    if (host != null && activityVisible) {
                        host.launchApp(detail);
                    } else {
                        ActionDispatcher.runAction(context, "open_app", detail, 0, "");
                    }
                    spoken = reply;
                    break;
                }
                case "@nav": {
                    releaseChoices();
                    // 参数是「目的地 \u001f 序号」
                    int separator = detail == null ? -1 : detail.indexOf(31);
                    String destination = "";
                    if (separator < 0) {
                        if (detail != null) {
                            destination = detail;
                        }
                    } else {
                        destination = detail.substring(0, separator);
                    }
                    int pick = 0;
                    if (separator >= 0) {
                        try {
                            pick = Integer.parseInt(detail.substring(separator + 1));
                        } catch (NumberFormatException e) {
                            pick = 0;
                        }
                    }
                    // saved is true only when the destination equals the target part of a saved
                    // destination exactly; the name part is not compared.
                    boolean saved = false;
                    for (String[] entry : loadNavCommands()) {
                        if (entry.length <= 1) {
                            continue;
                        }
                        String target = entry[1];
                        if (target != null && target.equals(destination)) {
                            saved = true;
                            break;
                        }
                    }
                    // NameResolver receives the navigation outcome through RouteTarget together
                    // with the pick index and the saved flag.
                    NameResolver callback = new NameResolver(this);
                    MapLaunchHelper.navigateWithCallback(context, destination, "说「导航去…」",
                            new RouteTarget(pick, saved, callback));
                    spoken = reply;
                    break;
                }
                case "@navpick":
                    spoken = handleChoice(detail);
                    break;
                case "@time": {
                    Locale locale = Locale.CHINA;
                    spoken = "现在 " + new SimpleDateFormat("H 点 mm 分", locale).format(new Date());
                    break;
                }
                case "@weather":
                case "@weather2":
                    spoken = forecastText("@weather2".equals(type));
                    break;
                case "@end":
                    releaseChoices();
                    spoken = reply;
                    break;
                case "@say":
                    spoken = reply;
                    break;
                case "music_search": {
                    MusicIntent it;
                    String[] parts;
                    // Limit -1 keeps trailing empty fields, so four fields with blank ones still
                    // build an intent. Fewer than four fields give null, which handleMusicIntent
                    // ignores. spoken stays empty, so nothing is said here.
                    if (detail != null && (parts = detail.split(String.valueOf('\u001f'), -1)).length >= 4) {
                        it = new MusicIntent(parts[0], parts[1], parts[2], parts[3]);
                    } else {
                        it = null;
                    }
                    handleMusicIntent(it);
                    spoken = "";
                    break;
                }
                case "@settings":
                case "@settingsearch":
                case "@help":
                    openSettings(command);
                    spoken = reply;
                    break;
                default: {
                    Handler dispatcherHandler = ActionDispatcher.mainHandler;
                    String failure = null;
                    switch (type) {
                        case "map_traffic_off":
                        case "map_overview":
                        case "map_zoom_out":
                        case "map_traffic_on":
                        case "map_overview_exit":
                        case "map_nav_exit":
                        case "map_zoom_in": {
                            // The map is resolved with the foreground package as preference, and
                            // only apps that are supported and use protocol 1 receive the action;
                            // every other case yields one of two failure texts.
                            Context applicationContext = context.getApplicationContext();
                            String preferred = ActionDispatcher.findForegroundPackage();
                            ResolvedMap map = MapLaunchHelper.resolveMap(applicationContext, preferred);
                            String mapPackage;
                            if (map == null) {
                                mapPackage = null;
                            } else {
                                mapPackage = (String) map.value;
                            }
                            if (mapPackage == null) {
                                failure = "没找到能用语音操作的地图";
                                break;
                            }
                            if (MapCapabilities.isSupported(mapPackage) && MapCapabilities.protocolOf(mapPackage) == 1) {
                                MapLaunchHelper.sendAfterMapReady(applicationContext, mapPackage, preferred,
                                        new MapActionRunnable(applicationContext, mapPackage, type, 2));
                                break;
                            }
                            failure = "这个地图不支持用语音操作";
                            break;
                        }
                        default: {
                            String argument = "";
                            // Only open_window passes detail as the action argument; all other
                            // types pass an empty argument, and every type also passes detail as
                            // the last parameter.
                            if ("open_window".equals(type)) {
                                argument = detail;
                            }
                            ActionDispatcher.runAction(context, type, argument, 0, detail);
                            break;
                        }
                    }
                    spoken = failure != null ? failure : reply;
                    break;
                }
            }
        } catch (Throwable error) {
            Log.w("YecaiVoice", "做不了 " + command, error);
            spoken = "这条做不了";
        }
        // A finished command whose reply text was kept unchanged is treated as an AI reply and
        // shown with the "AI：" prefix, but an empty reply never gets the prefix.
        boolean ai = command.finished && spoken.equals(reply);
        String display;
        if (ai && !spoken.isEmpty()) {
            display = "AI：".concat(spoken);
        } else {
            display = spoken;
        }
        LayoutConfig config = getSettings();
        // Follow-on listening is armed only for a non-empty AI @say reply with followOn enabled.
        boolean followAfterReply = ai && "@say".equals(type) && !spoken.isEmpty() && config.followOn;
        choicePending = followAfterReply;
        if (followAfterReply) {
            // When speech will play (speakOn and a ready engine) the deadline is 0, so
            // scheduleIdleCheck falls back to its 300 ms minimum. Otherwise it is the estimated
            // reading time of the displayed text, for example 4 s for a short reply.
            choiceDeadline = config.speakOn && speaker.isReady() ? 0L
                    : SystemClock.elapsedRealtime() + estimateSpeechDuration(display);
        }
        if (config.speakOn && !spoken.isEmpty()) {
            speak(display, spoken, ai);
        } else {
            speakOrShow(display);
        }
    }

    /**
     * Speaks a reply and shows it, always on the main thread. With the pet bubble available, the
     * text is split into sentences and shown one by one, with a progress label on the home screen.
     * Otherwise a temporary message, a floating bubble or a toast carries it. Each call raises
     * speakingCount once, and onSpeechDone is what lowers it again.
     */
    public final void speak(String display, String spoken, boolean ai) {
        // Calls from other threads are reposted as a DeferredCallback carrying the same three
        // arguments and return at once; the work is redone on the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new DeferredCallback(this, display, spoken, ai, 1));
            return;
        }
        boolean petShown = hasAnyAudio();
        TtsSpeaker speaker = this.speaker;
        // "AI：" is three characters, so substring(3) removes exactly that prefix; splitSentences
        // may return nothing, in which case the whole text is used as one part.
        if (petShown) {
            if (ai && display.startsWith("AI：")) {
                display = display.substring(3);
            }
            ArrayList<String> parts = TtsSpeaker.splitSentences(display);
            if (parts.isEmpty()) {
                parts.add(display);
            }
            // A one-element array lets the sentence chain and the done task update the same
            // progress text after this method returns.
            String[] progress = new String[1];
            int size = parts.size();
            progress[0] = buildProgressText(1, size);
            HomeActions host = homeActions;
            if (host != null) {
                host.showTemporaryMessage(progress[0]);
            }
            // A ready engine shows the first sentence now and lets afterSentence advance the rest.
            // Without one, afterSentence is cleared and SpeechRunnable steps through the sentences
            // from index 0 on its own.
            boolean ready = speaker.isReady();
            if (ready) {
                String first = parts.get(0);
                WeatherState.cancelSpeech();
                WeatherState.show(first, ai);
                speaker.afterSentence = new SentenceChain(this, size, parts, ai, progress);
            } else {
                speaker.afterSentence = null;
                WeatherState.cancelSpeech();
                if (!parts.isEmpty()) {
                    int[] cursor = {0};
                    (WeatherState.pending = new SpeechRunnable(cursor, parts, ai)).run();
                }
            }
            speakingCount++;
            DeferredTask done = new DeferredTask(3, this, progress, ready);
            speaker.speak(spoken, done, ai);
            return;
        }
        // The chain is cleared here too, so a chain left over from an earlier bubble reply cannot
        // run for this plain one.
        speaker.afterSentence = null;
        long startedAt = SystemClock.elapsedRealtime();
        HomeActions host = homeActions;
        // A toast appears when the activity is visible but could not show the message, or when it
        // is not visible and no floating bubble could be shown.
        if (host == null || !activityVisible || !host.showTemporaryMessage(display)) {
            boolean visible = activityVisible;
            Context context = this.appContext;
            if (visible || !VoiceBubble.show(context, display, 0L)) {
                Toast.makeText(context, display, Toast.LENGTH_LONG).show();
            }
        }
        speakingCount++;
        DelayedSpeakTask done = new DelayedSpeakTask(this, display, startedAt);
        speaker.speak(spoken, done, ai);
    }

    /**
     * Resets silenceHandled and posts silenceTask at 6 s and 15 s. Removing it first also drops
     * both copies from any earlier arming, so only the newest pair stays queued.
     */
    public final void armSilenceChecks() {
        silenceHandled = false;
        Handler handler = this.mainHandler;
        VoiceTask check = silenceTask;
        handler.removeCallbacks(check);
        long now = SystemClock.elapsedRealtime();
        long[] delays = timeoutDelaysMs;
        silenceDeadline = now + delays[1] + 500L;
        for (int i = 0; i < 2; i++) {
            handler.postDelayed(check, delays[i]);
        }
    }

    /**
     * Cancels both idle runnables and, once nothing is being spoken, posts exactly one of them.
     * noSpeechTask runs after 300 ms; when an AI reply armed follow-on, stopTask runs at
     * choiceDeadline but never sooner than 300 ms.
     */
    public final void scheduleIdleCheck() {
        Handler handler = this.mainHandler;
        VoiceTask task = noSpeechTask;
        handler.removeCallbacks(task);
        VoiceTask aiTask = stopTask;
        handler.removeCallbacks(aiTask);
        // While speech is still going nothing is posted; onSpeechDone calls back in when the count
        // reaches zero in idle state.
        if (speakingCount > 0) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        long delay = 300L;
        // Example: a deadline 4000 ms ahead gives a 4000 ms delay, and a deadline of 0 or already
        // past gives 300 ms.
        if (choicePending) {
            choicePending = false;
            delay = Math.max(300L, choiceDeadline - now);
            task = aiTask;
        }
        // Wake startup is blocked until 20 ms before the posted task runs.
        suppressUntil = now + delay - 20L;
        handler.postDelayed(task, delay);
    }

    /**
     * Stores the raw state at once, then posts the shown mode: recording (2) shows 1, recognizing
     * (3) shows 2, and idle or wake listening shows 0.
     */
    public final void setState(int value) {
        state = value;
        int shown = 2;
        if (value == 2) {
            shown = 1;
        } else if (value != 3) {
            shown = 0;
        }
        mainHandler.post(new ModeChangeTask(shown));
    }

    /**
     * Starts recording one command, or ends a recording already running. It first stops any speech
     * in progress. It then resets all per-recording state under lock, optionally replaying frames
     * the wake session already captured. Next it takes audio focus and opens the microphone unless
     * the wake session already holds it. Finally it posts the timeout and session runnables.
     */
    public final void startListening(int passiveSeq, long pressedAt, String trigger) {
        // A second press during recording ends it: reason 2 when the detector has heard no speech
        // yet, 1 otherwise.
        if (state == 2) {
            int reason;
            synchronized (this.lock) {
                LoudnessDetector meter = this.silenceDetector;
                reason = (meter != null ? meter.loudStart : -1) < 0 ? 2 : 1;
            }
            onSilenceDetected(reason);
            return;
        }
        if (state == 3) {
            return;
        }
        // A permission or account problem ends any wake listening and shows the reason instead of
        // recording.
        String permError = checkPermissionError();
        if (permError != null) {
            logger.recordEvent(System.currentTimeMillis(), trigger, "用不了：".concat(permError));
            stopListening();
            speakOrShow(permError);
            return;
        }
        logger.beginUtterance(trigger, System.currentTimeMillis());
        long startedAt = SystemClock.elapsedRealtime();
        this.mainHandler.removeCallbacks(noSpeechTask);
        this.mainHandler.removeCallbacks(stopTask);
        choicePending = false;
        // interruptCount is raised before the speech is torn down. A pending segment is flushed by
        // running speakTimeout directly, and then removed from the handler so it does not run
        // again.
        TtsSpeaker speaker = this.speaker;
        speaker.interruptCount++;
        speaker.cancelPending();
        String status = speaker.statusLabel;
        if (status != null && status.equals("在念")) {
            speaker.statusLabel = "被打断（又按了麦克风或叫醒）";
            speaker.statusTime = System.currentTimeMillis();
        }
        String unfinished = speaker.pendingText;
        PendingAction segment = speaker.speakTimeout;
        if (unfinished != null) {
            segment.run();
        }
        speaker.mainHandler.removeCallbacks(segment);
        speaker.stopTone();
        try {
            TextToSpeech engine = speaker.tts;
            if (engine != null) {
                engine.stop();
            }
        } catch (Throwable ignored) {
        }
        // The session keys are copied first because removeUtterance changes the map being
        // iterated.
        for (Object id : new ArrayList<>(speaker.sessions.keySet())) {
            speaker.removeUtterance((String) id);
        }
        // 唤醒词在听、麦克风还在出声时，直接接着用已录下的音频
        boolean fromWake = state == 1 && wakeState.running;
        // A handoff needs both a live wake recording and a valid wake frame index; a wake trigger
        // without an index still reuses the open microphone, but replays nothing.
        boolean handoff = fromWake && passiveSeq >= 0;
        boolean wasFollowUp = "followup".equals(trigger);
        followUp = wasFollowUp;
        listenLabel = wasFollowUp ? "还在听，接着说" : "正在听…";
        int firstSpeech;
        int replayed;
        // Everything from the previous recording is reset in one locked block, so readers holding
        // lock never see a mix of old and new values; the state changes to 2 last.
        synchronized (this.lock) {
            cancelRemoteSession();
            this.service = null;
            // Follow-up listening builds the detector with 80 instead of 50, and passes whether
            // this is a handoff.
            this.silenceDetector = new LoudnessDetector(wasFollowUp ? 80 : 50, handoff);
            this.recordBuffer = new ByteArrayOutputStream();
            currentIndex = -1;
            recognitionFinished = false;
            pauseTiming = new PauseTimingReport();
            resultReceived = false;
            keepOpen = handoff;
            commandIndex = null;
            this.pendingFrames.clear();
            bufferPending = true;
            sessionCount++;
            ignoreUntil = 0L;
            firstSpeech = 0;
            replayed = 0;
            if (handoff) {
                for (AudioFrame frame : recentFrames) {
                    // Example: a wake frame index of 10 keeps frames 8 and later as raw frames,
                    // while only frames 11 and later are written to recordBuffer and fed to the
                    // detector.
                    if (frame.index > passiveSeq - 3) {
                        this.pendingFrames.add(frame.pcm);
                    }
                    // firstSpeech keeps the last non-zero value the detector returned during
                    // replay.
                    if (frame.index > passiveSeq) {
                        ByteArrayOutputStream buffer = this.recordBuffer;
                        byte[] pcm = frame.pcm;
                        buffer.write(pcm, 0, pcm.length);
                        int start = this.silenceDetector.process(frame.decibels);
                        if (start != 0) {
                            firstSpeech = start;
                        }
                        replayed++;
                    }
                }
            }
            setState(2);
        }
        AudioDuckController ducker = this.focusManager;
        // Registering with the ducker costs an updateTargets only when this controller was not
        // already recorded with value 1.
        Integer previous = (Integer) ducker.holders.put(this, 1);
        if (previous == null || previous.intValue() != 1) {
            ducker.updateTargets();
        }
        // Without ducking, a transient may-duck focus request is made for assistant speech. A
        // failure leaves audioFocusRequest null, so releaseAudioFocus skips abandoning it.
        if (!ducker.isDuckingAllowed()) {
            try {
                appContext.getSystemService(AudioManager.class)
                        .requestAudioFocus(audioFocusRequest = new AudioFocusRequest.Builder(
                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANT)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                        .setOnAudioFocusChangeListener(focusChangeListener, this.mainHandler).build());
            } catch (Throwable error) {
                audioFocusRequest = null;
            }
        }
        // A failed microphone start rolls the state back to idle, releases focus, logs the
        // failure, tells the user, and schedules the idle check so wake listening can resume.
        if (!fromWake && !wakeState.start(onCall)) {
            synchronized (this.lock) {
                setState(0);
                bufferPending = false;
                this.pendingFrames.clear();
            }
            releaseAudioFocus();
            logger.finishUtterance("麦克风打不开");
            speakOrShow("麦克风打不开，可能正被别的应用占着");
            scheduleIdleCheck();
            return;
        }
        // A fresh recording, unlike a follow-up, clears any bubble text and its pending show and
        // hide tasks.
        if (!wasFollowUp) {
            WeatherState.cancelSpeech();
            Handler petHandler = WeatherState.handler;
            petHandler.removeCallbacks(WeatherState.hideTask);
            petHandler.removeCallbacks(WeatherState.showTask);
            if (WeatherState.text != null) {
                WeatherState.clear();
            }
        }
        showTip(listenLabel);
        if (wasFollowUp) {
            TtsSpeaker toneOwner = this.speaker;
            // Volume: clamp to 100..300, halve, cap at 100, so any setting gives 50..100; for
            // example 60 gives 50 and 250 gives 100. The generator is handed to a task posted 500
            // ms later.
            long toneMs = 0L;
            try {
                // 接着听之前响一声短提示音
                ToneGenerator generator = new ToneGenerator(3,
                        Math.min(100, Math.max(100, Math.min(300, TtsSpeaker.settings().volume)) * 50 / 100));
                generator.startTone(24, 120);
                toneOwner.mainHandler.postDelayed(new app.voice.TaskRunner(generator, 0), 500L);
                toneMs = 600L;
            } catch (Throwable ignored) {
            }
            // toneMs stays 0 when the tone could not be created, so ignoreUntil keeps the 0 set
            // earlier.
            if (toneMs > 0L) {
                synchronized (this.lock) {
                    ignoreUntil = SystemClock.elapsedRealtime() + toneMs;
                }
            }
        }
        // timeoutTask is the first check after 3 s; any speech found during replay is reported
        // right away on the main thread.
        this.mainHandler.postDelayed(timeoutTask, 3000L);
        if (firstSpeech != 0) {
            this.mainHandler.post(new WakeTask(this, firstSpeech, 0));
        }
        int sceneNo = sessionCount;
        this.mainHandler.post(new WakeTask(this, sceneNo, trigger, startedAt, pressedAt, replayed));
        // On a handoff with spoken replies enabled and no speech in the replayed audio, a further
        // WakeTask for this scene is posted 400 ms later.
        if (handoff) {
            LayoutConfig config = getSettings();
            if (config.speakOn && config.replyOn && firstSpeech == 0) {
                this.mainHandler.postDelayed(new WakeTask(this, sceneNo, 2), 400L);
            }
        }
    }

    /**
     * Shows short status text for a time estimated from its length. On a visible home screen it
     * goes to the dynamic overview, else to the dashboard popup bar, else to the island view.
     * Outside the home screen a floating bubble is tried, with a short toast as fallback. Null or
     * empty text is ignored.
     */
    public final void showTip(String text) {
        if (text != null && !text.isEmpty()) {
            long duration = estimateSpeechDuration(text);
            HomeActions host = homeActions;
            if (host != null && activityVisible) {
                HomeActivity activity = host.activity;
                GridLayoutConfig dynamicOverview = activity.dynamicOverview;
                if (dynamicOverview != null) {
                    dynamicOverview.showStatus(text);
                } else {
                    DashboardView dashboard;
                    IslandView islandView;
                    if (activity.dashboardShown && (dashboard = activity.dashboard) != null) {
                        islandView = dashboard.popupBar;
                    } else {
                        islandView = activity.islandView;
                    }
                    islandView.showTip(text, duration, true);
                }
                return;
            }
            Context context = this.appContext;
            if (!VoiceBubble.show(context, text, duration)) {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The field is cleared before release so a repeated call finds null and returns; release
     * errors are ignored.
     */
    public final void releasePlayer() {
        MediaPlayer held = previewPlayer;
        previewPlayer = null;
        if (held == null) {
            return;
        }
        try {
            held.release();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Acts only while wake listening (state 1). The 30 s reconnect check is removed first, then
     * the recorder stops, then the remote session is cancelled under lock.
     */
    public final void stopListening() {
        if (state != 1) {
            return;
        }
        mainHandler.removeCallbacks(reconnectTask);
        wakeState.stop();
        synchronized (lock) {
            cancelRemoteSession();
            this.service = null;
            setState(0);
        }
    }

    /**
     * Brings wake listening in line with settings, permissions and screen state. The first part
     * starts or stops the background wake service. The second posts a one-time check while in the
     * background. The third starts, restarts or stops the wake recognition session unless a
     * command is being recorded or recognized. Any startup failure hands off to scheduleRetry or
     * retryTask.
     */
    public final void checkWakeState() {
        LayoutConfig config = getSettings();
        // ok requires no permission error and a trusted voice app; every later branch that starts
        // something depends on it.
        boolean ok = checkPermissionError() == null
                && VoiceManager.isVoiceAppTrusted(this.voiceManager.context, "cn.elrerex.voice");
        Context context = this.appContext;
        if (config.wakeWord && config.anywhere && ok) {
            // The service is started only from the foreground: either the activity is visible or
            // the process reports foreground importance; a failed check counts as background.
            if (!WakeService.running) {
                boolean foreground = true;
                if (!activityVisible) {
                    try {
                        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
                        ActivityManager.getMyMemoryState(info);
                        if (info.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            foreground = false;
                        }
                    } catch (Throwable error) {
                        foreground = false;
                    }
                }
                // When a start is already requested, only wakeTask is reposted after 1.5 s.
                // Otherwise up to three start attempts are made, with listening set before
                // startService and reset if it throws.
                if (foreground && !wakeRetryScheduled) {
                    if (WakeService.listening) {
                        Handler handler = this.mainHandler;
                        VoiceTask task = wakeTask;
                        handler.removeCallbacks(task);
                        handler.postDelayed(task, 1500L);
                        wakeRetryScheduled = true;
                    } else {
                        int attempts = wakeRestartCount;
                        if (attempts < 3) {
                            wakeRestartCount = attempts + 1;
                            if (!WakeService.running && !WakeService.listening) {
                                Context app = context.getApplicationContext();
                                try {
                                    WakeService.listening = true;
                                    app.startService(new Intent(app, WakeService.class));
                                } catch (Throwable error) {
                                    WakeService.listening = false;
                                    AppUtils.logWarning("唤醒常驻服务起不来: ", error, "YecaiVoice");
                                }
                            }
                            Handler handler = this.mainHandler;
                            VoiceTask task = wakeTask;
                            handler.removeCallbacks(task);
                            handler.postDelayed(task, 1500L);
                            wakeRetryScheduled = true;
                        }
                    }
                }
            }
        } else {
            // Disabled or not allowed: the restart budget and pending wakeTask are cleared and the
            // service is stopped if running or requested.
            wakeRestartCount = 0;
            this.mainHandler.removeCallbacks(wakeTask);
            wakeRetryScheduled = false;
            if (WakeService.running || WakeService.listening) {
                WakeService.listening = false;
                try {
                    context.getApplicationContext()
                            .stopService(new Intent(context.getApplicationContext(), WakeService.class));
                } catch (Throwable ignored) {
                }
            }
        }
        // wakeCheckPosted keeps this to one pending 2 s check at a time while the app is in the
        // background.
        if (!activityVisible && config.wakeWord && config.anywhere && WakeService.running && !wakeCheckPosted) {
            wakeCheckPosted = true;
            this.mainHandler.postDelayed(wakeCheckTask, 2000L);
        }
        int current = state;
        int level = 2;
        // Wake listening is never touched while a command is being recorded or recognized.
        if (current != 2 && state != 3) {
            String wakeWord = getSettings().word;
            if (!LayoutConfig.isHanName(wakeWord)) {
                wakeWord = "你好野菜";
            }
            // A word that fails isHanName becomes the built-in default phrase, and a sensitivity
            // outside 0..4 becomes 2.
            int scene = getSettings().sensitivity;
            if (scene < 0 || scene > 4) {
                scene = 2;
            }
            Context appContext = this.appContext;
            boolean usable = false;
            // Wake is usable only with wake enabled, permissions met, nothing being spoken and the
            // idle suppression passed. In the background it also needs background wake with a
            // running service, an interactive screen and audio mode 0, so calls and communication
            // modes block it.
            if (config.wakeWord && ok && !wakeWord.equals(lastPromptWord) && speakingCount <= 0
                    && SystemClock.elapsedRealtime() >= suppressUntil) {
                usable = true;
                if (!activityVisible) {
                    if (!config.anywhere || !WakeService.running) {
                        usable = false;
                    } else {
                        try {
                            PowerManager pm = appContext.getSystemService(PowerManager.class);
                            if (pm != null && !pm.isInteractive()) {
                                usable = false;
                            }
                        } catch (Throwable ignored) {
                        }
                        if (usable) {
                            try {
                                AudioManager am = appContext.getSystemService(AudioManager.class);
                                if (am != null && am.getMode() > 0) {
                                    usable = false;
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            }
            // A running session with a different word or sensitivity is stopped here, so the
            // state-0 branch right below starts it again with the new values.
            if (usable && state == 1 && (!wakeWord.equals(lastCommandWord) || scene != lastSceneCount)) {
                stopListening();
            }
            if (usable && state == 0) {
                long now = SystemClock.elapsedRealtime();
                // Inside the microphone backoff window, retryTask is reposted 50 ms after the
                // window ends instead of starting a session now.
                if (now < retryAfter) {
                    this.mainHandler.removeCallbacks(retryTask);
                    this.mainHandler.postDelayed(retryTask, retryAfter - now + 50L);
                } else {
                    // connect may return null when no service is ready yet; in that case nothing
                    // more is done here and connectTask is what connect receives.
                    VoiceService service = this.voiceManager.connect(connectTask);
                    if (service != null) {
                        String word = getSettings().word;
                        if (!LayoutConfig.isHanName(word)) {
                            word = "你好野菜";
                        }
                        int configured = getSettings().sensitivity;
                        if (configured >= 0 && configured <= 4) {
                            level = configured;
                        }
                        int code;
                        try {
                            // A Binder failure marks the connection lost and reconnects before
                            // scheduling a retry; a non-positive session code also counts as a
                            // failed start.
                            String wakeText = CommandIndex.buildWakeText(word, level);
                            RecognizerCallback callback = this.wakeCallback;
                            code = ((VoiceProxy) service).startRecognition(wakeText, true, callback);
                        } catch (RemoteException e) {
                            VoiceManager client = this.voiceManager;
                            client.connectionState = -1;
                            client.reconnect();
                            scheduleRetry("野菜语音没回话");
                            return;
                        }
                        // On success the retry count resets and service, sessionId and state are
                        // set together under lock, so other threads never see state 1 without a
                        // session.
                        if (code <= 0) {
                            scheduleRetry("野菜语音不接");
                        } else {
                            wakeRetryCount = 0;
                            synchronized (lock) {
                                this.service = service;
                                this.sessionId = code;
                                setState(1);
                            }
                            lastCommandWord = word;
                            lastSceneCount = level;
                            LayoutConfig latest = getSettings();
                            if (latest.speakOn && latest.replyOn) {
                                speaker.armWake();
                            }
                            // If the microphone then fails to open, the new session is cancelled
                            // and a 5 s backoff starts, with retryTask posted 50 ms after it ends.
                            if (!wakeState.start(onCall)) {
                                synchronized (lock) {
                                    cancelRemoteSession();
                                    this.service = null;
                                    setState(0);
                                }
                                retryAfter = SystemClock.elapsedRealtime() + 5000L;
                                Handler handler = this.mainHandler;
                                VoiceTask task = retryTask;
                                handler.removeCallbacks(task);
                                handler.postDelayed(task, 5050L);
                            } else {
                                // reconnectTask is scheduled 30 s after a successful start;
                                // stopListening removes it.
                                Handler handler = this.mainHandler;
                                PeriodicTask task = this.reconnectTask;
                                handler.removeCallbacks(task);
                                handler.postDelayed(task, 30000L);
                            }
                        }
                    }
                }
            } else if (!usable && state == 1) {
                stopListening();
            }
        }
    }

    /**
     * Shows text without speaking it. Calls off the main thread are reposted; with the pet bubble,
     * sentences are stepped through without text-to-speech; otherwise showTip is used. Null or
     * empty text is ignored.
     */
    public final void speakOrShow(String text) {
        if (text != null && !text.isEmpty()) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mainHandler.post(new SpeakTask(this, text, 2));
                return;
            }
            // The "AI：" prefix is stripped before splitting but still decides the ai flag passed
            // to the runnable.
            if (hasAnyAudio()) {
                boolean ai = text.startsWith("AI：");
                ArrayList<String> parts = TtsSpeaker.splitSentences(ai ? text.substring(3) : text);
                WeatherState.cancelSpeech();
                if (!parts.isEmpty()) {
                    int[] cursor = {0};
                    (WeatherState.pending = new SpeechRunnable(cursor, parts, ai)).run();
                }
                return;
            }
            showTip(text);
        }
    }

    /**
     * Counts a not-understood utterance and may change the recorder's input source, saving it
     * under "cfg". Only the switch away from source 0 is guarded by switched, so it happens at
     * most once; a revert clears previousConfig. The notice is added to the session log.
     */
    public final void onNotUnderstood() {
        MicRecorder recorder = this.wakeState;
        String note;
        synchronized (recorder) {
            recorder.missCount++;
            // Example: two misses on source 0 switch to source 1 and reset the count; three more
            // misses restore the old source.
            if (recorder.previousConfig < 0 && !recorder.switched && recorder.sourceIndex == 0 && recorder.missCount >= 2) {
                // 连着没听清就换一种收音方式试试，只换一次
                recorder.switched = true;
                recorder.previousConfig = recorder.sourceIndex;
                recorder.missCount = 0;
                recorder.sourceIndex = 1;
                recorder.prefs.edit().putInt("cfg", recorder.sourceIndex).apply();
                recorder.switchNotice = "连着 2 句没听清，收音换成「" + MicRecorder.SOURCE_NAMES[recorder.sourceIndex]
                        + "」试试";
                Log.w("YecaiVoice", recorder.switchNotice);
                note = recorder.switchNotice;
            } else {
                int previous = recorder.previousConfig;
                if (previous >= 0 && recorder.missCount >= 3) {
                    recorder.sourceIndex = previous;
                    recorder.previousConfig = -1;
                    recorder.missCount = 0;
                    recorder.prefs.edit().putInt("cfg", recorder.sourceIndex).apply();
                    recorder.switchNotice = "换了收音方式还是没听清，换回「"
                            + MicRecorder.SOURCE_NAMES[recorder.sourceIndex] + "」";
                    Log.w("YecaiVoice", recorder.switchNotice);
                    note = recorder.switchNotice;
                } else {
                    note = null;
                }
            }
        }
        if (note != null) {
            logger.appendStep(note);
        }
    }

    /**
     * Builds a status line for the voice features. The first matching problem in order is used:
     * disabled, permission, voice app, recording, then the wake phase. The wake word is described
     * as default or by its character count only, never by its text. The last minute's loudness
     * range and the restart count are appended when available.
     */
    public final String describeStatus() {
        LayoutConfig config = getSettings();
        String permError = checkPermissionError();
        String phase;
        if (!config.wakeWord) {
            phase = "没开";
        } else if (permError != null) {
            phase = AppUtils.concat("用不了（", permError, "）");
        } else if (!VoiceManager.isVoiceAppTrusted(voiceManager.context, "cn.elrerex.voice")) {
            phase = "没装野菜语音";
        } else if (state != 2 && state != 3) {
            if (state != 1) {
                if (speakingCount > 0) {
                    phase = "正在念，念完接着听";
                } else if (voiceManager.connectionState < 0) {
                    phase = "野菜语音没连上";
                } else if (SystemClock.elapsedRealtime() < retryAfter) {
                    phase = "麦克风打不开（可能被别的应用占着），过几秒再试";
                } else if (!activityVisible && !config.anywhere) {
                    phase = "野菜不在屏幕上，没在听";
                } else {
                    phase = "没在听";
                }
            } else {
                int micStatus = wakeState.status;
                if (micStatus == 2) {
                    if (wakeState.explainedSilence) {
                        phase = "被别的应用占着麦克风，等它用完";
                    } else {
                        phase = "被系统静音了";
                    }
                } else if (micStatus == 3) {
                    phase = "麦克风收不到声音";
                } else if (wakeState.explainedSilence) {
                    phase = "在听（另有应用也在录音）";
                } else {
                    phase = "在听";
                }
            }
        } else {
            phase = "正在听一句命令";
        }
        // A custom word is reported by length only, for example a five-character word appears as
        // its count.
        if (config.wakeWord) {
            String word = lastCommandWord;
            if (word != null && !word.isEmpty()) {
                phase = new StringBuilder().append(phase)
                        .append("你好野菜".equals(lastCommandWord)
                        ? "；唤醒词是默认的「你好野菜」"
                        : "；唤醒词是自己设的（" + lastCommandWord.length() + " 个字）").toString();
            }
        }
        // The level log has six slots of 10 seconds each. Example: if the last window index is 2
        // windows behind the current one, slots 2 to 5 are scanned; at 6 or more windows behind,
        // no range is shown.
        LevelWindow history = wakeState.levelLog;
        long now = SystemClock.elapsedRealtime();
        String loudness;
        double[] range;
        synchronized (history) {
            long windowIndex = history.windowIndex;
            loudness = null;
            // 每 10 秒一格，共 6 格
            if (windowIndex >= 0L && now / 10000L - windowIndex < 6L) {
                int slot = (int) (now / 10000L - windowIndex);
                double loudest = Double.NaN;
                double quietest = Double.NaN;
                for (; slot < 6; slot++) {
                    if (!Double.isNaN(history.maxLevels[slot])) {
                        if (Double.isNaN(loudest)) {
                            loudest = history.maxLevels[slot];
                        } else {
                            loudest = Math.max(loudest, history.maxLevels[slot]);
                        }
                        if (Double.isNaN(quietest)) {
                            quietest = history.minLevels[slot];
                        } else {
                            quietest = Math.min(quietest, history.minLevels[slot]);
                        }
                    }
                }
                if (Double.isNaN(loudest)) {
                    range = null;
                } else {
                    range = new double[]{loudest, quietest};
                }
            } else {
                range = null;
            }
        }
        if (range != null) {
            loudness = String.format(Locale.CHINA, "最近一分钟收音最响 %.0f dB、最轻 %.0f dB",
                    Double.valueOf(range[0]), Double.valueOf(range[1]));
        }
        if (loudness != null) {
            phase = phase + "；" + loudness;
        }
        // The restart part shows the count, the wall-clock time of the latest restart and its last
        // recorded reason.
        return restartCount > 0
                ? AppUtils.concat(AppUtils.newBuilderWith(phase, "；这次开机自己重开过 ").append(restartCount)
                .append(" 次（最近 ")
                .append(new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(lastRestartWallTime)))
                .append("，"), lastError, "）") : phase;
    }

    /**
     * updateTargets runs only if this controller was actually registered, and the focus request is
     * abandoned once and then cleared, so repeated calls are harmless.
     */
    public final void releaseAudioFocus() {
        AudioDuckController ducker = this.focusManager;
        if (ducker.holders.remove(this) != null) {
            ducker.updateTargets();
        }
        if (audioFocusRequest == null) {
            return;
        }
        try {
            appContext.getSystemService(AudioManager.class).abandonAudioFocusRequest(audioFocusRequest);
        } catch (Throwable ignored) {
        }
        audioFocusRequest = null;
    }

    /**
     * Lowers speakingCount by one but never below zero; only when it reaches zero in idle state is
     * the idle check scheduled.
     */
    public final void onSpeechDone() {
        if ((speakingCount = Math.max(0, speakingCount - 1)) > 0) {
            return;
        }
        SystemClock.elapsedRealtime();
        if (state == 0) {
            scheduleIdleCheck();
        }
    }

    /**
     * Logs the matched text, remembers the alternative setting for two minutes when one exists,
     * and returns the primary Utterance; a null match returns null.
     */
    public final Utterance resolveSettingCommand(CommandIndex match) {
        if (match == null) {
            return null;
        }
        logger.appendStep("找设置 → " + (String) match.seenPhrases);
        Utterance alternative = (Utterance) match.entries;
        if (alternative != null) {
            lastSetting = alternative;
            settingExpiry = SystemClock.elapsedRealtime() + 120000L;
        }
        return (Utterance) match.phrases;
    }

    /**
     * Checks in a fixed order and returns the first failing message: login, membership, then the
     * record-audio permission (0 is PERMISSION_GRANTED). Null means voice may be used.
     */
    public final String checkPermissionError() {
        AccountStore account = YecaiApp.instance.broadcastHub;
        if (!account.isLoggedIn()) {
            return "语音要先登录";
        }
        if (!account.hasMultiPip()) {
            return "语音是会员功能";
        }
        if (appContext.checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
            return "要先允许野菜录音：野菜设置 → 高级功能 → 语音";
        }
        return null;
    }

    /**
     * sessionId is zeroed even when there was no service or the cancel threw, so a second call is
     * a no-op.
     */
    public final void cancelRemoteSession() {
        synchronized (lock) {
            VoiceService service = this.service;
            if (service != null && this.sessionId > 0) {
                try {
                    int sessionId = this.sessionId;
                    ((VoiceProxy) service).cancelSession(sessionId);
                } catch (RemoteException ignored) {
                }
            }
            this.sessionId = 0;
        }
    }

    /**
     * The list and its callback are cleared together, so a callback is never left without choices.
     */
    public final void releaseChoices() {
        pendingChoices = null;
        pendingCallback = null;
    }

    /**
     * Completes recognition once per recording in state 3. A usable local match is executed right
     * away, unless its timing disagrees with the phrase; a disagreeing match, or no match, goes to
     * online recognition, with the local match as fallback.
     */
    public final void finishUtterance() {
        if (state == 3 && !recognitionFinished) {
            recognitionFinished = true;
            this.mainHandler.removeCallbacks(continueTask);
            this.sessionId = 0;
            int index = currentIndex;
            Utterance match = null;
            if (index >= 0) {
                CommandIndex commands = this.commandIndex;
                if (commands != null) {
                    ArrayList matches = (ArrayList) commands.entries;
                    if (index < matches.size()) {
                        match = (Utterance) matches.get(index);
                    }
                }
            }
            // A matched entry of type @none counts as no match.
            if (match != null && "@none".equals(match.type)) {
                match = null;
            }
            if (match != null) {
                String mismatch;
                synchronized (this.lock) {
                    PauseTimingReport report = pauseTiming;
                    // With pause timing available, its description decides; otherwise spoken
                    // length is compared with the phrase length.
                    if (report.cursorMs >= 0 && report.hasStart) {
                        mismatch = report.describeTiming(keepOpen);
                    } else {
                        CommandIndex commands = this.commandIndex;
                        String phrase;
                        int phraseIndex;
                        if (commands != null && (phraseIndex = currentIndex) >= 0
                                && phraseIndex < ((ArrayList) commands.phrases).size()) {
                            phrase = (String) ((ArrayList) this.commandIndex.phrases).get(currentIndex);
                        } else {
                            phrase = "";
                        }
                        // 说话时长（帧数 × 100 毫秒）明显长于这句说法时，交给在线识别
                        int spokenMs = 0;
                        LoudnessDetector meter = this.silenceDetector;
                        if (meter != null) {
                            int start = meter.loudStart;
                            if (start >= 0) {
                                spokenMs = Math.max(0, meter.lastLoudSample - start);
                            }
                            spokenMs *= 100;
                        }
                        int length = phrase.length();
                        // Threshold is 280 ms per character plus 1000 ms. Example: a 4-character
                        // phrase allows 2120 ms, so 25 frames (2500 ms) of speech send the audio
                        // online.
                        mismatch = spokenMs > 0 && length > 0 && spokenMs > length * 280 + 1000
                                ? "整句（" + spokenMs + " 毫秒）比这句说法长出一截" : null;
                    }
                }
                if (mismatch != null) {
                    recognizeOnline(match);
                    return;
                }
                logger.appendStep("本机认出");
                if (currentIndex < ((ArrayList) this.commandIndex.phrases).size()) {
                    String phrase = (String) ((ArrayList) this.commandIndex.phrases).get(currentIndex);
                    if (phrase != null && !phrase.trim().isEmpty()) {
                        // The matched phrase text is posted to the main thread before the command
                        // runs; an empty or blank phrase is skipped.
                        this.mainHandler.post(new SpeakTask(this, phrase, 1));
                    }
                }
                executeCommand(match);
                finishReply(null);
                return;
            }
            recognizeOnline(null);
        }
    }

    /**
     * Ends the utterance: logs the outcome, returns to idle under lock, releases audio focus,
     * reports the message if any, and schedules the idle check. A null message means success.
     */
    public final void finishReply(String message) {
        VoiceSessionLog log = logger;
        String outcome;
        if (message == null) {
            outcome = "做完了";
        } else {
            // For not-understood messages only the length of the text after the prefix goes into
            // the log. Example: "没听懂：打开地图" is logged as 4 characters.
            int indexOf = message.indexOf("没听懂：");
            if (indexOf >= 0) {
                indexOf += 4;
                outcome = "没听懂（" + message.substring(indexOf).length() + " 个字）";
            } else {
                outcome = message;
            }
        }
        log.finishUtterance(outcome);
        synchronized (lock) {
            setState(0);
            this.sessionId = 0;
            this.service = null;
            bufferPending = false;
            pendingFrames.clear();
        }
        releaseAudioFocus();
        if (message != null) {
            if (getSettings().speakOn) {
                // Spoken, a not-understood message is replaced by a short retry prompt, while the
                // full message is still displayed.
                speak(message, message.startsWith("没听懂：") ? "没听懂，再说一次" : message, false);
            } else {
                speakOrShow(message);
            }
        }
        SystemClock.elapsedRealtime();
        scheduleIdleCheck();
    }

    /**
     * Ends a recording when silence is reached or the user presses again; only acts in state 2.
     * Reason 2 means no speech was heard and ends the utterance without recognition. Any other
     * reason moves to recognizing.
     */
    public final void onSilenceDetected(int reason) {
        if (state != 2) {
            return;
        }
        mainHandler.removeCallbacks(timeoutTask);
        wakeState.stop();
        SystemClock.elapsedRealtime();
        // The loudest of the recent frames is logged, starting from -200 dB when none exist. A
        // follow-up ends quietly with a sign-off, while a normal recording asks the user to press
        // again.
        if (reason == 2) {
            cancelRemoteSession();
            VoiceSessionLog log = logger;
            Locale locale = Locale.CHINA;
            double loudest;
            synchronized (lock) {
                loudest = -200.0;
                for (AudioFrame frame : recentFrames) {
                    loudest = Math.max(loudest, frame.decibels);
                }
            }
            log.appendStep(String.format(locale, "没听到人声（这段最响 %.0f dB）", Double.valueOf(loudest)));
            if (followUp) {
                finishReply(null);
                speakOrShow("好，有事再叫我");
            } else {
                finishReply("没听到，再按一下说");
            }
            return;
        }
        // Moving to state 3 before stopping the remote session lets finishUtterance, which
        // requires state 3, run from continueTask 700 ms later, or at once when no session exists.
        synchronized (lock) {
            setState(3);
            bufferPending = false;
            pendingFrames.clear();
        }
        VoiceService service = this.service;
        if (service != null && this.sessionId > 0) {
            try {
                int sessionId = this.sessionId;
                ((VoiceProxy) service).stopSession(sessionId);
            } catch (RemoteException ignored) {
            }
            mainHandler.postDelayed(continueTask, 700L);
        } else {
            finishUtterance();
        }
    }

    /**
     * Records the loss for describeStatus, drops wake listening, marks the connection lost and
     * reconnects, then posts a fresh VoiceTask 500 ms later.
     */
    public final void onConnectionLost(String reason) {
        recordReply("野菜语音".concat(reason));
        Log.w("YecaiVoice", "野菜语音" + reason + "，重新连");
        if (state == 1) {
            stopListening();
        }
        VoiceManager client = this.voiceManager;
        client.connectionState = -1;
        client.reconnect();
        mainHandler.postDelayed(new VoiceTask(this, 0), 500L);
    }

    /**
     * True only with a fresh GPS fix reporting speed above 15.
     */
    public final boolean isNoisy() {
        GpsState gps = GnssHub.getInstance(appContext).state;
        return gps != null && gps.isFresh() && gps.speed > 15.0;
    }

    /**
     * Choices count only while a list exists and the elapsed clock is still before
     * pendingDeadline.
     */
    public final boolean hasPendingChoices() {
        return pendingChoices != null && SystemClock.elapsedRealtime() < pendingDeadline;
    }

    /**
     * Every call adds one to restartCount and stamps both clocks; describeStatus reads the wall
     * time and reason.
     */
    public final void recordReply(String lastError) {
        restartCount++;
        lastRestartTime = SystemClock.elapsedRealtime();
        lastRestartWallTime = System.currentTimeMillis();
        this.lastError = lastError;
    }

    /**
     * Always posted, even on the main thread, so the notice shows after the current work finishes.
     */
    public final void showNotice(String text) {
        if (text != null && !text.isEmpty()) {
            mainHandler.post(new SpeakTask(this, text, 4));
        }
    }

    /**
     * Sends the speech part of the recording for online recognition, with hint phrases. Audio
     * shorter than 9600 bytes (300 ms) is not sent: a fallback match is executed instead, or the
     * utterance ends as not understood. The upload runs on the download thread with result and
     * failure callbacks.
     */
    public final void recognizeOnline(Utterance fallback) {
        byte[] recorded = recordBuffer.toByteArray();
        // 每帧 3200 字节即 100 毫秒，从人声开始前 3 帧截起
        byte[] speech = Arrays.copyOfRange(recorded,
                Math.min(Math.max(0, silenceDetector.loudStart - 3) * 3200, recorded.length), recorded.length);
        int length = speech.length;
        VoiceSessionLog log = logger;
        // Example: loudStart 10 starts the slice at frame 7, byte 22400; loudStart -1 starts at
        // byte 0; a start past the end yields an empty slice.
        if (length < 9600) {
            if (fallback != null) {
                executeCommand(fallback);
                finishReply(null);
            } else {
                log.appendStep("人声太短（" + speech.length / 3200 * 100 + " 毫秒）");
                onNotUnderstood();
                finishReply("没听清，再说一次");
            }
            return;
        }
        showTip("正在识别…");
        Locale locale = Locale.CHINA;
        // At 3200 bytes per 100 ms, one second is 32000 bytes; the loudest level is taken per
        // whole frame, and a trailing partial frame is skipped.
        Double seconds = speech.length / 32000.0;
        double loudest = -200.0;
        int offset = 0;
        while (true) {
            int end = offset + 3200;
            if (end > speech.length) {
                break;
            }
            loudest = Math.max(loudest, MicRecorder.levelDb(Arrays.copyOfRange(speech, offset, end)));
            offset = end;
        }
        log.appendStep(String.format(locale, "在线识别（%.1f 秒，最响 %.0f dB）", seconds, Double.valueOf(loudest)));
        String token = YecaiApp.instance.broadcastHub.readSecret("token");
        ArrayList<String[]> shortcuts = loadNavCommands();
        LinkedHashSet<String> hints = new LinkedHashSet<>();
        String[] words = hotWords;
        // The fixed phrases come first, then destination names. The LinkedHashSet drops duplicates
        // but keeps first-seen order, and the list is cut to 128 entries.
        for (int i = 0; i < 20; i++) {
            hints.add(words[i]);
        }
        // 导航收藏名只收字母、数字和汉字组成的
        nextEntry: for (String[] entry : shortcuts) {
            String first;
            String name;
            if (entry != null && entry.length != 0 && (first = entry[0]) != null) {
                name = first.trim();
            } else {
                name = "";
            }
            // Names of 2 to 30 characters are kept only if every character is an ASCII letter, a
            // digit or a Han character; one other character rejects the whole name.
            if (name.length() >= 2 && name.length() <= 30) {
                for (int i = 0; i < name.length(); i++) {
                    char charAt = name.charAt(i);
                    if ((charAt < 'a' || charAt > 'z') && (charAt < 'A' || charAt > 'Z')
                            && (charAt < '0' || charAt > '9')
                            && Character.UnicodeScript.of(charAt) != Character.UnicodeScript.HAN) {
                        continue nextEntry;
                    }
                }
                hints.add(name);
            }
        }
        ArrayList<String> hintList = new ArrayList<>(hints);
        List<String> limited = hintList.size() > 128 ? hintList.subList(0, 128) : hintList;
        // The task gets the sliced audio, the hints, and the token read from the account store;
        // the fallback travels with the failure callback.
        AppExecutors.runOnDownloadThread(new MultiTask(speech, limited, token, 17), new VoiceCallback(this),
                new MultiCallback(1, this, fallback));
    }

    /**
     * Opens settings on a search query, a help topic, or a category with an optional section. A
     * plain settings command with empty detail opens settings with no extras.
     */
    public final void openSettings(Utterance utterance) {
        Context context;
        // 872415232 is FLAG_ACTIVITY_NEW_TASK, CLEAR_TOP and SINGLE_TOP combined; NEW_TASK is
        // needed because the start comes from the application context.
        Intent intent = new Intent(context = this.appContext, SettingsActivity.class).addFlags(872415232);
        boolean search = "@settingsearch".equals(utterance.type);
        String detail = utterance.detail;
        if (search) {
            intent.putExtra("query", detail);
        } else if ("@help".equals(utterance.type)) {
            intent.putExtra("category", "help").putExtra("help", detail);
        } else if (!detail.isEmpty()) {
            // 参数是「分类 \u001f 小节」
            int indexOf = detail.indexOf(31);
            // Example: a category followed by U+001F and a section sets both extras; without a
            // separator the whole detail is the category.
            String category = indexOf < 0 ? detail : detail.substring(0, indexOf);
            String section;
            if (indexOf < 0) {
                section = "";
            } else {
                section = detail.substring(indexOf + 1);
            }
            intent.putExtra("category", category);
            if (!section.isEmpty()) {
                intent.putExtra("section", section);
            }
        }
        context.startActivity(intent);
    }

    /**
     * True only while the activity is visible, the home host is set and the pet bubble view
     * exists; speak and speakOrShow use it to choose the bubble path.
     */
    public final boolean hasAnyAudio() {
        return activityVisible && homeActions != null && WeatherState.bubbleView != null;
    }

    /**
     * Handles a spoken pick from the pending destination list and returns the reply. -3 cancels.
     * Stale choices are cleared with a retry prompt. A valid index releases the list and then
     * notifies the callback. Anything else keeps the list and says how many there are.
     */
    public final String handleChoice(String utterance) {
        int choiceIndex = -1;
        try {
            choiceIndex = Integer.parseInt(utterance);
        } catch (NumberFormatException ignored) {
        }
        // Cancel is checked before expiry, so it works even after the choices have timed out.
        if (choiceIndex == -3) {
            releaseChoices();
            return "好的，不去了";
        }
        if (!hasPendingChoices()) {
            releaseChoices();
            return "刚才找的地方过时了，再说一次要去哪儿";
        }
        // Choices are released before the callback runs, so the callback may set up a new list
        // without it being cleared afterwards.
        if (choiceIndex >= 0 && choiceIndex < pendingChoices.size()) {
            GeoPoint chosen = pendingChoices.get(choiceIndex);
            IndexSelectListener callback = pendingCallback;
            releaseChoices();
            if (callback != null) {
                callback.accept(choiceIndex);
            }
            return "好的，去" + chosen.name;
        }
        // A non-numeric reply parses as -1 and lands here too; the choices stay pending for
        // another try.
        return "只有 " + pendingChoices.size() + " 个，说第几个就行";
    }
}
