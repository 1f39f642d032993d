/*
 * Click handler that applies the wallpaper key and flag it was built with through the owning
 * panel; both mode branches make the same call, so mode has no effect on the outcome.
 */
package app.settings;

import android.view.View;

public final class ParamClickListener implements View.OnClickListener {
    public final boolean flag;
    public final String tag;
    public final int mode;
    public final WallpaperPanel owner;
    
    public ParamClickListener(WallpaperPanel owner, boolean flag, String key, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.flag = flag;
        this.tag = key;
    }

    public final void onClick(View view) {
        switch (mode) {
            case 0:
                owner.setWallpaper(tag, flag);
                return;
            default:
                owner.setWallpaper(tag, flag);
                return;
        }
    }
}
