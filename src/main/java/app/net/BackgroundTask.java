/*
 * Unit of work handed to AppExecutors; it may return any object or throw.
 */
package app.net;

public interface BackgroundTask {
    Object run() throws Exception;
}
