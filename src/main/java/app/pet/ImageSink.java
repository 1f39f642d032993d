package app.pet;

/** A pet image that animates its mouth while speech plays: frame is the mouth shape, level the loudness. */
public interface ImageSink extends PetListener {
    /**
     * Called for each mouth frame during speech. Through PetListener, the same sink also hears
     * when the pack request ends.
     */
    void onSpeechFrame(int shape, float level);
}
