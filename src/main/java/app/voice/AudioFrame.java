package app.voice;

/**
 * Holds the given array as is; durationMs is not checked against the sample count.
 */
public final class AudioFrame {
    public final byte[] pcmData;
    public final int sampleRate;
    public final double durationMs;

    public AudioFrame(int sampleRate, byte[] pcmData, double durationMs) {
        this.pcmData = pcmData;
        this.sampleRate = sampleRate;
        this.durationMs = durationMs;
    }
}
