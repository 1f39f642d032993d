/*
 * Defers one TtsSpeaker action for the utterance keyed by text, with the action chosen by mode.
 * Modes 0, 1 and 3 remove the utterance, and mode 2 reports a cloud failure. Any other mode
 * inspects the playback session. PlaybackErrorListener posts mode 3 to the main handler, so the
 * removal runs there rather than inside the player callback.
 */
package app.voice;

public final class DelayedSpeech implements Runnable {
    public final int mode;
    public final TtsSpeaker owner;
    public final String text;

    public DelayedSpeech(TtsSpeaker owner, String text, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final void run() {

        switch (mode)
        {
            case 0:
                TtsSpeaker controller = owner;
                String trackName = text;
                controller.removeUtterance(trackName);
                break;
            case 1:
                TtsSpeaker ttsController = owner;
                String errorTrack = text;
                ttsController.removeUtterance(errorTrack);
                break;
            case 2:
                TtsSpeaker localController = owner;
                String prompt = text;
                // Passes a fixed 60000L and a fixed message along with the text to onCloudFailure.
                localController.onCloudFailure(60000L, prompt, "等了 2.5 秒没回来");
                break;
            case 3:
                TtsSpeaker nextOwner = owner;
                String nextText = text;
                nextOwner.removeUtterance(nextText);
                break;
            default:
                TtsSpeaker tick = owner;
                // A missing session ends the task with no action. A session whose player is still
                // null falls back to local speech. A session with a player is removed.
                SpeechPlayback fallbackSession = (SpeechPlayback) tick.sessions.get(this.text);
                if (fallbackSession == null) break;
                if (fallbackSession.player == null) {
                    tick.fallbackToLocal(this.text, "合成没回话");
                    break;
                }
                tick.removeUtterance(this.text);
                break;
        }

    }
}
