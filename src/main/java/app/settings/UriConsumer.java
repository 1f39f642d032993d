/*
 * Forwards a picked Uri and the stored flag to the wallpaper panel's processPicked. Because this
 * raw Consumer casts its argument, a non-Uri argument throws ClassCastException.
 */
package app.settings;

import android.net.Uri;

import java.util.function.Consumer;

public final class UriConsumer implements Consumer {
    public final WallpaperPanel owner;
    public final boolean flag;

    public UriConsumer(WallpaperPanel owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override public final void accept(Object obj) {
        owner.processPicked((Uri) obj, flag);
    }
}
