/*
 * Wraps a single step on a ProgressStepper in a Runnable so it can be posted or repeated.
 */
package app.launcher;

/** Steps a {@link ProgressStepper} by one: down for direction 0, up otherwise. */
public final class StepperRunnable implements Runnable {
    public final int direction;
    public final ProgressStepper stepper;

    public StepperRunnable(ProgressStepper stepper, int direction) {
        this.direction = direction;
        this.stepper = stepper;
    }

    @Override
    public void run() {
        // Each run moves the bar one progress unit and also restarts the stepper's hide delay.
        switch (direction) {
            case 0:
                stepper.accept(-1);
                return;
            default:
                stepper.accept(1);
                return;
        }
    }
}
