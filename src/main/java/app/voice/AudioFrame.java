package app.voice;

/**
 * One recorded frame: its sequence number, the PCM bytes as given and their level in dB.
 */
public final class AudioFrame {
    public final byte[] pcm;
    public final int index;
    public final double decibels;

    public AudioFrame(int index, byte[] pcm, double decibels) {
        this.pcm = pcm;
        this.index = index;
        this.decibels = decibels;
    }
}
