/*
 * Names each new thread prefix-N, with N taken from the shared counter starting at 1, and marks it
 * as a daemon.
 */
package app.net;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** 给线程池里的线程起可读名字的工厂。 */
public final class NamedThreadFactory implements ThreadFactory {
    public final String prefix;
    public final AtomicInteger counter;
    public NamedThreadFactory(final String prefix, final AtomicInteger counter) {
        this.prefix = prefix;
        this.counter = counter;
    }
    @Override
    public final Thread newThread(final Runnable action) {
        Thread thread = new Thread(action, this.prefix + "-" + this.counter.incrementAndGet());
        // Daemon threads don't keep the JVM alive once other threads finish.
        thread.setDaemon(true);
        return thread;
    }
}
