package app.voice;

import app.engine.CardEngine;
import app.engine.TaskStackSnapshot;
import app.launcher.ScheduledTask;

/**
 * Background job of the card engine's poll (kind 13): takes the task-stack snapshot off the main
 * thread and hands it to the cards there, where DispatchTask also clears the engine's dirty flag.
 */
public final class DeferredTask implements Runnable {
    public final Object owner;
    public final int kind;

    public DeferredTask(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ScheduledTask poll = (ScheduledTask) owner;
        CardEngine engine = (CardEngine) poll.target;
        TaskStackSnapshot snapshot = TaskStackSnapshot.snapshot(engine.appContext);
        engine.handler.post(new DispatchTask(8, poll, snapshot));
    }
}
