/*
 * Deferred action on a WeatherRepo: mode 0 refreshes weather for the repo's pending location, and
 * any other mode stops location updates.
 */
package app.action;

import app.desktop.LayoutConfig;

/**
 * mode 0 用待处理的位置刷新天气，其余 mode 停止定位更新。
 */
public final class DelayedTask implements Runnable {
    public final WeatherRepo owner;
    public final int mode;

    public DelayedTask(WeatherRepo owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // pendingLocation is read at run time, so a null value turns this into a no-op.
                LayoutConfig l = owner.pendingLocation;
                if (l != null) owner.refresh(l, true, true);
                break;
            }
            default: owner.stopLocationUpdates();
        }
    }
}
