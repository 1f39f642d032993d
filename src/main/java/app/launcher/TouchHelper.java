/*
 * Holds one gesture's touch state for the home activity, along with the system long-press timeout
 * and scaled touch slop read at construction, and provides two static helpers that find which
 * views lie under a point.
 */
package app.launcher;

import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import cn.elrerex.launcher.HomeActivity;

import java.util.ArrayList;

public final class TouchHelper {
    public final long longPressTimeout;
    public boolean cancelled;
    public boolean longPressFired;
    public boolean moved;
    public boolean scrolling;
    public final HomeActivity activity;
    public float downX;
    public float downY;
    public long downTime;
    public boolean pressed;
    public float lastY;
    public final int touchSlop;

    public TouchHelper(HomeActivity activity) {
        this.longPressTimeout = ViewConfiguration.getLongPressTimeout();
        this.activity = activity;
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    /**
     * The point is in the parent's coordinates. Layout bounds are shifted by translation, left and
     * top edges are inclusive, right and bottom edges are exclusive, and a null or non-visible
     * view never hits.
     */
    public static boolean hitTest(View view, float px, float py) {
        if (view == null || view.getVisibility() != View.VISIBLE) return false;
        float left = view.getLeft() + view.getTranslationX();
        float top = view.getTop() + view.getTranslationY();
        return px >= left && py >= top && px < left + view.getWidth() && py < top + view.getHeight();
    }

    // adds the topmost visible child under the point, then descends into it
    public static void collectHitViews(ViewGroup group, float px, float py, ArrayList<View> out) {
        // Children are scanned from last to first, so the child drawn on top wins.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            // Nearly transparent children, with alpha at or below 0.01, are skipped like invisible
            // ones.
            if (child.getVisibility() != View.VISIBLE || child.getAlpha() <= 0.01f) continue;
            // Converts the point into the child's local coordinates. For example, px = 100, no
            // scroll, left = 60 and translationX = 10 give cx = 30.
            float cx = px + group.getScrollX() - child.getLeft() - child.getTranslationX();
            float cy = py + group.getScrollY() - child.getTop() - child.getTranslationY();
            if (cx < 0.0f || cy < 0.0f || cx >= child.getWidth() || cy >= child.getHeight()) continue;
            out.add(child);
            if (child instanceof ViewGroup) collectHitViews((ViewGroup) child, cx, cy, out);
            // Only one child per level is taken, so the list holds a single path from outer to
            // inner views.
            break;
        }
    }
}
