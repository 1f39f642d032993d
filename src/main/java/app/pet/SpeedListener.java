package app.pet;

import app.action.GpsState;
import app.widget.GpsStatusView;
import app.widget.TripDistanceView;
import launcher.ui.DashboardView;
import launcher.ui.StatusBarView;

/**
 * Hands each GNSS update to the view that registered it: 1 the dashboard speed, 2 the status bar
 * weather, 3 the satellite view, 4 the trip distance card.
 */
public final class SpeedListener {
    public final Object target;
    public final int kind;

    public SpeedListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    /**
     * The cast follows kind, so target must be the view type its kind names, or this throws
     * ClassCastException.
     */
    public void onStateChanged(GpsState state) {
        // The dashboard keeps the state before redrawing its speed.
        switch (kind) {
            case 1: {
                DashboardView dashboard = (DashboardView) target;
                dashboard.speedTracker = state;
                dashboard.updateSpeed();
                return;
            }
            // The status bar ignores the state and only refreshes its weather.
            case 2:
                ((StatusBarView) target).updateWeather();
                return;
            case 3:
                ((GpsStatusView) target).bindState(state);
                return;
            // Kind 4 and any unlisted kind land here as the trip distance card.
            default:
                ((TripDistanceView) target).updateLocation(state);
        }
    }
}
