package app.action;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/** App icons drawn into bitmaps of one size, by app key; filled off the main thread (ActionRunnable3 kind 20). */
public final class IconCache {
    public final HashMap<String, Bitmap> icons = new HashMap<>();
    public final AppRepository repository;
    public final int size;

    public IconCache(AppRepository repository, int size) {
        this.repository = repository;
        this.size = size;
    }

    /**
     * Draws a new size×size ARGB bitmap on each call, stretching the icon; it does not store the
     * result in icons.
     */
    public Bitmap loadIcon(String key) {
        Drawable icon = repository.getIcon(key);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // This is the drawable held in AppRepository's cache, so the new bounds apply everywhere
        // it is used.
        icon.setBounds(0, 0, size, size);
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }
}
