/*
 * Receives a failure as an error id together with the exception raised.
 */
package app.net;

public interface ErrorCallback {
    void onError(final String errorId, final Exception ex);
}
