/*
 * Creates threads with a fixed name per kind. Kind 0 makes daemon threads, which do not keep the
 * JVM alive, and every other kind makes minimum-priority threads.
 */
package app.voice;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;
    public NamedThreadFactory(int i) { kind = i; }

    @Override
    public final Thread newThread(Runnable r) {
        switch (kind) {
        case 0 -> {
            Thread t = new Thread(r, "voice-nudge");
            t.setDaemon(true);
            return t;
        }

        default -> {
            Thread t = new Thread(r, "nimbus-floatscan");
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }

        }
    }
}
