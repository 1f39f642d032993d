/*
 * Receives a decoded Bitmap for a PetSettingsPanel and, when it is non-null, stores it under key
 * and shows it in the ImageView. Kind 0 caches in bitmapCache and always sets the image; any other
 * kind caches in thumbLru.
 */
package app.settings;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.net.ResultCallback;

public final class BitmapCacheConsumer implements ResultCallback {
    public final int kind;
    public final PetSettingsPanel owner;
    public final String key;
    public final ImageView view;

    public BitmapCacheConsumer(PetSettingsPanel p, String k, ImageView v, int type) {
        this.kind = type;
        this.owner = p;
        this.key = k;
        this.view = v;
    }

    @Override
    public final void accept(Object obj) {
        int idx = this.kind;
        Bitmap b = (Bitmap)obj;
        PetSettingsPanel t = this.owner;
        
        switch (idx) {
        case 0:
            if (b != null) {
                t.bitmapCache.put(this.key, b);
                this.view.setImageBitmap(b);
            }
            break;
        default:
            if (b != null) {
                t.thumbLru.put(this.key, b);
                // The image is drawn only if the view's tag still equals this key, so a view
                // re-tagged for another entry before the result arrives keeps its image; the
                // bitmap is cached either way.
                if (this.key.equals(this.view.getTag())) {
                    this.view.setImageBitmap(b);
                }
            }
        }
    }
}
