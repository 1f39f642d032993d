/*
 * Shows the current GPS speed on a SpeedGauge, together with permission and no-fix states, a
 * warning limit, a road or camera limit and a trip summary. updateLocation derives every gauge
 * input from a GpsState and stores them in fields. It then shows the speed directly or tweens the
 * shown value with an 800 ms animator whose frames come back through showDistance. Speeds above
 * 110% of the warning limit also pulse the gauge's alpha, at most once per second. While attached,
 * the view registers speedListener with GnssHub and forwarder with the rule engine. refreshTheme
 * re-reads the gauge style and resets the shown value.
 */
package app.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import app.action.EventForwarder;
import app.action.GnssHub;
import app.action.GpsState;
import app.action.MapLaunchHelper;
import app.action.NaviCache;
import app.action.NaviInfo;
import app.launcher.AppUtils;
import app.pet.SpeedListener;
import app.ui.ScaledContext;
import app.ui.UiStyle;
import cn.elrerex.launcher.YecaiApp;
import launcher.ui.ActionClickListener4;
import layout.TransitionEndListener;

import java.util.Locale;

public final class TripDistanceView extends FrameLayout implements Refreshable {
    public final SpeedGauge barView;
    public ValueAnimator animator;
    public final boolean compact;
    public int cameraSpeed;
    /**
     * Holds the km/h value now on the gauge, while targetDistance holds the latest reading. -1 in
     * both means nothing is shown, so the next reading appears without a tween.
     */
    public float displayedDistance;
    /**
     * Receives updateLocation's stale result: true when the fix is usable but more than 3 s old.
     */
    public boolean fresh;
    public final EventForwarder forwarder;
    /**
     * Uptime of the last pulse start, used to space pulses at least 1000 ms apart.
     */
    public long lastPulseTime;
    public boolean overLimit;
    public float targetDistance;
    public final SpeedListener speedListener;
    public String summaryText;
    public String themeName;
    public int speedWarn;

    public TripDistanceView(ScaledContext context, boolean compact) {
        super(context);
        this.speedListener = new SpeedListener(this, 4);
        this.displayedDistance = -1.0f;
        this.targetDistance = -1.0f;
        this.summaryText = "";
        this.forwarder = new EventForwarder(this, 7);
        this.compact = compact;
        int padding = UiStyle.dpToPx(context, compact ? 10.0f : 16.0f);
        setPadding(padding, padding, padding, padding);
        this.themeName = YecaiApp.instance.ruleEngine.getRecipe().speedStyle;
        this.barView = new SpeedGauge(context);
        // The compact view always uses the bar style, and a null configured style also falls back
        // to bar.
        String style = compact ? "bar" : this.themeName;
        if (style == null) {
            style = "bar";
        }
        SpeedGauge speedGauge = this.barView;
        if (!style.equals(speedGauge.style)) {
            speedGauge.style = style;
            speedGauge.invalidate();
        }
        addView(this.barView, new FrameLayout.LayoutParams(-1, -1));
        // Draws an initial state from GnssHub's current state before any update arrives.
        updateLocation(GnssHub.getInstance(context).state);
    }

    public static String buildSummary(String distance, String maxSpeed) {
        StringBuilder sb = new StringBuilder();
        sb.append(MapLaunchHelper.isNotSystemUid() ? "本程（桌面在前台时）" : "本程 ");
        sb.append(distance).append(" · 最高 ");
        sb.append(maxSpeed);
        return sb.toString();
    }

    public final void refreshTheme() {
        String style = YecaiApp.instance.ruleEngine.getRecipe().speedStyle;
        // An unchanged style returns early, which makes the call on every attach cheap.
        if (style.equals(this.themeName)) {
            return;
        }
        this.themeName = style;
        if (this.compact) {
            style = "bar";
        }
        SpeedGauge speedGauge = this.barView;
        if (!style.equals(speedGauge.style)) {
            speedGauge.style = style;
            speedGauge.invalidate();
        }
        // After a style change, the values are cleared so the next reading appears at once instead
        // of tweening from the old value.
        this.targetDistance = -1.0f;
        this.displayedDistance = -1.0f;
        cancelAnimation();
        updateLocation(GnssHub.getInstance(getContext()).state);
    }

    public final void showDistance(float distanceKms) {
        // The label is the speed rounded to a whole number, for example 57.6 shows as "58". The
        // gauge still receives the exact float.
        String label = String.valueOf(Math.round(distanceKms));
        boolean fresh = this.fresh;
        boolean overLimit = this.overLimit;
        int speedWarn = this.speedWarn;
        int cameraSpeed = this.cameraSpeed;
        String summary = this.summaryText;
        this.barView.setData(distanceKms, label, true, fresh, overLimit, speedWarn, cameraSpeed, summary);
    }

    @Override // app.widget.Refreshable
    public final void refresh() {
        updateLocation(GpsState.sample());
    }

    public final void updateLocation(GpsState gpsState) {
        Context context = getContext();
        if (!gpsState.hasPermission) {
            cancelAnimation();
            this.targetDistance = -1.0f;
            this.displayedDistance = -1.0f;
            this.barView.setData(-1.0f, "没有定位权限", false, true, false, 0, 0, "点一下去授权");
            // Only the no-permission state makes the whole view clickable. Every other state
            // clears this listener just below.
            setOnClickListener(new ActionClickListener4(2, context));
            setClickable(true);
            return;
        }
        setOnClickListener(null);
        setClickable(false);
        int warnLimit = YecaiApp.instance.ruleEngine.getRecipe().speedWarn;
        // A missing fix time gives an age of Long.MAX_VALUE. stale requires a fresh fix older than
        // 3 s, and stale suppresses the over-limit state.
        long fixAge = gpsState.fixTime <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() - gpsState.fixTime;
        boolean isFresh = gpsState.isFresh();
        boolean stale = isFresh && fixAge > 3000;
        // Speed in km/h; a negative value means no usable speed.
        double speed = gpsState.speedKmh;
        double tripKm = gpsState.tripMeters / 1000.0d;
        // One decimal below 100 km, a whole number from there up: 12.34 shows as "12.3 km" and
        // 153.6 as "154 km". Locale.US keeps the decimal point a dot.
        String tripText = AppUtils.concat(new StringBuilder(),
                tripKm < 100.0d ? String.format(Locale.US, "%.1f", Double.valueOf(tripKm)) : String.valueOf(Math.round(tripKm)),
                " km");
        String maxText = String.valueOf(Math.round(gpsState.maxKmh));
        NaviInfo current = NaviCache.getCurrent();
        // Road limit first, else a camera limit while the camera is within 500 m
        int cameraLimit;
        // Results: 0 with no navigation data, the road limit when it is positive, otherwise the
        // camera speed while the camera is 0 to 500 m away, and -1 otherwise. Example: limit 0 and
        // camera 60 at 320 m gives 60. The same camera at 800 m gives -1.
        if (current != null) {
            cameraLimit = current.limitedSpeed;
            if (cameraLimit <= 0) {
                cameraLimit = current.cameraSpeed;
                if (cameraLimit > 0) {
                    int cameraDistance = current.cameraDistance;
                    if (cameraDistance < 0 || cameraDistance > 500) {
                        cameraLimit = -1;
                    }
                } else {
                    cameraLimit = -1;
                }
            }
        } else {
            cameraLimit = 0;
        }
        if (!isFresh || speed < 0.0d) {
            cancelAnimation();
            this.targetDistance = -1.0f;
            this.displayedDistance = -1.0f;
            // Without a fresh fix or a usable speed, the gauge shows a placeholder label instead
            // of a value. One text is used when the fix is not fresh and a dash otherwise.
            this.barView.setData(-1.0f, stale ? "—" : !isFresh ? "搜星中" : "—", isFresh, true, false, warnLimit, cameraLimit, buildSummary(tripText, maxText));
            return;
        }
        boolean overLimit = !stale && warnLimit > 0 && speed > ((double) warnLimit);
        // Example with a 60 km/h limit: 62 is over the limit without pulsing, while 67 exceeds 66
        // and also pulses.
        boolean pulse = overLimit && speed > ((double) warnLimit) * 1.1d;
        this.fresh = stale;
        this.overLimit = overLimit;
        this.speedWarn = warnLimit;
        this.summaryText = buildSummary(tripText, maxText);
        this.cameraSpeed = cameraLimit;
        float target = (float) speed;
        float previousTarget = this.targetDistance;
        // A change under 0.05 km/h while no tween runs just redraws the current value with the new
        // flags. While a tween runs, any new reading restarts it.
        if (previousTarget >= 0.0f && Math.abs(target - previousTarget) < 0.05f && this.animator == null) {
            showDistance(this.displayedDistance);
        } else {
            this.targetDistance = target;
            // With nothing shown yet, or the view not on screen, the value jumps straight to the
            // target instead of animating.
            if (this.displayedDistance < 0.0f || !isShown()) {
                cancelAnimation();
                this.displayedDistance = target;
                showDistance(target);
            } else {
                cancelAnimation();
                this.animator = ValueAnimator.ofFloat(this.displayedDistance, target);
                this.animator.setDuration(800L);
                this.animator.setInterpolator(new DecelerateInterpolator());
                this.animator.addUpdateListener(new AnimationUpdateListener(this, 1));
                this.animator.addListener(new TransitionEndListener(this, 1));
                this.animator.start();
            }
        }
        if (pulse) {
            long uptimeMillis = SystemClock.uptimeMillis();
            if (uptimeMillis - this.lastPulseTime >= 1000) {
                this.lastPulseTime = uptimeMillis;
                // Alpha goes 1 to 0.45 and back over 600 ms. This animator is not stored, so
                // cancelAnimation never stops it.
                ValueAnimator pulseAnimator = ValueAnimator.ofFloat(1.0f, 0.45f, 1.0f);
                pulseAnimator.setDuration(600L);
                pulseAnimator.addUpdateListener(new AnimationUpdateListener(this, 0));
                pulseAnimator.start();
            }
        }
    }

    /**
     * Stops only the speed tween. Resetting the stored values is left to callers.
     */
    public final void cancelAnimation() {
        ValueAnimator valueAnimator = this.animator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
            this.animator = null;
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        GnssHub.getInstance(getContext()).addListener(this.speedListener, false);
        YecaiApp.instance.ruleEngine.addListener(this.forwarder);
        // Refreshing on attach picks up any style change made while the view was detached.
        refreshTheme();
    }

    @Override
    public final void onDetachedFromWindow() {
        GnssHub.getInstance(getContext()).removeListener(this.speedListener);
        YecaiApp.instance.ruleEngine.removeListener(this.forwarder);
        // Unregistering both listeners and stopping the tween means no updates or frames reach the
        // view after detach.
        cancelAnimation();
        super.onDetachedFromWindow();
    }
}
