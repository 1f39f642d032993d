/*
 * Checked exception carrying only a message; NeteaseSearch wraps network IOExceptions in it.
 */
package app.action;

public final class LyricException extends Exception {
    public LyricException(String message) {
        super(message);
    }
}
