/*
 * Wraps a controller call as a Runnable for a Handler: action 1 runs restoreVolumes, while 0 and
 * any other value run applyDucking.
 */
package app.voice;

public final class DuckRunnable implements Runnable {

    public final int action;
    public final AudioDuckController controller;

    public DuckRunnable(AudioDuckController audioDuckController, int i) {
        this.action = i;
        this.controller = audioDuckController;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.controller.applyDucking();
                return;
            case 1:
                this.controller.restoreVolumes();
                return;
            default:
                this.controller.applyDucking();
                return;
        }
    }
}
