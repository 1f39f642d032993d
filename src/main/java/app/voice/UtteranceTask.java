/*
 * Runs, on the main thread, the utterance callbacks that UtteranceListener posts, routing each by
 * utterance id. The wake reply id goes to commitWake, ids starting with the file prefix end a file
 * session, and any other id is removed from the controller. The kind records which callback fired:
 * 0 and 1 are the two error forms, 2 is done, and any other value is stop.
 */
package app.voice;

public final class UtteranceTask implements Runnable {
    /**
     * Only kind 2 passes success as true. Only the stop kind passes true as commitWake's second
     * argument.
     */
    public final int kind;
    public final UtteranceListener owner;
    public final String text;

    public UtteranceTask(UtteranceListener owner, String text, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                UtteranceListener listener = owner;
                listener.getClass();
                String text = this.text;
                // Calling equals on the constant tolerates a null id, which then skips the prefix
                // check and falls through to removeUtterance.
                boolean isWake = "yecai-wake-reply".equals(text);
                TtsSpeaker controller = listener.controller;
                if (isWake) {
                    controller.commitWake(false, false);
                    break;
                }
                if (text != null && text.startsWith("yecai-file-")) {
                    TtsSpeaker.finishSession(controller, text, false);
                    break;
                }
                controller.removeUtterance(text);
                break;
            }
            case 1: {
                UtteranceListener listener = owner;
                listener.getClass();
                String text = this.text;
                boolean isWake = "yecai-wake-reply".equals(text);
                TtsSpeaker controller = listener.controller;
                if (isWake) {
                    controller.commitWake(false, false);
                    break;
                }
                if (text != null && text.startsWith("yecai-file-")) {
                    TtsSpeaker.finishSession(controller, text, false);
                    break;
                }
                controller.removeUtterance(text);
                break;
            }
            case 2: {
                UtteranceListener listener = owner;
                listener.getClass();
                String text = this.text;
                boolean isWake = "yecai-wake-reply".equals(text);
                TtsSpeaker controller = listener.controller;
                if (isWake) {
                    controller.commitWake(true, false);
                    break;
                }
                if (text != null && text.startsWith("yecai-file-")) {
                    TtsSpeaker.finishSession(controller, text, true);
                    break;
                }
                controller.removeUtterance(text);
                break;
            }
            // The stop kind has no file-prefix check, so a stopped file utterance goes to
            // removeUtterance rather than finishSession.
            default: {
                UtteranceListener listener = owner;
                listener.getClass();
                String text = this.text;
                boolean isWake = "yecai-wake-reply".equals(text);
                TtsSpeaker controller = listener.controller;
                if (isWake) {
                    controller.commitWake(false, true);
                    break;
                }
                controller.removeUtterance(text);
                break;
            }
        }
    }
}
