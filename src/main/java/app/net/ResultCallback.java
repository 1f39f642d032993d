/*
 * Receives one untyped result; AppExecutors passes it alongside each task.
 */
package app.net;

public interface ResultCallback {
    void accept(final Object result);
}
