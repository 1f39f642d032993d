/*
 * Location callback shared by two consumers, chosen by kind. For kind 0 it turns each fix into
 * displayed speed, trip distance, maximum speed, altitude and heading on the GnssHub state.
 * tripState carries the previous fix and speed sample between calls, and the hub's listeners are
 * notified at the end. For other kinds it hands the fix to WeatherRepo, stops updates and starts
 * or defers a refresh. When the provider is disabled, kind 0 resets the speed tracking so the next
 * fix starts fresh.
 */
package app.action;

import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * 定位回调：kind 0 给 {@link GnssHub} 算速度、里程和高度，其他的把位置交给 {@link WeatherRepo}。
 */
public final class LocationUpdateListener implements LocationListener {

    /**
     * A GnssHub when kind is 0 and a WeatherRepo otherwise; the callbacks cast by kind, so a
     * mismatched pair throws ClassCastException.
     */
    public final Object target;
    public final int kind;

    public LocationUpdateListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onLocationChanged(Location location) {
        switch (kind) {
            case 0 -> {
                var hub = (GnssHub) target;
                hub.state.speed = location.hasAccuracy() ? location.getAccuracy() : -1f;
                hub.state.fixTime = System.currentTimeMillis();
                float speed = location.hasSpeed() ? location.getSpeed() : -1f;
                final var trip = hub.tripState;
                // Uses the fix's elapsed-realtime clock, so gaps don't depend on the wall clock.
                final long elapsedMs = location.getElapsedRealtimeNanos() / 1_000_000L;
                final double latitude = location.getLatitude();
                final double longitude = location.getLongitude();
                final float horizontalAccuracy = location.hasAccuracy() ? location.getAccuracy() : -1f;
                double measured;
                // A speed reported by the fix wins; otherwise speed is derived from the previous
                // fix only when both have acceptable accuracy and are at most 3 s apart, e.g. 20 m
                // over 2000 ms gives 10 m/s.
                if (speed >= 0f) measured = speed;
                else if (trip.hasFix
                        && GeoFix.isAccuracyAcceptable(horizontalAccuracy)
                        && GeoFix.isAccuracyAcceptable(trip.accuracy)) {
                    // 定位没带速度：拿上一个点算
                    long elapsedSinceFixMs = elapsedMs - trip.timestampMillis;
                    if (elapsedSinceFixMs > 0L && elapsedSinceFixMs <= 3_000L)
                        measured = GeoFix.haversineMeters(
                                trip.latitude, trip.longitude, latitude, longitude) / (elapsedSinceFixMs / 1000.0);
                    else measured = -1.0;
                } else measured = -1.0;
                // The previous-fix fields update even when no speed could be derived, so the next
                // fix is compared with this one.
                trip.hasFix = true;
                trip.timestampMillis = elapsedMs;
                trip.latitude = latitude;
                trip.longitude = longitude;
                trip.accuracy = horizontalAccuracy;
                double kmh;
                check:
                {
                    if (measured < 0.0) {
                        kmh = trip.shownKmh; // 算不出速度就沿用上次
                        break check;
                    }
                    // A negative lastSpeedMps (set on provider loss) skips the jump check and adds
                    // no distance for this sample.
                    if (trip.lastSpeedMps >= 0.0) {
                        final double dtSec = (elapsedMs - trip.lastSpeedAtMs) / 1000.0;
                        // 速度变化超过 7.848 m/s² 当跳点，沿用上次
                        if (dtSec <= 0.0 || Math.abs(measured - trip.lastSpeedMps) / dtSec > 7.848000000000001) {
                            kmh = trip.shownKmh;
                            break check;
                        }
                        long dtMs = elapsedMs - trip.lastSpeedAtMs;
                        // Distance grows only while moving: gaps up to 3 s use the trapezoid, e.g.
                        // 10 and 12 m/s over 2000 ms add 22 m; gaps up to 10 minutes use
                        // great-circle distance when both accuracies are acceptable; longer gaps
                        // add nothing.
                        if (trip.moving) {
                            if (dtMs <= 3000L) {
                                trip.tripMeters += (trip.lastSpeedMps + measured) / 2.0 * dtMs / 1000.0;
                            } else if (dtMs <= 600_000L
                                    && GeoFix.isAccuracyAcceptable(horizontalAccuracy)
                                    && GeoFix.isAccuracyAcceptable(trip.lastAccuracy))
                                trip.tripMeters += GeoFix.haversineMeters(
                                        trip.lastLatitude, trip.lastLongitude, latitude, longitude);
                        }
                    }
                    trip.lastSpeedMps = measured;
                    trip.lastSpeedAtMs = elapsedMs;
                    trip.lastLatitude = latitude;
                    trip.lastLongitude = longitude;
                    trip.lastAccuracy = horizontalAccuracy;
                    kmh = measured * 3.6;
                    // Hysteresis: moving starts at 5 km/h and stops below 3 km/h, so readings
                    // between them keep the previous state, and while stopped the shown speed is
                    // 0.
                    if (trip.moving) {
                        if (kmh < 3.0) trip.moving = false;
                    } else if (kmh >= 5.0) trip.moving = true;
                    kmh = trip.moving ? kmh : 0.0;
                    trip.shownKmh = kmh;
                    if (trip.moving && kmh > trip.maxKmh) trip.maxKmh = kmh;
                }
                hub.state.speedKmh = kmh;
                hub.state.tripMeters = trip.tripMeters;
                hub.state.maxKmh = trip.maxKmh;
                // The trip is saved at most once per 15 s of uptime since hub.lastUpdateMs.
                if (SystemClock.uptimeMillis() - hub.lastUpdateMs >= 15_000L) hub.saveTrip();
                var ggaHub = (GnssHub) target;
                // Altitude is stored in state.accuracy: first a GGA altitude under 3 s old, then
                // mean-sea-level altitude on API 34+ (both valid), then raw altitude with valid
                // false, else NaN with valid left as it was.
                if (!Double.isNaN(ggaHub.lastAltitude) && SystemClock.elapsedRealtime() - ggaHub.lastNmeaMs < 3_000L) {
                    ggaHub.state.accuracy = ggaHub.lastAltitude;
                    ggaHub.state.valid = true;
                } else if (Build.VERSION.SDK_INT >= 34 && location.hasMslAltitude()) {
                    ggaHub.state.accuracy = location.getMslAltitudeMeters();
                    ggaHub.state.valid = true;
                } else if (location.hasAltitude()) {
                    ggaHub.state.accuracy = location.getAltitude();
                    ggaHub.state.valid = false;
                } else ggaHub.state.accuracy = Double.NaN;
                ggaHub.state.hdop = location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : -1f;
                float brAcc = location.hasBearingAccuracy() ? location.getBearingAccuracyDegrees() : -1f;
                // 1.388889 m/s is 5 km/h; the GPS bearing is taken only above that with bearing
                // accuracy unknown or under 45°, e.g. 10 m/s at 30° qualifies.
                hub.usingLastKnown = location.hasBearing() && speed >= 1.388_889f && (brAcc < 0 || brAcc < 45f);
                if (hub.usingLastKnown) {
                    hub.gpsBearing = MapLaunchHelper.normalizeAngle(location.getBearing());
                    hub.state.startedAt = System.currentTimeMillis();
                }
                // updateHeading runs on every fix, even when the GPS bearing was not accepted.
                hub.updateHeading();
                hub.notifyListeners();
            }
            default -> {
                location.getProvider();
                var repo = (WeatherRepo) target;
                repo.lastLocation = location;
                // Updates stop after the first fix, so this listener works as a one-shot request.
                repo.stopLocationUpdates();
                var pending = repo.pendingLocation;
                if (pending != null) {
                    // While a fetch is running only forceRefresh is set, so no second refresh
                    // starts.
                    if (repo.fetching) repo.forceRefresh = true;
                    else repo.refresh(pending, true, true);
                }
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        switch (kind) {
            case 0 -> {
            }
            default -> {
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        switch (kind) {
            case 0 -> {
                var hub = (GnssHub) target;
                // Marks speed and altitude unknown and clears the moving state; tripMeters and
                // maxKmh are kept, so the trip totals survive a provider outage.
                hub.state.speed = -1.0f;
                hub.state.accuracy = Double.NaN;
                final var trip = hub.tripState;
                trip.hasFix = false;
                trip.lastSpeedMps = -1.0;
                trip.lastAccuracy = -1f;
                trip.moving = false;
                trip.shownKmh = -1.0;
                hub.state.speedKmh = -1.0;
                hub.usingLastKnown = false;
                hub.updateHeading();
                hub.notifyListeners();
            }
            default -> {
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        switch (kind) {
            case 0 -> {
            }
            default -> {
            }
        }
    }

    private void onStatusUpdate(String provider, int status, Bundle extras) {
    }

    private void onStatusUpdateLegacy(String provider, int status, Bundle extras) {
    }

    private void onProviderChanged(String provider) {
    }

    private void onProviderStarted(String provider) {
    }

    private void onProviderStopped(String provider) {
    }
}
