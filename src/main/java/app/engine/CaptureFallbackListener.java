/*
 * Judges one PixelCopy attempt. A successful copy that is not mostly black ends the attempt by
 * running the onFailure runnable. A failed or mostly black copy reposts retryTasks[0] on the
 * window's handler to try again.
 */
package app.engine;

import android.graphics.Bitmap;
import android.view.PixelCopy;

public final class CaptureFallbackListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final VirtualDisplayWindow window;
    public final Bitmap bmp;
    public final Runnable onFailure;
    public final Runnable[] retryTasks;

    public CaptureFallbackListener(VirtualDisplayWindow window,
            Bitmap bmp, Runnable oncall, Runnable[] retryTasks) {
        this.window = window;
        this.bmp = bmp;
        this.onFailure = oncall;
        this.retryTasks = retryTasks;
    }

    @Override
    public void onPixelCopyFinished(int copyResult) {
        if (copyResult == PixelCopy.SUCCESS && !VirtualDisplayWindow.isMostlyBlack(bmp)) {
            onFailure.run();
            return;
        }
        // Retry after 80 ms; only the first element of retryTasks is ever used.
        window.handler.postDelayed(retryTasks[0], 80);
    }
}
