package app.settings;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.ui.MediaItem;
import app.ui.WallpaperRenderer;

/**
 * Fits a bitmap into the given box using the item's scale mode, offset and zoom, then shows it
 * in the image view.
 */
public final class BitmapApplyTask implements Runnable {
  public final ImageView iv;
  public final Bitmap resolved;
  public final int boxW, boxH;
  public final MediaItem spec;
  public final float[] oxy;

  public BitmapApplyTask(ImageView iv, Bitmap resolved, int boxW, int boxH,
                         MediaItem spec, float[] oxy) {
    this.iv = iv; this.resolved = resolved; this.boxW = boxW; this.boxH = boxH;
    this.spec = spec; this.oxy = oxy;
  }

  @Override
  public void run() {
    // oxy must hold at least two values, x then y offset. The fitted bitmap is made inside run(),
    // so it is built on whatever thread posts this task.
    Bitmap fit = WallpaperRenderer.fitBitmap(resolved, boxW, boxH, spec.scaleMode, oxy[0], oxy[1], spec.zoom);
    iv.setImageBitmap(fit);
  }
}
