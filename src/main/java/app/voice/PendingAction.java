/*
 * Runs a deferred TtsSpeaker step. Mode 0 fires the wake-word handler, and any other mode runs the
 * pending runnable once. Both pending fields are cleared before the run, so the runnable can store
 * a new pending action without that action being wiped.
 */
package app.voice;

public final class PendingAction implements Runnable {
    public final int mode;
    public final TtsSpeaker owner;

    public PendingAction(TtsSpeaker owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {

        switch (mode)
        {
            case 0:
                owner.onWakeWord();
                break;
            default:
                Runnable pendRun = owner.pendingRunnable;
                owner.pendingText = null;
                owner.pendingRunnable = null;
                if (pendRun != null) pendRun.run();
                break;
        }

    }
}
