package app.settings;

import app.action.RateLimitedLog;
import app.net.ErrorCallback;

/** A font preview image that could not be fetched: the tile stays without a picture, the failure is logged. */
public final class LoadFailureCallback implements ErrorCallback {
    public final int kind;

    public LoadFailureCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void onError(String message, Exception e) {
        RateLimitedLog.logError("FontPreview", e);
    }
}
