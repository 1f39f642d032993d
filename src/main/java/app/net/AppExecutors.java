/*
 * Holds shared executors: a pool of four threads and a single-thread executor, each with its own
 * named daemon threads, plus a Handler bound to the main looper. The run methods wrap a task and
 * its two callbacks in a BackgroundTask2, passing 5 as the extra argument, and queue it.
 */
package app.net;

import app.launcher.BackgroundTask2;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AppExecutors {
    /**
     * Each factory gets its own counter, so the names run yecai-bg-1 to yecai-bg-4 and yecai-dl-1
     * independently.
     */
    public static final ExecutorService backgroundExecutor =
            Executors.newFixedThreadPool(4, new NamedThreadFactory("yecai-bg", new AtomicInteger()));
    public static final ExecutorService downloadExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory("yecai-dl", new AtomicInteger()));
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runOnBackgroundThread(final BackgroundTask task, final ResultCallback onResult, final ErrorCallback onError) {
        downloadExecutor.execute(new BackgroundTask2(task, onResult, onError, 5));
    }

    public static void runOnDownloadThread(final BackgroundTask task, final ResultCallback onResult, final ErrorCallback onError) {
        backgroundExecutor.execute(new BackgroundTask2(task, onResult, onError, 5));
    }

}
