/*
 * Opens a 16 kHz mono 16-bit AudioRecord on the channel picked by sourceIndex, which comes from
 * the "voice_mic" preferences under "cfg". Only channel 0 gets echo cancellation and noise
 * suppression attached. The record and its effects then go to a BackgroundTask2 running on a
 * "voice-mic" thread. start() and stop() are synchronized and flip the volatile running flag.
 * levelDb, release and isSilenceExplained are helpers that operate on a live record or its PCM
 * bytes.
 */
package app.voice;

import app.launcher.BackgroundTask2;
import app.launcher.LyricCache;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import java.util.ArrayList;

/**
 * 麦克风录音器：按所选通道开 AudioRecord，按需挂系统音效（回声消除、降噪），
 * 再交给录音线程读取。
 */
public final class MicRecorder {

    /** 通道显示名 + 对应的录音源，按索引一一对应。索引 0 才挂系统音效。 */
    public static final String[] SOURCE_NAMES = {
            "语音识别通道 + 系统音效", "语音识别通道（不挂系统音效）", "普通麦克风通道", "默认通道"};
    /**
     * Parallel to SOURCE_NAMES. Entries 0 and 1 use the same source and differ only in whether
     * start() attaches effects.
     */
    public static final int[] audioSources = {
            MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.DEFAULT};
    public volatile boolean useDrc = false;
    public int frameCount;

    public final SharedPreferences prefs;

    /** 录音线程是否应继续运行。 */
    public volatile boolean running;

    /** 连续开麦失败次数：只在第 1 次失败时打日志，后面都静默。 */
    public int failCount;

    public boolean pendingStart;

    public Thread recordThread;

    /** 1 recording, 2 silenced by the system, 3 only zeros; 0 once stopped. */
    public volatile int status;

    public final AudioGainLimiter meter = new AudioGainLimiter();

    public final LevelWindow levelLog = new LevelWindow();

    public volatile double meterLevel = Double.NaN;
    public volatile double probePeak;
    public volatile String switchNotice = "";
    public volatile String effectDescription = "";

    public volatile LyricCache listener;

    public int sampleIndex = -1;

    /** Another app records too, which explains silence on our side. */
    public volatile boolean explainedSilence;

    /** Misses in a row; previousConfig is the source to go back to after a switch (-1 none). */
    public int missCount;
    public int previousConfig = -1;
    public boolean switched;

    public MicRecorder(Context context) {
        meter.smoothedDb = Double.NaN;
        // -120 matches the floor that levelDb reports for silence.
        meter.holdDb = -120.0;
        AudioManager am = null;
        try {
            // A failure here is swallowed and leaves audioManager null, in which case
            // isSilenceExplained always returns false.
            am = context.getSystemService(AudioManager.class);
        } catch (Throwable ignored) {
        }
        audioManager = am;
        prefs = context.getSharedPreferences("voice_mic", Context.MODE_PRIVATE);
        int c = prefs.getInt("cfg", 0);
        // A stored value outside 0..3 falls back to 0, so it can never index past SOURCE_NAMES or
        // audioSources.
        sourceIndex = (c >= 0 && c < SOURCE_NAMES.length) ? c : 0;
    }

    public final AudioManager audioManager;

    /** 当前选用的录音通道索引（SOURCE_NAMES / audioSources）。 */
    public volatile int sourceIndex;

    public final synchronized boolean start(LyricCache l) {
        // The listener is replaced even when the recorder is already running, so a repeated
        // start() only swaps the listener.
        listener = l;

        if (running) return true;
        AudioRecord r;
        try {
            r = openSource(sourceIndex);
            if (r == null) {
                // failCount++ == 0 holds only on the first failure in a row. A successful open
                // resets it to 0 below.
                if (failCount++ == 0) Log.w("LarkVoice", "开不了麦克风（没初始化成）");
                return false;
            }
        } catch (Throwable t) {
            if (failCount++ == 0) Log.w("LarkVoice", "开不了麦克风", t);
            return false;
        }
        failCount = 0;
        running = true;
        // Channels other than 0 still go through noEffects so that effectDescription is set.
        AudioEffect[] fx = sourceIndex == 0 ? attachEffects(r) : noEffects();
        // Neither r nor fx is stored on this object, so from here on only the task holds them.
        recordThread = new Thread(new BackgroundTask2(this, r, fx, 14), "voice-mic");
        recordThread.start();
        return true;
    }

    /** 让录音线程停下，最多等 500 ms。 */
    public final synchronized void stop() {
        running = false;
        if (recordThread != null) {
            try {
                // If the thread is still inside a read after 500 ms, the reference is dropped
                // anyway and the thread winds down on its own once it sees running == false.
                recordThread.join(500L);
            } catch (InterruptedException ignored) {
            }
            recordThread = null;
        }
    }

    /** 小端 16 位 PCM 的 RMS 电平（dBFS），静音记为 -120。 */
    public static double levelDb(byte[] pcm16) {
        long sum = 0;
        // Each sample is a little-endian byte pair. An odd trailing byte is ignored, and an empty
        // buffer gives n == 0, an RMS of 0 and so -120.
        int n = pcm16.length / 2;
        for (int i = 0; i < n; i++) {
            int lo = pcm16[2 * i] & 0xff;
            // lo is masked to avoid sign extension, while hi keeps its sign so the shifted value
            // is a signed sample. For example, the bytes 0x00, 0x80 give -32768.
            int hi = pcm16[2 * i + 1];
            short s = (short) (lo | (hi << 8));
            sum += (long) s * s;
        }
        double r = n == 0 ? 0.0 : Math.sqrt((double) sum / n);
        // Full scale maps to 0 dBFS: an RMS of 32768 gives 20·log10(1) = 0, and an RMS of 3277
        // gives about -20.
        return r <= 0 ? -120.0 : 20.0 * Math.log10(r / 32768.0);
    }

    /** 按通道索引开一个 16 kHz 单声道 16 位录音并开始录；初始化失败返回 null。 */
    public static AudioRecord openSource(int src) {
        int rate = 16000;
        // At 32000 bytes per second, 12800 bytes is 400 ms of audio. That size is used whenever
        // the platform minimum is smaller.
        int bufSize = Math.max(AudioRecord.getMinBufferSize(rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 12800);
        AudioRecord r = new AudioRecord(audioSources[src], rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
        // A recorder that failed to initialize is released at once, and the caller treats the null
        // result as a failed open.
        if (r.getState() != AudioRecord.STATE_INITIALIZED) {
            r.release();
            return null;
        }
        // Recording is already started, so callers get a live record.
        r.startRecording();
        return r;
    }

    public static void release(AudioRecord r, AudioEffect[] fx) {
        // Effects are released before the record. Each release, and stop(), sits in its own try so
        // that one failure does not skip the rest.
        for (AudioEffect e : fx) {
            try {
                e.release();
            } catch (Throwable ignored) {
            }
        }
        try {
            r.stop();
        } catch (Throwable ignored) {
        }
        r.release();
    }

    /** 挂上回声消除和降噪，返回挂成功的音效，并记下描述。 */
    public final AudioEffect[] attachEffects(AudioRecord r) {
        java.util.List<AudioEffect> list = new ArrayList<>();
        StringBuilder desc = new StringBuilder();
        int sid = r.getAudioSessionId();
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                AudioEffect e = AcousticEchoCanceler.create(sid);
                // An effect that is created but will not enable is released instead of being kept.
                if (e != null && e.setEnabled(true) == AudioEffect.SUCCESS) {
                    list.add(e);
                    desc.append("回声消除");
                } else if (e != null) {
                    e.release();
                }
            }
        } catch (Throwable t) {
            Log.w("LarkVoice", "回声消除挂不上", t);
        }
        try {
            if (NoiseSuppressor.isAvailable()) {
                AudioEffect n = NoiseSuppressor.create(sid);
                if (n != null && n.setEnabled(true) == AudioEffect.SUCCESS) {
                    list.add(n);
                    // The separator is added only when echo cancellation attached first, so the
                    // text reads either both names or just one.
                    desc.append(desc.length() > 0 ? "、降噪" : "降噪");
                } else if (n != null) {
                    n.release();
                }
            }
        } catch (Throwable t) {
            Log.w("LarkVoice", "降噪挂不上", t);
        }
        // The fallback text is also used when both create calls threw.
        effectDescription = desc.length() > 0 ? desc.toString() : "车机没有回声消除、降噪";
        return list.toArray(new AudioEffect[0]);
    }

    public final AudioEffect[] noEffects() {
        effectDescription = "不挂系统音效（" + SOURCE_NAMES[sourceIndex] + "）";
        return new AudioEffect[0];
    }

    /** 是否有别的会话也在录音。 */
    public final boolean isSilenceExplained(AudioRecord r) {
        if (audioManager == null) return false;
        try {
            int sid = r.getAudioSessionId();
            // Any active recording with a different client session counts, so one other recorder
            // is enough to return true. A failed query reads as false.
            for (AudioRecordingConfiguration cfg : audioManager.getActiveRecordingConfigurations()) {
                if (cfg.getClientAudioSessionId() != sid) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }
}
