/*
 * MediaPlayer completion callback. Kind 0 resets the wake state on a TtsSpeaker target, and every
 * other kind releases the player of a VoiceController target.
 */
package app.voice;

import android.media.MediaPlayer;

public final class CompletionTask implements MediaPlayer.OnCompletionListener {
    public final int kind;
    public final Object target;

    public CompletionTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        switch (kind) {
            case 0: ((TtsSpeaker) target).resetWakeState(); break;
            default: ((VoiceController) target).releasePlayer(); break;
        }
    }
}
