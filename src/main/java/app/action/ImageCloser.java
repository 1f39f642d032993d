/*
 * Drains an ImageReader by taking the newest image and closing it at once, so the reader's buffers
 * are freed and frames never pile up.
 */
package app.action;

import android.media.Image;
import android.media.ImageReader;

public final class ImageCloser implements ImageReader.OnImageAvailableListener
{
    public final int mode;

    public ImageCloser(int m) { this.mode = m; }

    @Override
    public final void onImageAvailable(ImageReader r)
    {
        // Whatever the value of mode, the same path runs: acquire the latest image, close it if
        // present, and ignore any error.
        switch (mode)
        {
            case 0:
                try
                {
                    Image img = r.acquireLatestImage();
                    if (img != null) img.close();
                }
                catch (Throwable t) { }
                break;
            default:
                try
                {
                    Image img = r.acquireLatestImage();
                    if (img != null) img.close();
                }
                catch (Throwable t) { }
                break;
        }
    }
}
