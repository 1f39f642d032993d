/*
 * Handles MediaPlayer errors for two owners, selected by mode. Mode 0 posts a delayed removal of
 * the failed utterance to the speaker's main handler. Other modes release the voice controller's
 * player before running the supplied action. Both branches return true, which tells MediaPlayer
 * the error was handled, so the completion listener is not called.
 */
package app.voice;

import android.media.MediaPlayer;

import app.settings.DelayedAction;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final Object payload;
    public final Object owner;
    public final int mode;

    public PlaybackErrorListener(int mode, Object owner, Object payload) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        switch (mode)
        {
            case 0:
                TtsSpeaker ttsController = (TtsSpeaker) owner;
                String trackName = (String) payload;
                ttsController.mainHandler.post(new DelayedSpeech(ttsController, trackName, 3));
                return true;
            default:
                VoiceController voiceController = (VoiceController) owner;
                DelayedAction action = (DelayedAction) payload;
                voiceController.releasePlayer();
                action.run();
                return true;
        }
    }
}
