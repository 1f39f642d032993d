package app.action;

import app.voice.NameResolver;

/** Voice control's name for a navigation request's route target (preference bits, saved place, resolver). */
public class NavigateCallback extends RouteTarget {
    public NavigateCallback(int mode, boolean enabled, NameResolver target) {
        super(mode, enabled, target);
    }
}
