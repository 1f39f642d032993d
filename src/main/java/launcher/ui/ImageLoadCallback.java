/*
 * Takes a snapshot bitmap for a window frame. Kind 0 shows it in the snapshot image view; other
 * kinds set it as the content frame's background. Each path ignores a null bitmap and first checks
 * a frame flag, so a result that arrives after the hint or the on-top state has ended is dropped.
 * Recycled bitmaps are also skipped before being wrapped in a drawable.
 */
package launcher.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import app.engine.SnapshotCallback;

public final class ImageLoadCallback implements SnapshotCallback {
    public final WindowFrame frame;
    public final int kind;

    public ImageLoadCallback(WindowFrame frame, int kind) {
        this.kind = kind;
        this.frame = frame;
    }

    @Override
    public final void onBitmap(Bitmap bitmap) {
        if (kind == 0) {
            WindowFrame f = frame;
            if (f.hintShown && bitmap != null) {
                f.snapshot.setImageBitmap(bitmap);
                f.snapshot.setAlpha(1f);
                f.snapshot.setVisibility(View.VISIBLE);
            }
            return;
        }
        WindowFrame f = frame;
        if (f.onTopPending && bitmap != null && !bitmap.isRecycled()) {
            f.contentFrame.setBackground(new BitmapDrawable(f.getResources(), bitmap));
        }
    }
}
