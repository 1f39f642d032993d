/*
 * Holds a content panel in an overlay and places it next to an anchor ShortcutEditor. onLayout
 * measures the anchor's position relative to this view and puts the panel above or beside it,
 * flipping to the other side and clamping to the bounds when it does not fit. While attached, a
 * mode-0 LayoutListener on the anchor calls requestLayout whenever the anchor's layout changes.
 * dispatchTouchEvent decides on ACTION_DOWN whether a gesture belongs to the panel, the anchor or
 * the outside, and runs onOutsideTap when an outside gesture lifts.
 */
package launcher.ui;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.ui.UiStyle;
import app.widget.ShortcutEditor;

import cn.elrerex.launcher.HomeActivity;

/** 贴在锚点旁边的浮层面板；在面板和锚点之外点击时执行 onOutsideTap。 */
public final class SlotSplit extends FrameLayout {

    public final ShortcutEditor anchor;
    public final LinearLayout content;
    public final Rect anchorRect = new Rect();
    public final int gap;
    public final SplitHandle onOutsideTap;
    public final LayoutListener layoutListener = new LayoutListener(this, 0);
    /**
     * Both flags are set on ACTION_DOWN and apply to the rest of that gesture.
     */
    public boolean outsideTouched;
    public boolean insideTouched;
    public SlotSplit(HomeActivity activity, ShortcutEditor anchor, LinearLayout content, SplitHandle onOutsideTap) {
        super(activity);
        this.anchor = anchor;
        this.content = content;
        this.onOutsideTap = onOutsideTap;
        gap = UiStyle.dpToPx(activity, 8);
        addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    // 面板内的触摸照常分发；其余由按下时的位置决定整个手势是否算作外部点击（锚点上的不算）。
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX(), y = ev.getY();
        // Gestures that begin inside the content panel are dispatched normally, ahead of any
        // outside-tap logic.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) insideTouched = x >= content.getLeft() && x <= content.getRight() && y >= content.getTop() && y <= content.getBottom();
        if (insideTouched) return super.dispatchTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            updateAnchorRect();
            // A down on the anchor leaves outsideTouched false, so that gesture is not consumed
            // and the parent can pass it to views underneath, such as the anchor.
            outsideTouched = !anchorRect.contains((int) x, (int) y);
        }
        if (!outsideTouched) return false;
        // The callback runs once, on lift, and every event of an outside gesture is consumed.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) onOutsideTap.run();
        return true;
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        anchor.addOnLayoutChangeListener(layoutListener);
    }

    @Override public void onDetachedFromWindow() {
        anchor.removeOnLayoutChangeListener(layoutListener);
        super.onDetachedFromWindow();
    }

    @Override public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Without an attached anchor there is no position to measure, so the panel keeps the
        // default layout from super.onLayout.
        if (!anchor.isAttachedToWindow()) return;
        updateAnchorRect();
        int contentW = content.getMeasuredWidth(), contentH = content.getMeasuredHeight();
        int w = getWidth(), h = getHeight();
        int x, y;
        if (anchor.tileRow.isHorizontal()) {  // 横排：放在锚点上方，放不下则放下方；否则放左侧，放不下则放右侧
            x = anchorRect.centerX() - contentW / 2;
            y = anchorRect.top - contentH - gap;
            // For example, with anchor top 100, panel height 150 and gap 24px, y is -74, so the
            // panel goes below at anchor bottom plus gap.
            if (y < 0) {
                y = Math.min(h - contentH, anchorRect.bottom + gap);
            }
        } else {
            y = anchorRect.centerY() - contentH / 2;
            x = anchorRect.left - contentW - gap;
            if (x < 0) {
                x = Math.min(w - contentW, anchorRect.right + gap);
            }
        }
        // A final clamp keeps the panel inside this view even when both sides overflow.
        x = Math.max(0, Math.min(w - contentW, x));
        y = Math.max(0, Math.min(h - contentH, y));
        content.layout(x, y, x + contentW, y + contentH);
    }

    public void updateAnchorRect() {
        int[] anchorLoc = new int[2], selfLoc = new int[2];
        anchor.getLocationInWindow(anchorLoc);
        getLocationInWindow(selfLoc);
        // The difference between the two window locations gives the anchor's position in this
        // view's coordinates.
        int left = anchorLoc[0] - selfLoc[0], top = anchorLoc[1] - selfLoc[1];
        anchorRect.set(left, top, left + anchor.getWidth(), top + anchor.getHeight());
    }}
