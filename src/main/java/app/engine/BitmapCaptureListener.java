/*
 * Receives the result of a PixelCopy into bmp and always answers the callback with the window's
 * lastBitmap. A failed copy therefore still hands back the previous frame, and a successful one
 * makes bmp itself, not a copy of it, the new lastBitmap.
 */
package app.engine;

import android.graphics.Bitmap;
import android.view.PixelCopy;

public final class BitmapCaptureListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final VirtualDisplayWindow window;
    public final Bitmap bmp;
    public final SnapshotCallback callback;

    public BitmapCaptureListener(VirtualDisplayWindow window,
            Bitmap bmp, SnapshotCallback callback) {
        this.window = window;
        this.bmp = bmp;
        this.callback = callback;
    }

    @Override
    public void onPixelCopyFinished(int copyResult) {
        // 复制成功才换成新图，否则交回上一张
        final VirtualDisplayWindow w = window;
        if (copyResult == PixelCopy.SUCCESS) {
            w.lastBitmap = bmp;
        }
        callback.onBitmap(w.lastBitmap);
    }
}
