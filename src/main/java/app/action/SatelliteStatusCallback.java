/*
 * Turns each satellite-status update into per-constellation counts, a satellite list and an
 * average signal strength in the hub's shared state, then notifies listeners. onStopped clears the
 * satellite figures.
 */
package app.action;

import android.location.GnssStatus;

import java.util.ArrayList;

/**
 * GNSS卫星状态回调类，继承自GnssStatus.Callback。
 * 当卫星状态发生变化（卫星被发现、丢失、信号强度变化等）时被调用。
 * 解析卫星信息，统计各卫星系统的卫星数量，计算平均载噪比，
 * 并将数据更新到GnssHub.state中，通知监听器刷新显示。
 */
public final class SatelliteStatusCallback extends GnssStatus.Callback {

    public final GnssHub hub;

    public SatelliteStatusCallback(GnssHub gnssHub) {
        this.hub = gnssHub;
    }

    @Override
    public final void onSatelliteStatusChanged(GnssStatus gnssStatus) {
        int satelliteCount = gnssStatus.getSatelliteCount();
        // A new list is built and assigned, not an edit of the old one, so a listener still
        // holding the previous list never sees it change mid-update.
        ArrayList arrayList = new ArrayList(satelliteCount);
        int gpsCount = 0, usedCount = 0, glonassCount = 0, beidouCount = 0, galileoCount = 0, otherCount = 0;
        for (int index = 0; index < satelliteCount; index++) {
            if (gnssStatus.usedInFix(index)) {
                usedCount = usedCount + 1;
            }
            arrayList.add(new Candidate(gnssStatus.getAzimuthDegrees(index), gnssStatus.getElevationDegrees(index), gnssStatus.getCn0DbHz(index), gnssStatus.usedInFix(index)));
            // The codes are the GnssStatus constellation constants: 1 GPS, 3 GLONASS, 5 BeiDou, 6
            // Galileo. Anything else, including SBAS and QZSS, counts as other.
            switch (gnssStatus.getConstellationType(index)) {
                case 1:
                    gpsCount = gpsCount + 1;
                    continue;
                case 3:
                    glonassCount = glonassCount + 1;
                    continue;
                case 5:
                    beidouCount = beidouCount + 1;
                    continue;
                case 6:
                    galileoCount = galileoCount + 1;
                    continue;
                default:
                    otherCount = otherCount + 1;
                    continue;
            }
        }
        this.hub.state.satelliteCount = satelliteCount;
        this.hub.state.usedCount = usedCount;
        this.hub.state.gpsCount = gpsCount;
        this.hub.state.beidouCount = beidouCount;
        this.hub.state.glonassCount = glonassCount;
        this.hub.state.galileoCount = galileoCount;
        this.hub.state.otherCount = otherCount;
        this.hub.state.satellites = arrayList;
        // 平均载噪比：优先统计参与定位的卫星，没有则统计全部卫星
        float averageCn0 = -1.0f;
        // Readings of 0 or below are ignored. For example, used satellites at 34 and 40 dB-Hz give
        // 37. If no used satellite has a positive reading, all satellites are averaged. If none
        // are positive, the average stays -1.
        if (!arrayList.isEmpty()) {
            float sum = 0.0f;
            int counted = 0;
            for (Object item : arrayList) {
                Candidate candidate = (Candidate) item;
                if (candidate.usedInFix && candidate.cn0 > 0.0f) {
                    sum += candidate.cn0;
                    counted++;
                }
            }
            if (counted == 0) {
                for (Object item : arrayList) {
                    Candidate candidate = (Candidate) item;
                    if (candidate.cn0 > 0.0f) {
                        sum += candidate.cn0;
                        counted++;
                    }
                }
            }
            if (counted != 0) {
                averageCn0 = sum / counted;
            }
        }
        this.hub.state.averageCn0 = averageCn0;
        this.hub.notifyListeners();
    }

    @Override
    public final void onStopped() {
        // Only the totals, the list and the average are reset here. The per-constellation counts
        // keep their last values.
        this.hub.state.usedCount = 0;
        this.hub.state.satelliteCount = 0;
        this.hub.state.satellites = new ArrayList();
        this.hub.state.averageCn0 = -1.0f;
        this.hub.notifyListeners();
    }
}
