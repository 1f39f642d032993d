package app.voice;

/** Something that acts for the voice controller. */
public class VoiceHolder {
    /**
     * The controller this object acts for; fixed when it is built.
     */
    public final VoiceController voice;

    public VoiceHolder(VoiceController voice) {
        this.voice = voice;
    }
}
