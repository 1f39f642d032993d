package app.action;

public final class GeoPoint {
    public final String name;
    public final String address;
    public final double lat;
    public final double lng, lon;
    public final int radius;

    public GeoPoint(String name, String address, double lat, double lng, int radius) {
        this.name = name != null ? name.trim() : "";
        this.address = address != null ? address.trim() : "";
        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
        this.lon = lng;
    }

    /** Whether the point has a name and lies within the rough latitude and longitude bounds of China. */
    public final boolean isInChina() {
        // Bounds are exclusive and form a rough rectangle; a point without a name is always
        // rejected.
        return !name.isEmpty()
                && lat > 3.0 && lat < 54.0
                && lng > 73.0 && lng < 136.0;
    }

    @Override
    public final String toString() {
        return name + "@" + lat + "," + lng + (radius >= 0 ? " " + radius + "m" : "");
    }
}
