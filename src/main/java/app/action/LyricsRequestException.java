/*
 * An IOException subtype whose one constructor takes only a message.
 */
package app.action;

import java.io.IOException;

public final class LyricsRequestException extends IOException {
    public LyricsRequestException(String message) {
        super(message);
    }
}
