/*
 * Keeps the window's Surface in step with its TextureView. It wraps the SurfaceTexture when it
 * becomes available, adjusts the buffer and transform on size changes, and releases it on
 * destruction. Each time it tells the window about the new size or about the loss.
 */
package app.engine;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;

public final class SurfaceTextureCallback implements TextureView.SurfaceTextureListener {
    public final VirtualDisplayWindow window;

    public SurfaceTextureCallback(VirtualDisplayWindow window) {
        this.window = window;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        final VirtualDisplayWindow w = window;
        w.surfaceTexture = surface;
        surface.setDefaultBufferSize(height, width);
        w.textureSurface = new Surface(surface);
        w.applyTextureTransform();
        w.onSurfaceSize(w.textureSurface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        final VirtualDisplayWindow w = window;
        // The window is told first, before the Surface is released. Returning true lets the
        // TextureView release the SurfaceTexture.
        w.onSurfaceGone();
        if (w.textureSurface != null) {
            try { w.textureSurface.release(); } catch (Throwable ignored) {}
        }
        w.textureSurface = null;
        w.surfaceTexture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        final VirtualDisplayWindow w = window;
        // With fixedSize set, the window sizes the buffer itself instead of following the view.
        if (!w.fixedSize) surface.setDefaultBufferSize(height, width);
        else w.updateTextureBuffer();
        w.applyTextureTransform();
        w.onSurfaceSize(w.textureSurface, width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        final VirtualDisplayWindow w = window;
        // lastEventTime acts as an uptime deadline: every frame before it refreshes the buffer,
        // and 0 turns this off.
        if (w.lastEventTime > 0 && SystemClock.uptimeMillis() < w.lastEventTime) {
            w.updateTextureBuffer();
        }
    }
}
