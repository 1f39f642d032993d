/*
 * Represents a floating-map slot as a Card with no window or snapshot of its own. Its view is a
 * FloatMapCardView, and its lifecycle calls go to the shared FloatMapManager singleton. start
 * marks state 2 and records the package. It wakes the map unless the map was already launched this
 * boot, or queues the package as pending while the manager is closing.
 */
package app.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import app.action.AppRepository;

public final class FloatMapItem implements Card {
    public final String mapKey;
    public final FloatMapManager mapController;
    public final AppRepository tileData;
    public int loadState = 0;

    public FloatMapItem(Context context, AppRepository tileData, String packageName) {
        this.mapController = FloatMapManager.getInstance(context);
        this.tileData = tileData;
        this.mapKey = packageName;
    }

    @Override
    public final String getTitle() {
        return mapKey;
    }

    /**
     * Reports no package name and display id -1.
     */
    @Override
    public final String getPackageName() {
        return null;
    }

    @Override
    public final int getDisplayId() {
        return -1;
    }

    @Override
    public final void start() {
        loadState = 2;
        mapController.setCurrentPackage(mapKey);
        if (!mapController.launchedThisBoot) {
            if (mapController.closing) {
                mapController.pendingPackage = mapKey;
            } else {
                mapController.wakeUpMap(mapKey);
            }
        }
    }

    @Override
    public final void detach() {
        // Hides the map, then kills the package named by mapKey.
        mapController.hideMap();
        mapController.killPackage(mapKey);
    }

    @Override
    public final void prepare() {}

    @Override
    public final View createView(Context context) {
        return new FloatMapCardView(this, context);
    }

    @Override
    public final void requestSnapshot(SnapshotCallback callback) {
        // Answers right away with a null bitmap, since the card keeps no snapshot.
        callback.onBitmap(null);
    }

    @Override
    public final void setSnapshot(Bitmap bitmap) {}

    @Override
    public final Bitmap getSnapshot() {
        return null;
    }

    @Override
    public final void setActive(boolean active) {}

    @Override
    public final void setPriority(int priority) {}

    @Override
    public final int getState() {
        return loadState;
    }

    @Override
    public final void setScale(float scale) {}

    @Override
    public final void release() {
       FloatMapManager mgr = mapController;
       String key = mapKey;
       if (key != null) {
            // Hides the map only when this item's package is the current one, so releasing one
            // item leaves another item's map in place.
            if (key.equals(mgr.currentPackage)) {
                mgr.hideMap();
            }
       }
       loadState = 0;
    }

    @Override
    public final void onEvent(TaskStackSnapshot eventType, long timestamp, boolean isLandscape) {}
}
