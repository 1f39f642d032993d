/*
 * Runs a deferred step for a WindowFrame, but only when a counter on the frame still equals the
 * value captured at construction, so a stale post does nothing. Mode 0 checks generation and
 * clears awaitingRelease. Mode 1 checks retryCount, clears hintSuppressed and may post the frame's
 * hint task.
 */
package launcher.ui;

import app.engine.Card;

public final class ActionRunnable implements Runnable {
    public final int mode;
    public final WindowFrame owner;
    public final int expectedId;
    public final Card item;

    /**
     * The long argument only selects this mode 1 constructor; its value is not stored.
     */
    public ActionRunnable(WindowFrame owner, int expectedId, long ignored, Card item) {
        this.mode = 1;
        this.owner = owner;
        this.expectedId = expectedId;
        this.item = item;
    }

    public ActionRunnable(WindowFrame owner, int expectedId, Card item) {
        this.mode = 0;
        this.owner = owner;
        this.expectedId = expectedId;
        this.item = item;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // A preview in progress also blocks this step, even when the generation matches.
                if (expectedId == owner.generation && !owner.previewing) {
                    owner.awaitingRelease = false;
                    // A null item counts the same as an item in state 2: the overlay fades to 0
                    // over 200 ms, then HomeTask mode 9 runs.
                    if (item == null || item.getState() == 2) {
                        owner.loadingOverlay.animate().alpha(0f)
                                .setDuration(200).withEndAction(new HomeTask(owner, 9)).start();
                    }
                }
                break;
            default:
                if (expectedId == owner.retryCount) {
                    owner.hintSuppressed = false;
                    // The hint is posted only if the frame still holds this same item, no hint is
                    // showing yet and the item is in state 2.
                    if (owner.window == item && !owner.hintShown
                            && item.getState() == 2) {
                        owner.post(owner.hintTask);
                    }
                }
                break;
        }
    }
}
