/*
 * Receives TextToSpeech progress callbacks and moves each one onto the speaker's main handler as
 * an UtteranceTask, so all handling happens there. Both error forms map to kinds 0 and 1, done
 * maps to 2 and stop to 3, while start is ignored.
 */
package app.voice;

import android.speech.tts.UtteranceProgressListener;

public final class UtteranceListener extends UtteranceProgressListener {
    public final TtsSpeaker controller;

    @Override
    public final void onStart(String utteranceId) {}

    @Override
    public final void onError(String utteranceId) {
        controller.mainHandler.post(new UtteranceTask(this, utteranceId, 0));
    }

    @Override
    public final void onError(String utteranceId, int errorCode) {
        controller.mainHandler.post(new UtteranceTask(this, utteranceId, 1));
    }

    @Override
    public final void onDone(String utteranceId) {
        controller.mainHandler.post(new UtteranceTask(this, utteranceId, 2));
    }

    public UtteranceListener(TtsSpeaker controller) {
        this.controller = controller;
    }

    @Override
    public final void onStop(String utteranceId, boolean interrupted) {
        controller.mainHandler.post(new UtteranceTask(this, utteranceId, 3));
    }
}
