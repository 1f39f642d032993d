/*
 * Handles touches on desktop widget views. A touch that stays within the touch slop toggles
 * selection. A longer move in custom layout drags the widget inside navStrip, snapping its edges
 * or centre to guide lines, and on release stores the position in slotBounds. ACTION_DOWN resets
 * the per-gesture state held in the fields, and the first move past the slop builds the snap
 * arrays. Later moves use those arrays, and ACTION_UP or ACTION_CANCEL consumes the result.
 */
package launcher.ui;

import android.graphics.RectF;
import android.view.View;

import java.util.Map;

import app.launcher.TaskRunner;

import app.desktop.LayoutConfig;

/**
 * 桌面组件触摸处理：拖动时吸附到边缘和其它组件的参考线，松手后保存位置；未拖动的点按用于选中或取消选中。
 */
public final class DragTouchListener implements android.view.View.OnTouchListener {
    public final DashboardView mapView;
    public DragTouchListener(DashboardView mapView) { this.mapView = mapView; }
    public String pressedKey;
    public boolean dragStarted;
    public boolean dragging;
    public RectF startRect;
    public float downX, downY;
    public float dropX, dropY;
    public float[] snapXs, snapYs;

    @Override
    public final boolean onTouch(android.view.View anchor, android.view.MotionEvent event) {
        switch (event.getActionMasked()) {
            case android.view.MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = dragStarted = false;
                pressedKey = null;
                // The touched view is matched by identity against slotViews. pressedKey stays null
                // when it matches none, and that later blocks dragging.
                for (Map.Entry<String, View> entry : mapView.slotViews.entrySet()) {
                    if (entry.getValue() == anchor) { pressedKey = entry.getKey(); break; }
                }
                anchor.setAlpha(0.8f);
                return true;
            case android.view.MotionEvent.ACTION_MOVE:
                // dragging is set once per gesture, so the snap targets are built only on the
                // first move past touchSlop.
                if (!dragging && Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > mapView.touchSlop) {
                    dragging = true;
                    // A real drag needs a known key, custom layout, and a container that sits
                    // directly in navStrip. Otherwise the gesture moves nothing, and release just
                    // clears the translation.
                    dragStarted = pressedKey != null && mapView.customLayout
                            && mapView.slotContainers.get(pressedKey).getParent() == mapView.navStrip;
                    if (dragStarted) {
                        float maxX = mapView.navStrip.getWidth();
                        float maxY = mapView.navStrip.getHeight();
                        float snapDist = app.ui.UiStyle.dpToPx(mapView.getContext(), 10f);
                        startRect = mapView.slotRect(pressedKey);
                        java.util.List<Float> xs = new java.util.ArrayList<>();
                        java.util.List<Float> ys = new java.util.ArrayList<>();
                        xs.add(0f); xs.add(maxX / 2f); xs.add(maxX);
                        ys.add(0f); ys.add(maxY / 2f); ys.add(maxY);
                        String[] kinds = LayoutConfig.WIDGET_KINDS;
                        for (int k = 0; k < 10; k++) {
                            String key = kinds[k];
                            if (!key.equals(pressedKey) && mapView.slotContainers.get(key).getVisibility() == android.view.View.VISIBLE
                                    && mapView.slotContainers.get(key).getParent() == mapView.navStrip) {
                                RectF r = mapView.slotRect(key);
                                xs.add(r.left); xs.add(r.centerX()); xs.add(r.right);
                                xs.add(r.right + snapDist); xs.add(r.left - snapDist);
                                ys.add(r.top); ys.add(r.centerY()); ys.add(r.bottom);
                                ys.add(r.bottom + snapDist); ys.add(r.top - snapDist);
                            }
                        }
                        snapXs = new float[xs.size()];
                        for (int i = 0; i < snapXs.length; i++) snapXs[i] = xs.get(i);
                        snapYs = new float[ys.size()];
                        for (int i = 0; i < snapYs.length; i++) snapYs[i] = ys.get(i);
                        mapView.sizeBar.setVisibility(android.view.View.INVISIBLE);
                        mapView.optionBar.setVisibility(android.view.View.GONE);
                        mapView.navStrip.showGuides = true;
                        mapView.navStrip.guideX = Float.NaN;
                        mapView.navStrip.guideY = Float.NaN;
                        mapView.navStrip.invalidate();
                    }
                }
                if (dragStarted) {
                    float rawDx = event.getRawX() - downX;
                    float rawDy = event.getRawY() - downY;
                    float rw = startRect.width();
                    float rh = startRect.height();
                    float maxX = mapView.navStrip.getWidth();
                    float maxY = mapView.navStrip.getHeight();
                    // Positions come from the raw offset since ACTION_DOWN added to the starting
                    // rect, not from the current translation.
                    float nextLeft = startRect.left + rawDx;
                    float nextTop = startRect.top + rawDy;
                    float threshold = app.ui.UiStyle.dpToPx(mapView.getContext(), 12f);
                    // The left edge, centre and right edge are tested against the snap lines
                    // within 12dp. For a non-null result, the code adds element 0 to the position
                    // and shows element 1 as the guide.
                    float[] snapX = input.MathUtil.findSnap(new float[]{nextLeft, nextLeft + rw / 2f, nextLeft + rw}, snapXs, threshold);
                    float[] snapY = input.MathUtil.findSnap(new float[]{nextTop, nextTop + rh / 2f, nextTop + rh}, snapYs, threshold);
                    // The left is clamped to 0..maxX-rw, with the upper limit floored at 0 so a
                    // widget wider than the strip pins left. For example, maxX 1000, rw 300 and
                    // nextLeft 750 give 700.
                    float outLeft = Math.max(0f, Math.min(Math.max(0f, maxX - rw), snapX != null ? nextLeft + snapX[0] : nextLeft));
                    float outTop  = Math.max(0f, Math.min(Math.max(0f, maxY - rh), snapY != null ? nextTop + snapY[0] : nextTop));
                    dropX = outLeft;
                    dropY = outTop;
                    // 显示吸附到的参考线，未吸附的方向不显示。
                    mapView.navStrip.showGuides = true;
                    mapView.navStrip.guideX = snapX != null ? snapX[1] : Float.NaN;
                    mapView.navStrip.guideY = snapY != null ? snapY[1] : Float.NaN;
                    mapView.navStrip.invalidate();
                    // Only translation moves the view; its layout position stays at startRect.
                    anchor.setTranslationX(outLeft - startRect.left);
                    anchor.setTranslationY(outTop - startRect.top);
                }
                return true;
            case android.view.MotionEvent.ACTION_UP:
            case android.view.MotionEvent.ACTION_CANCEL:
                anchor.setAlpha(1f);
                // While the dashboard is refreshing, release only restores alpha.
                if (mapView.refreshing) return true;
                if (!dragging) {
                    anchor.setTranslationX(0.0f);
                    anchor.setTranslationY(0.0f);
                    // Selection changes only on a real release, not on a cancel. Tapping the
                    // widget already being edited passes null, which deselects it.
                    if (event.getActionMasked() == android.view.MotionEvent.ACTION_UP) {
                        mapView.selectSlot(pressedKey != null && pressedKey.equals(mapView.editingKey) ? null : pressedKey);
                    }
                    return true;
                }
                if (dragStarted) {
                    mapView.navStrip.showGuides = false;
                    mapView.navStrip.guideX = mapView.navStrip.guideY = Float.NaN;
                    mapView.navStrip.invalidate();
                    mapView.sizeBar.setVisibility(android.view.View.VISIBLE);
                    // The drop position is stored per key as fractions from MathUtil.toFraction,
                    // which takes the position, the widget size and the strip size.
                    mapView.slotBounds.put(pressedKey, new float[]{
                            input.MathUtil.toFraction(dropX, startRect.width(), mapView.navStrip.getWidth()),
                            input.MathUtil.toFraction(dropY, startRect.height(), mapView.navStrip.getHeight())
                    });
                    mapView.layoutDirty = false;
                    // The follow-up work runs through TaskRunner with code 14, posted to run after
                    // this event.
                    mapView.post(new TaskRunner(this, 14));
                } else {
                    anchor.setTranslationX(0.0f);
                    anchor.setTranslationY(0.0f);
                }
                return true;
            default:
                return false;
        }
    }
}
