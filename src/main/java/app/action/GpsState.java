/*
 * Mutable snapshot of GNSS speed, satellite, heading and trip data. GnssHub and its callbacks
 * write it, and listeners read it. Negative values and NaN mean "unknown".
 */
package app.action;

import java.util.ArrayList;

/**
 * GPS状态数据类。
 * 保存GNSS相关的状态信息，包括：
 *   - 基本信息：hasPermission（定位权限）、speed（速度）、fixTime（定位时间）、valid
 *   - 卫星详情：satelliteCount、usedCount 以及各卫星系统的卫星数量（GPS/北斗/GLONASS/伽利略/其他）
 *   - 航迹统计：tripMeters（行驶里程）、maxKmh（最大时速）
 *   - 航向与信号：heading（航向角）、averageCn0（平均载噪比）
 *   - 其他：speedKmh（时速）、verticalAccuracy、hdop
 * sample()方法提供一组示例数据。
 */
public final class GpsState {
    public long fixTime;
    public int satelliteCount;
    public int usedCount;
    public int gpsCount;
    public int beidouCount;
    public int glonassCount;
    public int galileoCount;
    public int otherCount;
    public double tripMeters;
    public double maxKmh;
    public boolean valid;
    public boolean hasPermission;
    public float speed;
    public ArrayList satellites;
    public float heading;
    public float averageCn0;
    public double speedKmh;
    public double verticalAccuracy;
    public float hdop;
    /** 海拔（米），NaN = 不知道。 */
    public double accuracy = Double.NaN;
    /** 最近一次采用 GPS 航向的时间。 */
    public long startedAt;

    public GpsState() {
        // Permission is assumed granted until startGps checks it.
        this.hasPermission = true;
        this.speed = -1.0f;
        this.satellites = new ArrayList();
        this.heading = -1.0f;
        this.averageCn0 = -1.0f;
        this.speedKmh = -1.0d;
        this.verticalAccuracy = Double.NaN;
        this.hdop = -1.0f;
    }

    /**
     * Builds a fixed demo state. Each row is azimuth, elevation, C/N0, a used-in-fix flag and a
     * constellation code (1 GPS, 5 BeiDou, 3 GLONASS, 6 Galileo). The nine rows give
     * satelliteCount 9, usedCount 6, and gpsCount 3, beidouCount 4, glonassCount 1, galileoCount
     * 1, otherCount 0.
     */
    public static GpsState sample() {
        GpsState st = new GpsState();
        st.speed = 5.0f;
        // Stamped with the current time, so isFresh reports true for about 10 s after creation.
        st.fixTime = System.currentTimeMillis();
        st.speedKmh = 62.0d;
        st.tripMeters = 12400.0d;
        st.maxKmh = 88.0d;
        st.heading = 135.0f;
        st.verticalAccuracy = 36.0d;
        st.valid = true;
        st.hdop = 8.0f;
        st.averageCn0 = 34.0f;
        float[][] cc = {{40, 60, 38, 1, 1}, {120, 35, 33, 1, 1}, {210, 50, 36, 1, 5}, {300, 25, 29, 1, 5}, {80, 15, 22, 0, 1}, {170, 70, 40, 1, 5}, {250, 10, 18, 0, 3}, {330, 45, 31, 1, 6}, {15, 30, 26, 0, 5}};
        for (float[] c : cc) {
            st.satellites.add(new Candidate(c[0], c[1], c[2], c[3] > 0.0f));
            st.satelliteCount += 1;
            if (c[3] > 0.0f) st.usedCount += 1;
            int type = (int) c[4];
            if (type == 1) st.gpsCount += 1;
            else if (type == 5) st.beidouCount += 1;
            else if (type == 3) st.glonassCount += 1;
            else if (type == 6) st.galileoCount += 1;
            else st.otherCount += 1;
        }
        return st;
    }


    public final boolean isFresh() {
        // Fresh means a known speed and a fixTime less than 10000 ms before now on the wall clock.
        // For example, a fix stamped 9.5 s ago is fresh and one stamped 12 s ago is not. A
        // wall-clock jump changes the answer.
        return this.speed >= 0.0f && System.currentTimeMillis() - this.fixTime < 10000;
    }
}
