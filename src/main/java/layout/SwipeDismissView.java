package layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import app.ui.UiStyle;

/**
 * A bar on the side where slots were pushed away: the collapsed children of a split node
 * (window), or canvas slots pushed off an edge (entry). Tapping it or swiping it inward brings
 * them back. horizontal means the bar stands at the left or right; reversed means the right or
 * bottom side.
 */
public final class SwipeDismissView extends View {
    public final SplitLayout owner;
    public final SplitNode window;
    public final SplitSlot entry;
    public final Rect bounds = new Rect();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public boolean horizontal;
    public boolean reversed;
    public float downX, downY;

    public SwipeDismissView(SplitLayout owner, Context context, SplitNode window, boolean after) {
        super(context);
        this.owner = owner;
        this.window = window;
        this.entry = null;
        this.reversed = after;
    }

    public SwipeDismissView(SplitLayout owner, Context context, SplitSlot entry) {
        super(context);
        this.owner = owner;
        this.window = null;
        this.entry = entry;
        // Edges 2 (right) and 3 (bottom) lie at the far side.
        this.reversed = entry.edge >= 2;
    }

    /** Puts the bar along the start or end side of area, across the given axis. */
    public void positionIn(boolean horizontal, Rect area) {
        this.horizontal = horizontal;
        // Half a minimum slot thick, but never thicker than the area along that axis.
        int t = Math.min(owner.minSlotSize / 2, horizontal ? area.width() : area.height());
        if (horizontal) {
            if (reversed) bounds.set(area.right - t, area.top, area.right, area.bottom);
            else bounds.set(area.left, area.top, area.left + t, area.bottom);
        } else if (reversed) {
            bounds.set(area.left, area.bottom - t, area.right, area.bottom);
        } else {
            bounds.set(area.left, area.top, area.right, area.top + t);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = UiStyle.dpToPx(getContext(), 8f);
        paint.setColor(0x66000000 | (UiStyle.highlightColor & 0xFFFFFF));
        canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, paint);
        ResizeHandleView.drawGrip(this, canvas, paint, 3f, 28f, horizontal, 0xCCFFFFFF);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int a = event.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            return true;
        }
        // Moves are consumed so the swipe keeps coming here; any other action apart from the
        // release, cancel included, is refused.
        if (a != MotionEvent.ACTION_UP) return a == MotionEvent.ACTION_MOVE;
        float d = horizontal ? event.getX() - downX : event.getY() - downY;
        // A tap, or a swipe away from the bar's own side, restores; a swipe toward it does not.
        boolean tap = Math.abs(event.getX() - downX) <= owner.touchSlop && Math.abs(event.getY() - downY) <= owner.touchSlop;
        if (tap || (reversed ? d < 0 : d > 0)) restore();
        return true;
    }

    public void restore() {
        SplitLayout l = owner;
        if (entry != null) {
            // The snapshot comes before any change so it holds the old positions.
            l.snapshotPositions(l.rootNode);
            l.markSlot(entry);
            l.splitLeaves.remove(entry);
        } else {
            SelectionState override = l.nodeLayouts.get(window);
            if (override == null) return;
            java.util.ArrayList visible = l.visibleIndices(window);
            // Collapsed children past the last visible one are on the far side; with none visible,
            // last is -1 and only a far-side bar restores anything.
            int last = visible.isEmpty() ? -1 : (Integer) visible.get(visible.size() - 1);
            // Only the children collapsed on this bar's side come back.
            SelectionState back = new SelectionState();
            for (Integer i : override.ids) if (i > last == reversed) back.ids.add(i);
            // Nothing collapsed on this bar's side: no feedback and no relayout.
            if (back.ids.isEmpty()) return;
            l.snapshotPositions(window);
            l.recordHidden(window, back);
            override.ids.removeAll(back.ids);
            // An empty override is removed so the node's own weights apply again.
            if (override.ids.isEmpty()) l.nodeLayouts.remove(window);
        }
        l.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        l.rebuildBars();
        l.refreshVisibility();
        l.requestLayout();
    }
}
