/*
 * Speaks text for the voice features. speak cleans and splits the text, and speakSegment reads one
 * sentence at a time through one of three routes: a downloaded cloud voice when a token is
 * available, a file the TextToSpeech engine writes when pitch is not 100, or the engine speaking
 * directly. Each sentence gets a SpeechPlayback in sessions, keyed by its text, and
 * removeUtterance ends it. interruptCount works as a generation number, so callbacks captured
 * before a stop or a new speak finish without speaking. The class also keeps a synthesized 「我在」
 * wake reply cached as a file, tied to the voice settings.
 */
package app.voice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;

import app.dalrovo.DalrovoWorker;
import app.desktop.LayoutConfig;
import app.launcher.ScheduledTask;
import app.launcher.UiTask;
import app.settings.DelayedAction;
import app.pet.CardImage;
import app.pet.Listeners;

import cn.elrerex.launcher.YecaiApp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntConsumer;

/**
 * 野菜的播报：系统 TextToSpeech 逐句念，云端音色经 CloudTtsCache 下载后用 MediaPlayer 放；
 * 音调不是 100% 时先合成成文件再放。所有状态只在主线程改。
 */
public final class TtsSpeaker {
    /**
     * shouldUseBundledEngine checks for this package when the running engine can't speak Chinese.
     */
    public static final String BUNDLED_ENGINE = "cn.elrerex.tts";

    public final Context appContext;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * This is the same Handler object as mainHandler. Posts and removeCallbacks through either one
     * act on the same main-looper queue.
     */
    public final Handler handler = mainHandler;
    /**
     * speak puts this speaker in its holders with 3 for cleaned text over 40 characters, else 2,
     * and finishSpeech removes it again.
     */
    public final AudioDuckController audioArbiter;
    /**
     * Supplies cacheDir, lruCache and executor for cloud downloads and for files the engine
     * synthesizes.
     */
    public final CloudTtsCache cloud;
    /** Sentence text -> its playback; local utterances use the text as utterance id. */
    public final HashMap<String, SpeechPlayback> sessions = new HashMap<>();
    /** Engine package -> whether it speaks Chinese, filled by the engine probe. */
    public final HashMap<String, Boolean> engineFailures = new HashMap<>();
    /**
     * playFile posts this after each player starts, removing any queued copy first.
     */
    public final ScheduledTask playbackTask = new ScheduledTask(this, 13);
    /**
     * Posted per sentence as a watchdog. It is also run directly, after removing the posted copy,
     * whenever the pending sentence ends early.
     */
    public final PendingAction speakTimeout = new PendingAction(this, 1);
    /**
     * armWake posts this with a 3000 ms delay.
     */
    public final PendingAction wakePrepTask = new PendingAction(this, 0);
    /**
     * Runnables held until drainPending runs them. speakSegment adds its one retry here while the
     * engine starts.
     */
    public final ArrayList<Runnable> waiting = new ArrayList<>();

    public TextToSpeech tts;
    /** Configured engine ("" = system default). */
    public String engine;
    /**
     * The package handed to the TextToSpeech constructor, or null for the system default engine.
     */
    public String enginePackage;
    public boolean ready;
    public boolean initFailed;
    /**
     * elapsedRealtime of the last failed start. ensureEngine and speakSegment skip new starts for
     * 60000 ms after it while initFailed is set.
     */
    public long failedAt;
    public boolean langSupported;
    /** Speaking through 野菜播报 because the engine in use can't speak Chinese. */
    public boolean ttsFallback;
    public long bundledSwitchAt;
    public boolean wakeMode;

    public Runnable idleCallback;
    public IntConsumer afterSentence;
    /**
     * Generation counter. speak and stopSpeaking raise it, and the lambdas in speakSegment compare
     * it with the value they captured.
     */
    public int interruptCount;
    /**
     * The sentence now being read. When removeUtterance gets this text, it runs speakTimeout at
     * once.
     */
    public String pendingText;
    public Runnable pendingRunnable;
    public String statusLabel;
    public long statusTime;
    public String activeText;
    public ArrayList activeQueue;
    public boolean longText;
    public String lastSpokenError;
    public long cloudBlockedUntil;
    /**
     * Numbers the "yecai-file-N" utterance ids. It is incremented before use, so the first id is
     * "yecai-file-1".
     */
    public int fileSeq;

    public ToneGenerator toneGenerator;
    public Runnable onDone;
    public DalrovoWorker pendingStart;

    /**
     * playFile sets these four fields. removeUtterance clears them only when the ended session is
     * the current one.
     */
    public MediaPlayer currentPlayer;
    public SpeechPlayback currentSession;
    public float[] levelCurve;
    public int[] shapeCurve;
    /**
     * The wake-reply player that resetWakeState releases.
     */
    public MediaPlayer filePlayer;

    /**
     * The cacheKey that wake_reply.wav was made with. pendingKey holds the key of a reply still
     * being made.
     */
    public String wakeCachedKey;
    public String pendingKey;

    /**
     * Created the first time volume goes above 100 and reused after that. A failure drops the
     * enhancer, so the next call builds a new one.
     */
    public int gainSession;
    public LoudnessEnhancer enhancer;

    public TtsSpeaker(Context context, AudioDuckController arbiter) {
        // Falls back to the given context when getApplicationContext returns null.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        audioArbiter = arbiter;
        cloud = new CloudTtsCache(appContext);
    }

    public static LayoutConfig settings() {
        return VoiceController.getSettings();
    }

    /** Splits after 。！？!?；; and line breaks; blank pieces are dropped. */
    public static ArrayList<String> splitSentences(String text) {
        // Null input gives an empty list, not null.
        ArrayList<String> out = new ArrayList<>();
        if (text == null) return out;
        // The lookbehind splits after each mark and keeps the mark with its sentence. "你好。今天晴！\n"
        // gives "你好。", "今天晴！" and "\n", and the last piece trims to empty and is dropped.
        for (String s : text.split("(?<=[。！？!?；;\\n])")) {
            s = s.trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /** Rewrites markdown, links and unit symbols into words the engine reads well. */
    public static String cleanForSpeech(String text) {
        // Each replacement runs on the result of the one before. $1 and $2 are groups of the
        // TextPatterns expressions.
        String t = TextPatterns.urlPattern.matcher(text).replaceAll("");
        t = TextPatterns.headingPattern.matcher(t).replaceAll("");
        t = TextPatterns.bulletPattern.matcher(t).replaceAll("");
        t = TextPatterns.orderedItemPattern.matcher(t).replaceAll("第$1，");
        t = TextPatterns.emphasisPattern.matcher(t).replaceAll("");
        t = TextPatterns.rangePattern.matcher(t).replaceAll("$1到$2");
        t = TextPatterns.rangeDashPattern.matcher(t).replaceAll("$1到$2");
        t = TextPatterns.temperaturePattern.matcher(t).replaceAll("$1度");
        t = TextPatterns.kmhPattern.matcher(t).replaceAll("公里每小时");
        t = TextPatterns.kmPattern.matcher(t).replaceAll("$1公里");
        t = TextPatterns.kgPattern.matcher(t).replaceAll("$1公斤");
        t = TextPatterns.percentPattern.matcher(t).replaceAll("百分之$1");
        // Runs of whitespace collapse to one space, and the ends are trimmed.
        return TextPatterns.spacesPattern.matcher(t).replaceAll(" ").trim();
    }

    public static void applyPlaybackPitch(MediaPlayer player) {
        // Pitch is a percentage. 150 gives setPitch(1.5f), while 100, 0 and negative values leave
        // the player unchanged. playFile calls this after prepare.
        int pitch = settings().pitch;
        if (pitch > 0 && pitch != 100) {
            player.setPlaybackParams(player.getPlaybackParams().setPitch(pitch / 100f));
        }
    }

    /** Ends a "yecai-file-" synthesis: plays the file when it was written, else reads the text directly. */
    public static void finishSession(TtsSpeaker speaker, String utteranceId, boolean ok) {
        // The lookup goes by utteranceId, not by key, because file sessions are keyed by text but
        // identified as "yecai-file-N". No match means the session was already replaced or
        // removed, and nothing happens.
        for (Map.Entry<String, SpeechPlayback> e : speaker.sessions.entrySet()) {
            SpeechPlayback st = e.getValue();
            if (!utteranceId.equals(st.utteranceId)) continue;
            String text = e.getKey();
            // Cancels the file path's 8000 ms endTask before handling the result.
            if (st.endTask != null) speaker.mainHandler.removeCallbacks(st.endTask);
            // A failed synthesis reports "合成失败". A file that was written but won't play reports
            // "放不了". Either way the sentence is read by the engine.
            if (!ok || !speaker.playFile(text, st)) {
                speaker.fallbackToLocal(text, ok ? "放不了" : "合成失败");
            }
            return;
        }
    }

    public final boolean isReady() {
        // langSupported is set only by applyVoiceSettings, so a started engine does not count as
        // ready until that has run.
        return tts != null && ready && langSupported;
    }

    public final boolean isEngineInstalled(String pkg) {
        try {
            // getPackageInfo throws when the package is absent. Any Throwable counts as not
            // installed.
            appContext.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public final String defaultEngine() {
        // Asks the running engine when there is one, else reads the secure default-synth setting.
        TextToSpeech t = tts;
        return t != null ? t.getDefaultEngine()
                : Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH);
    }

    /** {package, label} of every installed TextToSpeech engine. */
    public final ArrayList<String[]> listEngines() {
        ArrayList<String[]> list = new ArrayList<>();
        PackageManager pm = appContext.getPackageManager();
        // Each installed engine exposes a service for the TTS service intent action.
        for (ResolveInfo r : pm.queryIntentServices(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)) {
            list.add(new String[]{r.serviceInfo.packageName, r.loadLabel(pm).toString()});
        }
        return list;
    }

    /** Chinese voices of the current engine, by name. */
    public final ArrayList<Voice> availableVoices() {
        ArrayList<Voice> list = new ArrayList<>();
        // getVoices can return null or throw before init. Either way the catch leaves the list as
        // filled so far, possibly empty.
        try {
            for (Voice v : tts.getVoices()) {
                if ("zh".equals(v.getLocale().getLanguage())) list.add(v);
            }
        } catch (Throwable ignored) {
        }
        list.sort(new app.launcher.SortComparator(19));
        return list;
    }

    /**
     * Starts the configured engine when none runs (or the setting changed); a failed start is
     * retried after 60 s. onReady runs once the next init result arrives.
     */
    public final void ensureEngine(Runnable onReady) {
        if (onReady != null) waiting.add(onReady);
        // A null setting means the system default, the same as "".
        String want = settings().engine == null ? "" : settings().engine;
        // A changed engine setting shuts the old instance down so that a new one is created next.
        if (tts != null && !want.equals(engine)) shutdownTts();
        // Within 60 s of a failed start, onReady is only queued. It runs at the next drainPending,
        // not after a new start.
        if (tts == null && !(initFailed && SystemClock.elapsedRealtime() - failedAt < 60000L)) {
            createTts(want, null, false);
        }
    }

    /**
     * pkg overrides the engine package; useDefault starts the system default engine (after the
     * named one failed).
     */
    public final void createTts(String engine, String pkg, boolean useDefault) {
        this.engine = engine;
        ready = false;
        initFailed = false;
        langSupported = false;
        // useDefault wins, then pkg, then engine. createTts("a", "b", false) uses "b", and
        // createTts("", null, false) uses the default engine.
        String use = useDefault ? null : pkg != null ? pkg : engine;
        if (use != null && use.isEmpty()) use = null;
        enginePackage = use;
        // The listener is built before the engine exists, so it gets the instance through holder,
        // which is filled once the constructor returns.
        TextToSpeech[] holder = new TextToSpeech[1];
        TtsInitTask listener = new TtsInitTask(this, holder, use);
        // Replacing tts without a shutdown leaves any previous instance to the caller.
        // ensureEngine only gets here when tts is null.
        holder[0] = tts = use == null ? new TextToSpeech(appContext, listener)
                : new TextToSpeech(appContext, listener, use);
        tts.setOnUtteranceProgressListener(new UtteranceListener(this));
        tts.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
    }

    public final void shutdownTts() {
        TextToSpeech t = tts;
        // The field is cleared before shutdown, so isReady is false even if shutdown throws.
        tts = null;
        ready = false;
        langSupported = false;
        ttsFallback = false;
        if (t != null) {
            try {
                t.shutdown();
            } catch (Throwable ignored) {
            }
        }
    }

    public final void applyVoiceSettings() {
        TextToSpeech t = tts;
        if (t == null || !ready) return;
        LayoutConfig c = settings();
        try {
            // setLanguage returns a negative code for missing data or an unsupported language, and
            // 0 or more when a variant is available.
            langSupported = t.setLanguage(Locale.SIMPLIFIED_CHINESE) >= 0;
            // Rate is a percentage: 100 gives 1.0 and 150 gives 1.5.
            t.setSpeechRate(c.rate / 100f);
            if (c.tone != null && !c.tone.isEmpty()) {
                for (Voice v : availableVoices()) {
                    // A tone that matches no Chinese voice name leaves the engine's current voice.
                    if (v.getName().equals(c.tone)) t.setVoice(v);
                }
            }
            // The engine's own player is left out of the ducking while it speaks for us.
            audioArbiter.setForcedPackage(enginePackage != null ? enginePackage : t.getDefaultEngine(),
                    currentAudioSession());
        } catch (Throwable e) {
            // Any failure here is logged only. langSupported keeps whatever value it reached
            // before the failure.
            Log.w("LauncherVoice", "播报设置没用上", e);
        }
    }

    /** The running engine can't speak Chinese but 野菜播报 is installed and not in use yet. */
    public final boolean shouldUseBundledEngine() {
        // Also false once the fallback flag is set, so the switch is suggested at most once per
        // engine start.
        return !langSupported && !ttsFallback && !BUNDLED_ENGINE.equals(enginePackage)
                && isEngineInstalled(BUNDLED_ENGINE);
    }

    /** Runs what waited for the engine: ready callbacks and queued speech. */
    public final void drainPending() {
        // The list is copied and cleared first, so runnables that queue new work during the loop
        // wait for the next drain instead of running now.
        ArrayList<Runnable> list = new ArrayList<>(waiting);
        waiting.clear();
        for (Runnable r : list) r.run();
    }

    /** Queued speech sees the new interruptCount and ends without speaking. */
    public final void cancelPending() {
        // Runs every waiting runnable immediately, including plain ensureEngine callbacks, not
        // only speech.
        activeText = null;
        activeQueue = null;
        drainPending();
    }

    /**
     * Probes engines one by one for Chinese: each gets 5 s to init; results land in
     * engineFailures. wakeMode is the busy flag and drops when the list is done.
     */
    public final void initEngineAt(ArrayList<String> pkgs, int idx, DelayedAction onDone) {
        // An empty list or the end of the list clears wakeMode and runs onDone right away.
        if (idx >= pkgs.size()) {
            wakeMode = false;
            if (onDone != null) onDone.run();
            return;
        }
        // done and ref are shared between the init listener and next, which both see this one
        // probe's state.
        boolean[] done = new boolean[1];
        TextToSpeech[] ref = new TextToSpeech[1];
        String pkg = pkgs.get(idx);
        StepRunner next = new StepRunner(this, done, ref, pkgs, idx, onDone);
        try {
            ref[0] = new TextToSpeech(appContext, new TtsInitListener(this, done, ref, pkg, next), pkg);
        } catch (Throwable e) {
            // An engine that can't even be constructed is recorded as false. next is still posted,
            // so the probe moves on after 5 s.
            engineFailures.put(pkg, false);
        }
        mainHandler.postDelayed(next, 5000L);
    }

    /** Audio session with the loudness boost for volumes above 100 %; 0 when none is needed. */
    public final int currentAudioSession() {
        // Volume is a percentage. At 100 or below, no session id is used and the engine's or
        // player's own session applies.
        int vol = settings().volume;
        if (vol <= 100) {
            if (enhancer != null) enhancer.setEnabled(false);
            return 0;
        }
        try {
            if (enhancer == null) {
                gainSession = appContext.getSystemService(AudioManager.class).generateAudioSessionId();
                enhancer = new LoudnessEnhancer(gainSession);
            }
            // 200 % is about +6 dB.
            enhancer.setTargetGain((int) (2000.0 * Math.log10(vol / 100.0)));
            enhancer.setEnabled(true);
            return gainSession;
        } catch (Throwable e) {
            enhancer = null;
            return 0;
        }
    }

    /** Reads text sentence by sentence; done runs once at the end or on interruption. */
    public final void speak(String text, Runnable done, boolean ai) {
        // A reading still going is ended first, so its done callback is not lost.
        if (pendingText != null) {
            // Raising the counter first makes callbacks from the old reading finish instead of
            // continuing it.
            interruptCount++;
            mainHandler.removeCallbacks(speakTimeout);
            speakTimeout.run();
        }
        // Applied before each reading, so setting changes take effect without restarting the
        // engine.
        applyVoiceSettings();
        String clean = cleanForSpeech(text);
        // Text over 40 characters registers as 3 with the audio arbiter, shorter text as 2.
        longText = clean.length() > 40;
        statusLabel = "在念";
        statusTime = System.currentTimeMillis();
        ArrayList<String> parts = splitSentences(clean);
        if (parts.isEmpty() && !clean.isEmpty()) parts.add(clean);
        audioArbiter.holders.put(this, longText ? 3 : 2);
        audioArbiter.updateTargets();
        // Empty text gives no parts, and speakSegment ends at once with "念完了".
        speakSegment(parts, 0, 0, done);
    }

    /** tries counts waits for the engine; a second wait gives up and reports it can't speak. */
    public final void speakSegment(ArrayList items, int tries, int index, Runnable done) {
        // Captured so the callbacks below can tell whether a stop or a new speak came in
        // meanwhile.
        int gen = interruptCount;
        if (index >= items.size()) {
            finishSpeech(done, "念完了");
            return;
        }
        LayoutConfig c = settings();
        String token = cloudToken(c);
        if (token == null && !isReady()) {
            // With an instance, it still counts as starting until it is ready or has failed.
            // Without one, it counts as starting unless the 60 s backoff blocks a new start.
            boolean starting = tts != null ? !ready && !initFailed
                    : !(initFailed && SystemClock.elapsedRealtime() - failedAt < 60000L);
            // Only the first wait queues a retry, which runs with tries = 1. A second not-ready
            // visit reports "没念出来".
            if (tries == 0 && starting) {
                waiting.add(() -> {
                    if (gen != interruptCount) finishSpeech(done, null);
                    else speakSegment(items, 1, index, done);
                });
                ensureEngine(null);
                return;
            }
            if (idleCallback != null) idleCallback.run();
            finishSpeech(done, "没念出来");
            return;
        }
        // The sentence index is passed for every sentence after the first.
        if (index > 0 && afterSentence != null) afterSentence.accept(index);
        String text = (String) items.get(index);
        activeQueue = items;
        activeText = text;
        pendingText = text;
        // The step to the next sentence. It finishes instead when interruptCount has changed.
        pendingRunnable = () -> {
            if (gen != interruptCount) finishSpeech(done, null);
            else speakSegment(items, 0, index + 1, done);
        };
        mainHandler.removeCallbacks(speakTimeout);
        // The watchdog allows the estimated duration plus 5000 ms before the sentence counts as
        // over.
        mainHandler.postDelayed(speakTimeout, VoiceController.estimateSpeechDuration(text) + 5000L);
        SpeechPlayback st = new SpeechPlayback();
        sessions.put(text, st);
        if (token != null) {
            speakCloud(text, st, c, token);
        } else if (c.pitch != 100) {
            // Pitch is applied by the player, so the sentence is synthesized to a file first.
            st.utteranceId = "yecai-file-" + (++fileSeq);
            st.audioFile = new File(cloud.cacheDir, st.utteranceId + ".wav");
            st.endTask = new DelayedSpeech(this, text, 4);
            // Watchdog for the synthesis, cancelled by finishSession or removeUtterance.
            mainHandler.postDelayed(st.endTask, 8000L);
            if (tts.synthesizeToFile(text, params(), st.audioFile, st.utteranceId) != TextToSpeech.SUCCESS) {
                // A refused request goes through finishSession with ok = false, so the engine
                // reads the sentence aloud directly.
                finishSession(this, st.utteranceId, false);
            }
        } else {
            // The text doubles as the utterance id, so engine progress callbacks can find the
            // session by key.
            st.utteranceId = text;
            if (tts.speak(text, TextToSpeech.QUEUE_ADD, params(), text) != TextToSpeech.SUCCESS) {
                // A refused request ends the sentence at once, so the reading moves on without
                // waiting for the watchdog.
                removeUtterance(text);
            }
        }
    }

    public final void finishSpeech(Runnable done, String status) {
        activeQueue = null;
        activeText = null;
        if (status != null) {
            statusLabel = status;
            statusTime = System.currentTimeMillis();
        }
        // The arbiter is updated only if this speaker was still a holder, so repeated finishes
        // don't trigger extra updates.
        if (audioArbiter.holders.remove(this) != null) audioArbiter.updateTargets();
        notifyListeners();
        // done runs after all state is cleared, so it may start a new reading.
        if (done != null) done.run();
    }

    public final Bundle params() {
        Bundle b = new Bundle();
        int s = currentAudioSession();
        // The session id is set only when the loudness boost is active.
        if (s != 0) b.putInt(TextToSpeech.Engine.KEY_PARAM_SESSION_ID, s);
        return b;
    }

    /** Token for the cloud voice, or null when no cloud voice is set or it is backing off. */
    public final String cloudToken(LayoutConfig c) {
        // A cloud value of 0 or less means no cloud voice. During the backoff, speech uses the
        // engine.
        if (c.cloud <= 0 || SystemClock.elapsedRealtime() < cloudBlockedUntil) return null;
        try {
            return YecaiApp.instance.broadcastHub.readSecret("token");
        } catch (Throwable e) {
            return null;
        }
    }

    public final void speakCloud(String text, SpeechPlayback st, LayoutConfig c, String token) {
        // The key includes voice, rate and text, so changing either setting downloads again. Pitch
        // is not part of the key.
        String key = c.cloud + "|" + c.rate + "|" + text;
        File file = (File) cloud.lruCache.get(key);
        // Files of 100 bytes or less count as not downloaded. A cached file that won't play blocks
        // the cloud for 60 s.
        if (file != null && file.length() > 100) {
            st.audioFile = file;
            if (playFile(text, st)) lastSpokenError = "";
            else onCloudFailure(60000L, text, "放不了");
            return;
        }
        file = new File(cloud.cacheDir, Integer.toHexString(key.hashCode()) + ".wav");
        // The entry is stored before the download completes. Until then, the length check above
        // keeps a lookup from using the file.
        cloud.lruCache.put(key, file);
        CompletableFuture<File> future = new CompletableFuture<>();
        future.whenComplete(new FileErrorHandler(this, text, st));
        st.endTask = new DelayedSpeech(this, text, 2);
        // A 2500 ms task is posted while the download runs. removeUtterance and fallbackToLocal
        // cancel it.
        mainHandler.postDelayed(st.endTask, 2500L);
        cloud.executor.execute(new TtsFetchTask(text, c.cloud, c.rate / 100f, token, file, future));
    }

    /** Cloud voice failed: no cloud for backoffMs, and this sentence is read by the engine. */
    public final void onCloudFailure(long backoffMs, String text, String reason) {
        // For example, a backoff of 60000 skips the cloud voice for one minute from now.
        cloudBlockedUntil = SystemClock.elapsedRealtime() + backoffMs;
        lastSpokenError = reason;
        Log.w("LauncherVoice", "云端音色没用上：" + reason);
        fallbackToLocal(text, reason);
    }

    public final void fallbackToLocal(String text, String reason) {
        SpeechPlayback st = sessions.get(text);
        // No session means the sentence already ended, so nothing is spoken.
        if (st == null) return;
        if (st.endTask != null) mainHandler.removeCallbacks(st.endTask);
        Log.w("LauncherVoice", "改用车机播报（" + reason + "）");
        // A new session object, so a cloud or file result that comes late finds it replaced.
        SpeechPlayback local = new SpeechPlayback();
        local.utteranceId = text;
        sessions.put(text, local);
        // Without a ready engine, or when the engine refuses, the sentence ends at once.
        if (!isReady() || tts.speak(text, TextToSpeech.QUEUE_ADD, params(), text) != TextToSpeech.SUCCESS) {
            removeUtterance(text);
        }
    }

    public final boolean playFile(String text, SpeechPlayback st) {
        // On any failure the player is released and false is returned, so the caller picks another
        // route.
        MediaPlayer p = new MediaPlayer();
        try {
            p.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            int session = currentAudioSession();
            if (session != 0) p.setAudioSessionId(session);
            p.setDataSource(st.audioFile.getPath());
            p.setOnCompletionListener(new PlaybackCompletionListener(this, text));
            p.setOnErrorListener(new PlaybackErrorListener(0, this, text));
            // prepare is synchronous and comes before the pitch change and start.
            p.prepare();
            applyPlaybackPitch(p);
            p.start();
        } catch (Throwable e) {
            Log.w("LauncherVoice", "放不了 " + st.audioFile, e);
            p.release();
            return false;
        }
        st.player = p;
        // levels come from the file itself, and offsets from them together with the syllable
        // counts of the text.
        st.levels = VoiceSearchHelper.loadWavAmplitudes(st.audioFile);
        st.offsets = VoiceSearchHelper.selectVoicedSamples(VoiceSearchHelper.chineseSyllableCounts(text), st.levels);
        currentPlayer = p;
        currentSession = st;
        levelCurve = st.levels;
        shapeCurve = st.offsets;
        mainHandler.removeCallbacks(playbackTask);
        mainHandler.post(playbackTask);
        return true;
    }

    /** A sentence ended (done, error, stop or timeout): drops its playback and moves on. */
    public final void removeUtterance(String text) {
        // Only "yecai-file-" files are deleted. Cloud files have no utterance id and stay for
        // reuse through lruCache.
        SpeechPlayback st = sessions.remove(text);
        if (st != null) {
            if (st.endTask != null) mainHandler.removeCallbacks(st.endTask);
            if (st.startTask != null) mainHandler.removeCallbacks(st.startTask);
            if (st.player != null) {
                try {
                    st.player.release();
                } catch (Throwable ignored) {
                }
            }
            if (st.utteranceId != null && st.utteranceId.startsWith("yecai-file-") && st.audioFile != null) {
                st.audioFile.delete();
            }
            if (currentSession == st) {
                currentPlayer = null;
                currentSession = null;
                levelCurve = null;
                shapeCurve = null;
            }
        }
        // Ending the pending sentence runs the watchdog at once instead of waiting for its delay.
        if (text != null && text.equals(pendingText)) {
            mainHandler.removeCallbacks(speakTimeout);
            speakTimeout.run();
        }
    }

    public final void stopTone() {
        // Cancels the queued start and releases the generator, so a later tone starts fresh.
        if (pendingStart != null) mainHandler.removeCallbacks(pendingStart);
        pendingStart = null;
        onDone = null;
        try {
            if (toneGenerator != null) toneGenerator.release();
        } catch (Throwable ignored) {
        }
        toneGenerator = null;
    }

    public final void stopSpeaking() {
        // Raised before cancelPending, so the drained callbacks see a changed generation and
        // finish without speaking.
        interruptCount++;
        cancelPending();
        if (pendingText != null) {
            mainHandler.removeCallbacks(speakTimeout);
            speakTimeout.run();
        }
        stopTone();
        try {
            if (tts != null) tts.stop();
        } catch (Throwable ignored) {
        }
        // Iterates a copy because removeUtterance removes entries from sessions.
        for (String id : new ArrayList<>(sessions.keySet())) removeUtterance(id);
        resetWakeState();
    }

    /** Closes the pet's mouth. */
    public final void notifyListeners() {
        for (Object l : Listeners.listeners) {
            ((CardImage) l).onSpeechFrame(-1, 0f);
        }
    }

    // ---- 唤醒后的「我在」 ----

    public final String cacheKey() {
        // Volume and pitch are not part of the key, so changing them keeps the cached reply.
        LayoutConfig c = settings();
        return c.cloud + "|" + c.engine + "|" + c.tone + "|" + c.rate;
    }

    public final File wakeCacheFile() {
        // The finished reply lives in filesDir, while its temporary file is in cacheDir.
        return new File(appContext.getFilesDir(), "wake_reply.wav");
    }

    /** Prepares the reply a little after wake listening starts. */
    public final void armWake() {
        // Removing first restarts the 3 s delay on every call.
        mainHandler.removeCallbacks(wakePrepTask);
        mainHandler.postDelayed(wakePrepTask, 3000L);
    }

    /** Makes a 「我在」 in the current voice unless one is cached or on its way. */
    public final void onWakeWord() {
        String key = cacheKey();
        // && binds tighter than ||, so the call returns early when the key is pending, or when it
        // is cached and its file is over 1000 bytes.
        if (key.equals(pendingKey) || key.equals(wakeCachedKey) && wakeCacheFile().length() > 1000) return;
        LayoutConfig c = settings();
        String token = cloudToken(c);
        if (token != null) {
            pendingKey = key;
            CompletableFuture<File> future = new CompletableFuture<>();
            // The download finishes on the executor, and its result is handed to the main thread
            // as a UiTask.
            future.whenComplete((file, error) -> mainHandler.post(new UiTask(this, error, file, key, 9)));
            cloud.executor.execute(new TtsFetchTask("我在", c.cloud, c.rate / 100f, token,
                    new File(cloud.cacheDir, "wake.wav"), future));
            return;
        }
        // pendingKey stays unset here, so a later call tries again once the engine is up.
        if (!isReady()) {
            ensureEngine(null);
            return;
        }
        pendingKey = key;
        // The id "yecai-wake-reply" marks this synthesis apart from sentence utterances.
        if (tts.synthesizeToFile("我在", params(), wakeTempFile(), "yecai-wake-reply") != TextToSpeech.SUCCESS) {
            commitWake(false, false);
        }
    }

    public final File wakeTempFile() {
        return new File(appContext.getCacheDir(), "wake_reply.tmp");
    }

    /** Result of the local 「我在」 synthesis; a stopped one is tried again later. */
    public final void commitWake(boolean ok, boolean stopped) {
        File tmp = wakeTempFile();
        // A reply counts only when it is over 1000 bytes and the rename succeeds. Otherwise the
        // temporary file is removed.
        if (ok && tmp.length() > 1000 && tmp.renameTo(wakeCacheFile())) {
            wakeCachedKey = pendingKey;
        } else {
            tmp.delete();
        }
        pendingKey = null;
        // A stopped synthesis is rearmed for another try 3 s later.
        if (stopped) armWake();
    }

    /** Stops the 「我在」 player and its mouth animation. */
    public final void resetWakeState() {
        // The field is cleared first, so a second call does nothing.
        MediaPlayer p = filePlayer;
        filePlayer = null;
        if (p == null) return;
        try {
            p.release();
        } catch (Throwable ignored) {
        }
        // The shared curves and mouth are reset only when this player is the one being animated.
        if (currentPlayer == p) {
            currentPlayer = null;
            levelCurve = null;
            shapeCurve = null;
            notifyListeners();
        }
    }

}
