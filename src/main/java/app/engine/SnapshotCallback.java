/*
 * Gets the bitmap once a snapshot that Card.requestSnapshot asked for is ready.
 */
package app.engine;

import android.graphics.Bitmap;

public interface SnapshotCallback {
    void onBitmap(Bitmap bitmap);
}
