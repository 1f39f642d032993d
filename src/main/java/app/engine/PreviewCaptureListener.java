/*
 * Completes the asynchronous black-screen sample taken from a SurfaceView. A successful copy
 * reports its dark-pixel description and whether it is mostly black. A failed copy reports its
 * result code and always counts as black.
 */
package app.engine;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import app.launcher.AppUtils;

public final class PreviewCaptureListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final VirtualDisplayWindow window;
    public final Bitmap bmp;

    public PreviewCaptureListener(VirtualDisplayWindow window, Bitmap bmp) {
        this.window = window;
        this.bmp = bmp;
    }

    @Override
    public void onPixelCopyFinished(int copyResult) {
        final VirtualDisplayWindow w = window;
        w.reportBlackCheck(copyResult == PixelCopy.SUCCESS ? VirtualDisplayWindow.describeDarkPixels(bmp) : AppUtils.concat("取不到画面 ", copyResult),
                copyResult != PixelCopy.SUCCESS || VirtualDisplayWindow.isMostlyBlack(bmp));
    }
}
