package app.voice;

import android.media.MediaPlayer;

import java.io.File;

/**
 * Mutable holder for one spoken sentence's playback; fields start null and volume starts at full
 * scale 1.0.
 */
public final class SpeechPlayback {
    public Runnable endTask;
    public float[] levels;
    public int[] offsets;
    public MediaPlayer player;
    public Runnable startTask;
    public String utteranceId;
    public float volume = 1.0f;
    public File audioFile;
}
