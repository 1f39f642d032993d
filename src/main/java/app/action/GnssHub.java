/*
 * Owns the GPS speed pipeline and shares one GpsState with every registered SpeedListener. Adding
 * the first listener starts location updates, the satellite-status callback and the NMEA listener.
 * Listeners that want GPS also start the rotation sensor, which supplies a fallback heading.
 * Removing the last GPS listener stops the sensor, and removing the last listener stops
 * everything. Stopping resets the live fields to sentinels and saves trip distance and top speed
 * to the "speed" preferences. On construction the saved values are restored only if the device has
 * not rebooted since they were written.
 */
package app.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import app.launcher.ScheduledTask;
import app.launcher.SystemServiceHelper;
import app.pet.SpeedListener;
import launcher.ui.HandlerExecutor;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 车速数据管线的编排器。
 * 管理GPS位置更新、GNSS卫星状态、NMEA语句和方向传感器的注册与注销，
 * 按监听器列表决定启停，并把行驶里程与最大时速保存到SharedPreferences。
 */
public final class GnssHub {
    /**
     * There is one process-wide instance, created lazily by getInstance.
     */
    public static GnssHub instance;
    /**
     * This handler is shared by all NMEA callbacks. Its thread is created once and never stopped
     * here.
     */
    public static Handler nmeaHandler;
    public boolean gnssRunning;
    public boolean sensorRunning;
    public boolean usingLastKnown;
    public long lastNotifyMs;
    /**
     * Marked volatile because it can be touched from the NMEA handler thread as well as the main
     * thread.
     */
    public volatile long lastNmeaMs;
    public long lastUpdateMs;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public final CopyOnWriteArrayList gpsListeners = new CopyOnWriteArrayList();
    public final GpsState state = new GpsState();
    /**
     * Negative means unknown. The bearing is kept apart from sensorHeading so that updateHeading
     * can choose between the two.
     */
    public float gpsBearing = -1.0f;
    public float sensorHeading = -1.0f;
    public final LocationUpdateListener locationListener = new LocationUpdateListener(this, 0);
    public volatile double lastAltitude = Double.NaN;
    public final NmeaGgaListener nmeaListener = new NmeaGgaListener(this);
    public final SatelliteStatusCallback gnssCallback = new SatelliteStatusCallback(this);
    public final OrientationListener sensorListener = new OrientationListener(this);
    /**
     * Posted 2000 ms after GPS starts and removed in stopGps.
     */
    public final ScheduledTask timeoutTask = new ScheduledTask(this, 9);
    /**
     * Holds trip distance and maximum speed, which persist across stop/start. The constructor uses
     * -1 as the "none yet" value for the last speed, accuracy and shown speed.
     */
    public final GeoFix tripState;
    public final Context context;
    public final LocationManager locationManager;
    public final SensorManager sensorManager;


    public static synchronized GnssHub getInstance(Context context) {
        if (instance == null) {
            // Stores the application context, not the caller's context, so the singleton is not
            // tied to an activity's lifetime.
            instance = new GnssHub(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized Handler getNmeaHandler() {
        if (nmeaHandler == null) {
            // Uses a background-priority looper so that NMEA parsing never runs on the UI thread.
            HandlerThread t = new HandlerThread("acme-nmea", android.os.Process.THREAD_PRIORITY_BACKGROUND);
            t.start();
            nmeaHandler = new Handler(t.getLooper());
        }
        return nmeaHandler;
    }

    public GnssHub(Context context) {
        GeoFix trip = new GeoFix();
        trip.lastSpeedMps = -1.0d;
        trip.lastAccuracy = -1.0f;
        trip.shownKmh = -1.0d;
        this.tripState = trip;
        this.context = context;
        this.locationManager = context.getSystemService(LocationManager.class);
        this.sensorManager = context.getSystemService(SensorManager.class);
        SharedPreferences prefs = context.getSharedPreferences("speed", 0);
        int bootCount = -1;
        try {
            // If the setting is missing or the read throws, bootCount stays at -1, which means
            // saved values are always restored.
            bootCount = Settings.Global.getInt(context.getContentResolver(), "boot_count", -1);
        } catch (Throwable th) {
        }
        // 重启后清零里程与最大时速，否则恢复上次保存的值
        if (bootCount < 0 || prefs.getInt("boot", -2) == bootCount) {
            // The prefs default of -2 can never equal a real boot count (0 or more), so the first
            // run falls into the reset branch. For example, stored boot 5 with current boot 5
            // restores; current boot 6 resets to zero and records 6. Negative stored values are
            // clamped to 0.
            double tripMeters = prefs.getFloat("tripM", 0.0f);
            double maxKmh = prefs.getFloat("maxKmh", 0.0f);
            trip.tripMeters = Math.max(0.0d, tripMeters);
            trip.maxKmh = Math.max(0.0d, maxKmh);
        } else {
            prefs.edit().putInt("boot", bootCount).putFloat("tripM", 0.0f).putFloat("maxKmh", 0.0f).apply();
        }
        // state starts with the same distance and top speed, so listeners see the totals before
        // the first fix arrives.
        this.state.tripMeters = trip.tripMeters;
        this.state.maxKmh = trip.maxKmh;
    }

    public final void addListener(SpeedListener listener, boolean wantsGps) {
        // addIfAbsent makes re-adding a listener harmless. It will not be notified twice.
        this.listeners.addIfAbsent(listener);
        if (wantsGps) {
            this.gpsListeners.addIfAbsent(listener);
        }
        if (!this.gnssRunning) {
            startGps();
        }
        // The sensor is started only if GPS really started. Without location permission
        // gnssRunning stays false and no sensor is registered.
        if (wantsGps && this.gnssRunning && !this.sensorRunning) {
            startSensor();
        }
        // The new listener gets the current state right away instead of waiting for the next
        // update.
        listener.onStateChanged(this.state);
    }

    public final void notifyListeners() {
        for (Object listener : this.listeners) {
            ((SpeedListener) listener).onStateChanged(this.state);
        }
    }

    /**
     * A listener that wants GPS is in both lists, so it is removed from both. stopGps also stops
     * the sensor, so the order of the two checks does not matter.
     */
    public final void removeListener(SpeedListener listener) {
        this.listeners.remove(listener);
        this.gpsListeners.remove(listener);
        if (this.gpsListeners.isEmpty()) {
            stopSensor();
        }
        if (this.listeners.isEmpty()) {
            stopGps();
        }
    }

    /**
     * Normally the sensor heading wins and the GPS bearing is only a fallback. The exception is
     * while usingLastKnown is set and a bearing exists: then the bearing is used. With neither
     * value known, heading becomes -1.
     */
    public final void updateHeading() {
        if (this.usingLastKnown && this.gpsBearing >= 0.0f) {
            this.state.heading = this.gpsBearing;
        } else if (this.sensorHeading >= 0.0f) {
            this.state.heading = this.sensorHeading;
        } else if (this.gpsBearing >= 0.0f) {
            this.state.heading = this.gpsBearing;
        } else {
            this.state.heading = -1.0f;
        }
    }

    public final void saveTrip() {
        // Records the save time with uptimeMillis, which does not advance during deep sleep.
        this.lastUpdateMs = SystemClock.uptimeMillis();
        SharedPreferences.Editor edit = this.context.getSharedPreferences("speed", 0).edit();
        double tripMeters = this.tripState.tripMeters;
        double maxKmh = this.tripState.maxKmh;
        // Stored as floats, so very long trip distances lose some fine precision.
        edit.putFloat("tripM", (float) tripMeters).putFloat("maxKmh", (float) maxKmh).apply();
    }

    public final void startGps() {
        // The permission result is written to the shared state on every start, so listeners can
        // show a permission prompt after the notify below.
        this.state.hasPermission = this.context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        if (this.state.hasPermission && this.locationManager != null) {
            try {
                // Asks for GPS fixes every 1000 ms with no minimum distance, delivered on the main
                // looper.
                this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.0f, this.locationListener, Looper.getMainLooper());
                Handler handler = this.mainHandler;
                Handler handler2 = this.mainHandler;
                SatelliteStatusCallback callback = this.gnssCallback;
                if (Build.VERSION.SDK_INT >= 30) {
                    SystemServiceHelper.registerGnssCallback(this.locationManager, new HandlerExecutor(handler2), callback);
                } else {
                    this.locationManager.registerGnssStatusCallback(callback, handler2);
                }
                // gnssRunning becomes true only after both registrations succeed. If either one
                // throws, the hub stays stopped and the timeout is never posted.
                this.gnssRunning = true;
                handler.postDelayed(this.timeoutTask, 2000);
            } catch (Throwable th) {
            }
            if (this.gnssRunning) {
                try {
                    // NMEA is optional. A failure here is ignored and GPS keeps running without
                    // it.
                    Handler handler3 = getNmeaHandler();
                    LocationManager locationManager = this.locationManager;
                    NmeaGgaListener listener = this.nmeaListener;
                    if (Build.VERSION.SDK_INT >= 30) {
                        SystemServiceHelper.addNmeaListenerCompat(locationManager, new HandlerExecutor(handler3), listener);
                    } else {
                        locationManager.addNmeaListener(listener, handler3);
                    }
                } catch (Throwable th) {
                }
            }
            notifyListeners();
            return;
        }
        notifyListeners();
    }

    public final void startSensor() {
        if (!this.sensorRunning && this.sensorManager != null) {
            // Type 11 is the rotation-vector sensor. Devices without it simply get no sensor
            // heading.
            Sensor sensor = this.sensorManager.getDefaultSensor(11);
            if (sensor == null) {
                return;
            }
            try {
                // sensorRunning takes the result of registerListener, so a refused registration
                // leaves it false and a later call can retry.
                this.sensorRunning = this.sensorManager.registerListener(this.sensorListener, sensor, SensorManager.SENSOR_DELAY_UI, this.mainHandler);
            } catch (Throwable th) {
            }
        }
    }

    public final void stopGps() {
        stopSensor();
        if (this.gnssRunning) {
            this.gnssRunning = false;
            // Cancels the pending timeout so it cannot fire after the stop.
            this.mainHandler.removeCallbacks(this.timeoutTask);
            try {
                this.locationManager.removeUpdates(this.locationListener);
                this.locationManager.unregisterGnssStatusCallback(this.gnssCallback);
                this.locationManager.removeNmeaListener(this.nmeaListener);
            } catch (Throwable ex) {
                RateLimitedLog.logError("GnssHub#1", ex);
            }
            // Live readings go back to the same sentinels the GpsState constructor uses, so a
            // stopped hub looks like one that never had a fix.
            this.state.speed = -1.0f;
            this.state.verticalAccuracy = Double.NaN;
            this.lastAltitude = Double.NaN;
            this.state.usedCount = 0;
            this.state.satelliteCount = 0;
            this.state.satellites = new ArrayList();
            this.state.averageCn0 = -1.0f;
            this.usingLastKnown = false;
            updateHeading();
            // Saves before the trip fields are reset below. That is safe because the reset leaves
            // tripMeters and maxKmh alone.
            saveTrip();
            GeoFix trip = this.tripState;
            trip.hasFix = false;
            trip.lastSpeedMps = -1.0d;
            trip.lastAccuracy = -1.0f;
            trip.moving = false;
            trip.shownKmh = -1.0d;
            this.state.speedKmh = -1.0d;
        }
    }

    public final void stopSensor() {
        if (this.sensorRunning) {
            this.sensorRunning = false;
            try {
                this.sensorManager.unregisterListener(this.sensorListener);
            } catch (Throwable ex) {
                RateLimitedLog.logError("GnssHub#2", ex);
            }
            // After clearing the sensor heading, updateHeading falls back to the GPS bearing if
            // one exists.
            this.sensorHeading = -1.0f;
            updateHeading();
        }
    }
}
