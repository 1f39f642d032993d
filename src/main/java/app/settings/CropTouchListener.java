/*
 * Lets the user drag a bitmap inside a view of fixed size to move the crop focus of a MediaItem.
 * Every event recomputes the crop rectangle from the bitmap size, view size, current focus and the
 * item's zoom. A press records where the drag began, a move shifts the shared focus array and runs
 * onMove, and lifting or cancelling persists the focus through WallpaperPanel.saveCrop.
 */
package app.settings;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import app.ui.MediaItem;
import app.ui.WallpaperUtils;

public final class CropTouchListener implements View.OnTouchListener {
    public final WallpaperPanel panel;
    public final Bitmap bitmap;
    public final int viewWidth;
    public final int viewHeight;
    /**
     * Two slots (x, y) shared with the caller and changed in place, so whoever runs onMove reads
     * the new focus.
     */
    public final float[] focus;
    public final MediaItem item;
    /**
     * Four slots: touch-down x and y, then the clamped focus x and y at that moment; moves are
     * measured against these, not against the previous event.
     */
    public final float[] dragStart;
    public final BitmapApplyTask onMove;

    public CropTouchListener(WallpaperPanel panel, Bitmap bitmap, int viewWidth, int viewHeight, float[] focus, MediaItem item, float[] dragStart, BitmapApplyTask onMove) {
        this.panel = panel;
        this.bitmap = bitmap;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.focus = focus;
        this.item = item;
        this.dragStart = dragStart;
        this.onMove = onMove;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        Bitmap bitmap = this.bitmap;
        int i = this.viewWidth;
        int i2 = this.viewHeight;
        float[] index = this.focus;
        MediaItem mediaItem = this.item;
        float[] y = this.dragStart;
        WallpaperPanel this$0 = this.panel;
        float[] fArr = WallpaperUtils.computeCropRect(bitmap.getWidth(), bitmap.getHeight(), i, i2, index[0], index[1], mediaItem.zoom);
        // Crop extent on each axis, taken as the third minus the first and the fourth minus the
        // second value of the returned array.
        float f = fArr[2] - fArr[0];
        float f2 = fArr[3] - fArr[1];
        switch (event.getActionMasked()) {
            case 0:
                y[0] = event.getX();
                y[1] = event.getY();
                y[2] = WallpaperUtils.clampFocus(index[0], f, bitmap.getWidth());
                y[3] = WallpaperUtils.clampFocus(index[1], f2, bitmap.getHeight());
                // Keeps a scrolling parent from intercepting the rest of the drag.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case 1:
            case 3:
                // Up (1) and cancel (3) both save the final focus with the item's current scale
                // mode and zoom, passing false as the last argument where the picker-driven saves
                // pass true.
                this$0.saveCrop(mediaItem, mediaItem.scaleMode, index[0], index[1], mediaItem.zoom, false);
                break;
            case 2:
                // Dragging right moves the focus left. Example: a 100 px drag in a 1000 px-wide
                // view, with a crop 2000 px wide on a 4000 px bitmap, gives (100/1000)*2000/4000 =
                // 0.05 subtracted from the start focus, then clamped.
                index[0] = WallpaperUtils.clampFocus(y[2] - (((event.getX() - y[0]) / i) * f) / bitmap.getWidth(), f, bitmap.getWidth());
                index[1] = WallpaperUtils.clampFocus(y[3] - (((event.getY() - y[1]) / i2) * f2) / bitmap.getHeight(), f2, bitmap.getHeight());
                this.onMove.run();
                break;
        }
        // Returning true for every event, down included, keeps the following move and up events
        // coming to this listener.
        return true;
    }
}
