/*
 * IntConsumer receiving a chosen index, read three ways depending on variant. Variant 0 looks the
 * index up in an array of scale-mode strings, and variant 1 treats it as a zoom percentage. Both
 * save through WallpaperPanel.saveCrop and keep the item's other settings. Any other variant picks
 * a GeoPoint from a candidate list, logs the choice and passes the point to a PoiCallback.
 */
package app.settings;

import java.util.ArrayList;
import java.util.function.IntConsumer;

import app.action.GeoPoint;
import app.action.NavLog;
import app.action.PoiCallback;
import app.ui.MediaItem;

public final class IndexSelectListener implements IntConsumer {
    public final int variant;
    public final Object target;
    public final Object item;
    public final Object values;

    public IndexSelectListener(Object target, Object item, Object values, int variant) {
        this.variant = variant;
        this.target = target;
        this.item = item;
        this.values = values;
    }

    @Override
    public final void accept(int index) {
        switch (this.variant) {
            case 0: {
                WallpaperPanel this$0 = (WallpaperPanel) this.target;
                String mode = ((String[]) this.values)[index];
                MediaItem mediaItem = (MediaItem) this.item;
                this$0.saveCrop(mediaItem, mode, mediaItem.focusX, mediaItem.focusY, mediaItem.zoom, true);
                return;
            }
            case 1: {
                WallpaperPanel this$0 = (WallpaperPanel) this.target;
                MediaItem mediaItem = (MediaItem) this.item;
                String mode = mediaItem.scaleMode;
                float[] pos = (float[]) this.values;
                // The index is a percentage, so 150 becomes zoom 1.5; focus comes from the shared
                // position array, not from the item's stored focus.
                this$0.saveCrop(mediaItem, mode, pos[0], pos[1], index / 100.0F, true);
                return;
            }
            default:
                // Negative or too-large indexes are ignored silently, with nothing logged or
                // passed on.
                if (index >= 0) {
                    ArrayList candidates = (ArrayList) this.target;
                    if (index < candidates.size()) {
                        // The log counts from 1, so index 0 is reported as choice 1.
                        NavLog.append("  车主挑了第 " + (index + 1) + " 个，直接开导" + (String) this.item);
                        GeoPoint point = (GeoPoint) candidates.get(index);
                        ((PoiCallback) this.values).onPoi(point);
                    }
                }
                return;
        }
    }
}
