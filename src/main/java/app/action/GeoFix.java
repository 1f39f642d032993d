/*
 * Mutable location snapshot: position, accuracy, speed and trip totals, plus helpers for distance
 * and accuracy checks.
 */
package app.action;

/**
 * 定位数据快照。
 */
public final class GeoFix {

    public boolean hasFix;
    public long timestampMillis;
    public double latitude;
    public double longitude;
    public float accuracy;
    public double lastSpeedMps;
    public long lastSpeedAtMs;
    public double shownKmh;
    public double tripMeters;
    public float lastAccuracy;
    public boolean moving;
    public double lastLatitude;
    public double lastLongitude;
    public double maxKmh;

    /**
     * 两点大圆距离（米）。Haversine 公式，忽略地球扁率。
     */
    public static double haversineMeters(
            double lat1, double lng1, double lat2, double lng2
    ) {
        // Mean Earth radius in metres, so the result is in metres.
        final double R = 6371008.8;
        double lat1Rad = Math.toRadians(lat1);
        double lat2Rad = Math.toRadians(lat2);
        double dLng = Math.toRadians(lng2 - lng1);
        double halfDLat = (lat2Rad - lat1Rad) / 2.0;
        double a = Math.sin(halfDLat) * Math.sin(halfDLat)
                + Math.sin(dLng / 2) * (Math.sin(dLng / 2) * (Math.cos(lat2Rad) * Math.cos(lat1Rad)));
        // atan2 of sqrt(a) and sqrt(1 - a) gives the central angle in radians.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    /**
     * 精度判断。
     */
    public static boolean isAccuracyAcceptable(float accuracy) {
        // Accepts accuracy from 0 to 20 metres inclusive: 20.0 passes, while 20.5 and any negative
        // value fail.
        return accuracy >= 0 && accuracy <= 20.0f;
    }
}
