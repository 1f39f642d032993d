/*
 * Relays a TextToSpeech init result to the speaker's main handler. It posts a kind-1 StepRunner
 * that carries the status along with the same flags array, engine array, utterance id and callback
 * this listener was built with.
 */
package app.voice;

import android.os.Handler;
import android.speech.tts.TextToSpeech;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final TtsSpeaker controller;
    /**
     * The arrays are passed by reference, so the posted step shares and can change them together
     * with whoever created this listener.
     */
    public final boolean[] flags;
    public final TextToSpeech[] engines;
    public final String utteranceId;
    public final StepRunner callback;

    public TtsInitListener(TtsSpeaker controller, boolean[] flags, TextToSpeech[] engines, String utteranceId, StepRunner callback) {
        this.controller = controller;
        this.flags = flags;
        this.engines = engines;
        this.utteranceId = utteranceId;
        this.callback = callback;
    }

    @Override
    public final void onInit(int status) {
        TtsSpeaker controller = this.controller;
        Handler mainHandler = controller.mainHandler;
        boolean[] flags = this.flags;
        TextToSpeech[] engines = this.engines;
        StepRunner callback = this.callback;
        String utteranceId = this.utteranceId;
        mainHandler.post(new StepRunner(controller, flags, status, engines, utteranceId, callback, 1));
    }
}
