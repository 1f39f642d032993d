/*
 * Takes the altitude from NMEA GGA sentences and stores it on GnssHub with an elapsed-realtime
 * timestamp; the location callback prefers it while it is under 3 s old.
 */
package app.action;

import android.location.OnNmeaMessageListener;
import android.os.SystemClock;

/** 读 NMEA 的 GGA 句，取第 10 个域的高度，交给 {@link GnssHub}。 */
public final class NmeaGgaListener implements OnNmeaMessageListener {

    public final GnssHub hub;

    public NmeaGgaListener(GnssHub hub) {
        this.hub = hub;
    }

    @Override
    public void onNmeaMessage(String message, long timestamp) {
        if (message == null || !message.contains("GGA,")) return;
        int star = message.indexOf('*');
        // The checksum after '*' is cut off, and limit -1 keeps empty fields so indices stay
        // aligned.
        String[] f = (star >= 0 ? message.substring(0, star) : message).trim().split(",", -1);
        double alt = Double.NaN;
        // Field 6 is fix quality, field 9 altitude and field 10 its unit: a fix (quality not empty
        // or 0) and meters or no unit are required.
        if (f.length >= 11 && f[0].startsWith("$") && f[0].endsWith("GGA")
                && !f[6].isEmpty() && !"0".equals(f[6])
                && !f[9].isEmpty() && (f[10].isEmpty() || "M".equals(f[10]))) {
            try {
                double v = Double.parseDouble(f[9]);
                if (!Double.isInfinite(v)) alt = v;
            } catch (NumberFormatException ignored) {
            }
        }
        // Unparseable or infinite values leave the previous altitude and timestamp unchanged.
        if (!Double.isNaN(alt)) {
            hub.lastAltitude = alt;
            hub.lastNmeaMs = SystemClock.elapsedRealtime();
        }
    }
}
