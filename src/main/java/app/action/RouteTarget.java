package app.action;

import app.voice.NameResolver;

/**
 * A target with its mode and an enabled flag; the shown code does not read the fields.
 */
public class RouteTarget {
    // mode carries the route preference bits (see RoadPreferenceText).
    public final int mode;
    public final boolean enabled;
    public final NameResolver target;
    public RouteTarget(int mode, boolean enabled, NameResolver target) {
        this.mode = mode; this.enabled = enabled; this.target = target;
    }
}
