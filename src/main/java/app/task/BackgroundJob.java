package app.task;

import app.net.BackgroundTask;
import app.settings.MultiCallback;

/** A background job run by one of MultiCallback's kinds (its run() fetches the lyric rules). */
public final class BackgroundJob implements BackgroundTask {
    public final MultiCallback job;

    public BackgroundJob(int kind) {
        job = new MultiCallback(kind);
    }

    @Override
    public Object run() throws Exception {
        return job.run();
    }
}
