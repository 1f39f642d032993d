/*
 * Turns rotation-vector readings into a compass heading that matches the current screen rotation
 * and stores it in the hub. Listeners are told only when the change is big enough and enough time
 * has passed.
 */
package app.action;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.SystemClock;
import android.view.Display;

/**
 * 方向传感器监听器。
 * 实现SensorEventListener接口，接收设备方向传感器（旋转矢量传感器）的数据变化，
 * 执行旋转矩阵计算、坐标映射和方位角计算。
 * 将计算出的方位角值发送到GnssHub的更新流程中。
 */
public final class OrientationListener implements SensorEventListener {
    public final GnssHub hub;
    public final float[] rotationMatrix = new float[9];
    public final float[] remappedMatrix = new float[9];
    public final float[] orientation = new float[3];

    public OrientationListener(GnssHub hub) {
        this.hub = hub;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent sensorEvent) {
        SensorManager.getRotationMatrixFromVector(this.rotationMatrix, sensorEvent.values);
        int rotation;
        try {
            DisplayManager displayManager = (DisplayManager) hub.context.getSystemService(DisplayManager.class);
            // Display 0 is the default display. If it or the manager is missing, the code assumes
            // no rotation.
            Display display = displayManager != null ? displayManager.getDisplay(0) : null;
            rotation = display != null ? display.getRotation() : 0;
        } catch (Throwable th) {
            rotation = 0;
        }

        // 按屏幕旋转方向重映射坐标轴（129 = -X，131 = -Z）
        int axisX = 1;
        int axisY = 3;
        // Rotation 0 keeps X as the first axis and Z as the second. Each other rotation swaps or
        // negates them so that azimuth stays relative to the screen.
        switch (rotation) {
            case 1:
                axisX = 3;
                axisY = 129;
                break;
            case 2:
                axisX = 129;
                break;
            case 3:
                axisX = 131;
                axisY = 1;
                break;
        }

        SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remappedMatrix);
        SensorManager.getOrientation(remappedMatrix, orientation);
        // The azimuth is changed from radians to degrees and normalized before comparison.
        float normalizedHeading = MapLaunchHelper.normalizeAngle((float) Math.toDegrees(orientation[0]));
        float previousHeading = hub.sensorHeading;
        boolean heading = previousHeading < 0.0f;
        hub.sensorHeading = normalizedHeading;
        long uptimeMillis = SystemClock.uptimeMillis();
        // While usingLastKnown is set, the reading is stored but nobody is notified, because
        // updateHeading prefers the GPS bearing then.
        if (hub.usingLastKnown) {
            return;
        }
        // The first reading always notifies. After that, a change needs to be at least 1 degree
        // and at least 250 ms after the last notify. For example, a move from 90 to 92 degrees 100
        // ms after the last notify is dropped, but the same move at 300 ms notifies. lastNotifyMs
        // is hub-wide.
        if (heading || Math.abs(MapLaunchHelper.angleDiff(previousHeading, normalizedHeading)) >= 1.0f) {
            if (heading || uptimeMillis - hub.lastNotifyMs >= 250) {
                hub.lastNotifyMs = uptimeMillis;
                hub.updateHeading();
                hub.notifyListeners();
            }
        }
    }
}
