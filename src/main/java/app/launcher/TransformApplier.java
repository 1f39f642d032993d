package app.launcher;

import java.util.HashMap;

import app.desktop.LayoutConfig;
import app.desktop.RecipeCallback;

// Applies an optional color map and the lyric area size to a layout.
public final class TransformApplier implements RecipeCallback {
    public final HomeActions host;
    public final HashMap map;
    public final float scaleX;
    public final float scaleY;

    public TransformApplier(HomeActions host, HashMap map, float scaleX, float scaleY) {
        this.host = host;
        this.map = map;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    @Override
    public final void deliver(LayoutConfig l) {
        // A null map skips the color step; the lyric size is still applied.
        if (map != null) {
            host.applyPlacements(l, map);
        }

        // Both sizes are clamped to [0, 1]; a zero in either clears all four values.
        float width = Math.max(0f, Math.min(1f, scaleX));
        // Example: scaleX 1.4 and scaleY 0.3 give width 1 and height 0.3; scaleX -0.2 gives width
        // 0, which clears both orientations.
        float height = Math.max(0f, Math.min(1f, scaleY));
        if (width == 0f || height == 0f) {
            l.lyricH = 0f;
            l.lyricW = 0f;
            l.lyricHPort = 0f;
            l.lyricWPort = 0f;
        } else if (host.activity.portrait) {
            l.lyricWPort = width;
            l.lyricHPort = height;
        } else {
            l.lyricW = width;
            l.lyricH = height;
        }
    }
}
