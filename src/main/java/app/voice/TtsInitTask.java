package app.voice;

import android.speech.tts.TextToSpeech;

import app.dalrovo.DalrovoWorker;

/**
 * Forwards the TextToSpeech init status to the main thread, where DalrovoWorker handles it with
 * the engine array and utterance id.
 */
public final class TtsInitTask implements TextToSpeech.OnInitListener {
    public final TtsSpeaker controller;
    public final TextToSpeech[] engines;
    public final String utteranceId;

    public TtsInitTask(TtsSpeaker controller, TextToSpeech[] engines, String utteranceId) {
        this.controller = controller;
        this.engines = engines;
        this.utteranceId = utteranceId;
    }

    @Override
    public final void onInit(int status) {
        TtsSpeaker controller = this.controller;
        controller.mainHandler.post(new DalrovoWorker(controller, engines, status, utteranceId));
    }
}
