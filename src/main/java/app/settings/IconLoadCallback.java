package app.settings;

import android.widget.ImageView;

import app.pet.ResultListener;

/**
 * A car tile of the pet page whose picture was not on the device yet: once the download ends
 * well, and the tile is still on screen, the picture is put in.
 */
public final class IconLoadCallback implements ResultListener {
    public final PetSettingsPanel page;
    public final ImageView view;
    public final String key;

    public IconLoadCallback(PetSettingsPanel page, ImageView view, String key) {
        this.page = page;
        this.view = view;
        this.key = key;
    }

    @Override
    public void onResult(String err) {
        // A non-null err is a failed download and leaves the tile as it is. A tile no longer
        // attached to a window is not touched.
        if (err == null && view.isAttachedToWindow()) page.loadThumb(view, key);
    }
}
