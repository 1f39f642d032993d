/*
 * Immutable snapshot of one navigation bundle. Each numeric key goes through NaviCache.toInt, so a
 * missing or unparseable entry becomes -1, and the next road name is trimmed.
 */
package app.action;

import android.os.Bundle;

public final class NaviInfo {
    public final int icon;
    public final int segRemainDis;
    public final int routeRemainDis;
    public final int routeRemainTime;
    public final int limitedSpeed;
    public final int cameraSpeed;
    public final int cameraDistance;
    public final String nextRoadName;
    public final long timestamp;

    public NaviInfo(Bundle bundle, long timestamp) {
        icon = NaviCache.toInt(bundle.get("ICON"));
        segRemainDis = NaviCache.toInt(bundle.get("SEG_REMAIN_DIS"));
        routeRemainDis = NaviCache.toInt(bundle.get("ROUTE_REMAIN_DIS"));
        routeRemainTime = NaviCache.toInt(bundle.get("ROUTE_REMAIN_TIME"));
        limitedSpeed = NaviCache.toInt(bundle.get("LIMITED_SPEED"));
        cameraSpeed = NaviCache.toInt(bundle.get("CAMERA_SPEED"));
        cameraDistance = NaviCache.toInt(bundle.get("CAMERA_DIST"));
        Object road = bundle.get("NEXT_ROAD_NAME");
        // A missing road name becomes an empty string rather than the text "null".
        nextRoadName = road == null ? "" : String.valueOf(road).trim();
        Object current = bundle.get("CUR_ROAD_NAME");
        String.valueOf(current);
        // The caller supplies the timestamp, and NaviCache.getCurrent compares it to the wall
        // clock, so it must be in System.currentTimeMillis units.
        this.timestamp = timestamp;
    }
}
