package launcher.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import app.ui.UiStyle;
import app.ui.WallpaperRenderer;
import app.ui.WallpaperUtils;

import java.io.File;

/**
 * The dashboard's own background: the picture of a wallpaper key, cover-cropped, under a dim.
 * source is the key ("" for none); tapAction runs each time a new picture is set, so the cards
 * can sample it again.
 */
public final class CoverBackdrop extends View {
    public String source = "";
    public Bitmap bitmap;
    public Runnable tapAction;
    public float dim, brightness;
    public int nightDim;
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Matrix matrix = new Matrix();

    public CoverBackdrop(Context context) {
        super(context);
    }

    /** dim is 0..1; nightDim is the night dim level (0..2), used in the dark theme. */
    public void setWallpaper(float dim, int nightDim, String key) {
        this.dim = dim;
        this.nightDim = nightDim;
        if (key == null) key = "";
        // Only a new key reloads the picture; otherwise just the dim levels change.
        if (!key.equals(source)) {
            source = key;
            // The file depends on the dark theme at load time; a theme change alone with the same
            // key does not reload it.
            File file = key.isEmpty() ? null : WallpaperRenderer.getWallpaperFile(getContext(), key, UiStyle.themeConfig.isDark);
            // A key with no file leaves no picture and a brightness of 0.
            bitmap = file != null && file.isFile() ? decode(file) : null;
            brightness = bitmap != null ? WallpaperRenderer.averageBrightness(bitmap) : 0f;
            // Runs only when the key changes, after the new picture is set.
            if (tapAction != null) tapAction.run();
        }
        invalidate();
    }

    /** Decodes at no more than about twice the screen's larger side. */
    public final Bitmap decode(File file) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), o);
        int max = 2 * Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        o.inSampleSize = 1;
        while (Math.max(o.outWidth, o.outHeight) / (o.inSampleSize * 2) >= max) o.inSampleSize *= 2;
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), o);
    }

    /** Cover crop: the picture fills the view, centred. */
    public final void updateMatrix() {
        // The larger scale fills both sides. Example: a 2000 x 2000 picture in 1080 x 2400 uses
        // 1.2, so its 2400px width overflows by 1320 and shifts left 660.
        float scale = Math.max(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f, (getHeight() - bitmap.getHeight() * scale) / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0) return;
        updateMatrix();
        canvas.drawBitmap(bitmap, matrix, paint);
        float night = UiStyle.themeConfig.isDark ? WallpaperUtils.computeScrimAlpha(brightness, 0f, nightDim) : 0f;
        // The two dims stack rather than add. Example: dim 0.3 and night 0.5 give 1 - 0.7 x 0.5 =
        // 0.65.
        float alpha = 1f - (1f - Math.max(0f, Math.min(1f, dim))) * (1f - night);
        if (alpha > 0f) canvas.drawColor(Color.argb(Math.round(alpha * 255), 0, 0, 0));
    }

    /** The part of the picture under rect (view coordinates), scaled to width x height; null when none. */
    public final Bitmap sample(RectF rect, int width, int height) {
        if (bitmap == null || getWidth() == 0) return null;
        updateMatrix();
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        RectF src = new RectF(rect);
        inverse.mapRect(src);
        // The rect may reach past the picture, so it is clipped to the bitmap.
        int l = Math.max(0, (int) src.left), t = Math.max(0, (int) src.top);
        int r = Math.min(bitmap.getWidth(), (int) Math.ceil(src.right)), b = Math.min(bitmap.getHeight(), (int) Math.ceil(src.bottom));
        if (r - l <= 0 || b - t <= 0) return null;
        Bitmap crop = Bitmap.createBitmap(bitmap, l, t, r - l, b - t);
        Bitmap out = Bitmap.createScaledBitmap(crop, width, height, true);
        // createBitmap can return the source and createScaledBitmap its input, so only a separate
        // crop is recycled.
        if (crop != out && crop != bitmap) crop.recycle();
        return out;
    }
}
