package app.launcher;

import java.util.ArrayList;
import java.util.function.IntConsumer;

import app.pet.WeatherState;
import app.voice.VoiceController;

/**
 * Told the index of the sentence TTS is about to speak: the pet shows that sentence and the
 * home bar's progress text moves on (progress[0] keeps the latest text for the done callback).
 */
public final class SentenceChain implements IntConsumer {
    public final VoiceController controller;
    public final int total;
    public final ArrayList<String> parts;
    public final boolean ai;
    public final String[] progress;

    public SentenceChain(VoiceController controller, int total, ArrayList<String> parts, boolean ai, String[] progress) {
        this.controller = controller;
        this.total = total;
        this.parts = parts;
        this.ai = ai;
        this.progress = progress;
    }

    @Override
    public void accept(int index) {
        // The spoken text may split into more sentences than the shown one.
        if (index >= parts.size()) return;
        // index counts from 0, so the text counts from 1: index 0 of a total of 3 passes 1 and 3.
        progress[0] = VoiceController.buildProgressText(index + 1, total);
        // With no homeActions, the text is only kept in progress[0] for the done callback.
        HomeActions host = controller.homeActions;
        if (host != null) {
            host.showTemporaryMessage(progress[0]);
        }
        // The previous sentence is cancelled before this one is shown, so the pet holds one
        // sentence at a time.
        WeatherState.cancelSpeech();
        WeatherState.show(parts.get(index), ai);
    }
}
