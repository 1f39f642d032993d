/*
 * When a MediaPlayer finishes, removes the utterance keyed by trackName, which is the same cleanup
 * DelayedSpeech performs in modes 0, 1 and 3.
 */
package app.voice;

import android.media.MediaPlayer;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final TtsSpeaker controller;
    public final String trackName;

    public PlaybackCompletionListener(TtsSpeaker controller, String trackName) {
        this.controller = controller;
        this.trackName = trackName;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        TtsSpeaker controller = this.controller;
        String trackName = this.trackName;
        controller.removeUtterance(trackName);
    }
}
