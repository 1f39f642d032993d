package app.settings;

import app.action.RateLimitedLog;
import app.net.ErrorCallback;

/**
 * A picture that could not be loaded in the background (kind 0 a font preview, 9 a pet image):
 * the view stays without it and the failure is logged.
 */
public final class LoadFailureCallback implements ErrorCallback {
    public final int kind;

    public LoadFailureCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void onError(String message, Exception e) {
        // Any kind other than 0 is logged as "PetImage". Only the exception is passed on, and the
        // message text is dropped.
        RateLimitedLog.logError(kind == 0 ? "FontPreview" : "PetImage", e);
    }
}
