package layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import app.drag.DragState;
import app.launcher.TaskRunner;
import app.ui.UiStyle;

import java.util.ArrayList;

/**
 * The divider after child index of a split node. Dragging it resizes the lane (SplitLayout.endDrag
 * commits the result); a long press gives the node back its base weights and collapsed children.
 */
public final class SplitHandle extends View {
    public final SplitLayout layout;
    public final SplitNode node;
    public final int index;
    public final Rect bounds = new Rect();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public boolean horizontal;
    public SplitNodeAction pending;
    public TaskRunner longPress;
    public float downX, downY;

    public SplitHandle(SplitLayout layout, Context context, SplitNode node, int index) {
        super(context);
        this.layout = layout;
        this.node = node;
        this.index = index;
    }

    /** Centers a touch strip of minSlotSize on the divider that begins at start along the lane. */
    public void place(boolean horizontal, int start, Rect area) {
        this.horizontal = horizontal;
        // The strip straddles the divider, e.g. start 100, divider 8 and minimum slot 48 give 80
        // to 128.
        int center = start + layout.dividerSize / 2;
        int half = layout.minSlotSize / 2;
        if (horizontal) bounds.set(center - half, area.top, center + half, area.bottom);
        else bounds.set(area.left, center - half, area.right, center + half);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!layout.dividersShown) return;
        ResizeHandleView.drawGrip(this, canvas, paint, 4f, 36f, horizontal, layout.dragNode == node ? UiStyle.highlightColor : 0x99FFFFFF);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int a = event.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN) {
            LaneInfo info = layout.nodeLayoutsCopy.get(node);
            if (info == null || layout.dragNode != null) return false;
            // Only a divider with a visible child after it can be dragged; a collapsed child or
            // the lane's last child takes no drag.
            int at = info.children.indexOf(index);
            if (at < 0 || at + 1 >= info.children.size()) return false;
            downX = event.getRawX();
            downY = event.getRawY();
            // The drag bookkeeping lives on the layout, so only one divider drags at a time.
            layout.dragNode = node;
            layout.dragSide = index;
            layout.dragEnd = info.children.get(at + 1);
            // Cloned, so the whole drag measures from the sizes at touch-down.
            layout.dragSizes = info.span.clone();
            layout.dragOffset = 0f;
            pending = new SplitNodeAction(layout, node);
            // The reset fires after 550 ms unless a drag past touch slop removes it first.
            longPress = new TaskRunner(pending, 5);
            layout.postDelayed(longPress, 550);
            getParent().requestDisallowInterceptTouchEvent(true);
            invalidate();
            return true;
        }
        // Moves and releases of a gesture this handle did not start are left alone.
        if (layout.dragNode != node || pending == null) return false;
        if (a == MotionEvent.ACTION_MOVE) {
            // Once the long press has reset the node, moves are ignored until release.
            if (pending.applied) return true;
            float d = horizontal ? event.getRawX() - downX : event.getRawY() - downY;
            if (!layout.dragging) {
                if (Math.abs(d) <= layout.touchSlop) return true;
                layout.dragging = true;
                layout.removeCallbacks(longPress);
                DragState.setActive(true);
            }
            drag(d);
            return true;
        }
        if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
            layout.removeCallbacks(longPress);
            // A long press already reset the node, and a cancelled gesture keeps the old sizes.
            if (pending.applied || a == MotionEvent.ACTION_CANCEL) layout.dragOffset = 0f;
            pending = null;
            // endDrag runs on every release or cancel; a zero offset leaves the sizes as they
            // were.
            SplitLayout.endDrag(layout);
            invalidate();
        }
        return true;
    }

    /**
     * Moves the divider by d pixels. The children between it and the lane's end child first give
     * what they hold over their base share (nearest first), the rest comes off the end child.
     */
    public void drag(float d) {
        LaneInfo info = layout.nodeLayoutsCopy.get(node);
        if (info == null) return;
        boolean after = d > 0;
        ArrayList<Integer> kids = info.children;
        // Moving forward, the child before the divider grows and the lane's last child gives;
        // moving back, the child after the divider grows and the first child gives.
        int side = after ? layout.dragSide : layout.dragEnd;
        int edge = after ? kids.get(kids.size() - 1) : kids.get(0);
        int[] sizes = layout.dragSizes;
        float[] live = new float[sizes.length];
        // Collapsed children are not copied and stay at 0.
        for (int i : kids) live[i] = sizes[i];
        float rest = Math.abs(d);
        float given = 0f;
        for (Integer idx : (ArrayList<Integer>) layout.collectSide(info, after)) {
            // Only the surplus over the base share is given, e.g. size 300 at weight 0.25 of a
            // 1000 px lane gives up to 50.
            float give = Math.min(rest, Math.max(0f, sizes[idx] - SplitLayout.weightOf(node, info, idx) * info.columnIndex));
            live[idx] -= give;
            given += give;
            rest -= give;
        }
        int min = layout.measureMinSize(node.children.get(edge), info.hidden);
        boolean maximized = node == layout.maximizedNode();
        // The end child may be pulled in up to its whole size (a collapse on release); the
        // maximized node never collapses, so there it stops at its minimum.
        float delta = Math.min(rest, maximized ? Math.max(0, sizes[edge] - min) : sizes[edge]);
        live[side] += given + delta;
        live[edge] -= delta;
        layout.dragOffset = after ? given + delta : -(given + delta);
        layout.dragStartSizes = live;
        // endDrag hands the pull on the end child back through dragDistance; the maximized node
        // takes the live sizes as they are.
        layout.dragDistance = maximized ? 0f : delta;
        float[] held = live.clone();
        // On screen the end child stops at its minimum and the rest hangs over the lane's end.
        held[edge] = Math.max(Math.min(sizes[edge], min), live[edge]);
        float sum = 0f;
        for (int i : kids) sum += held[i];
        // Overhang past the lane's end, e.g. held sizes summing 1040 in a 1000 px lane give 40.
        layout.dragSlack = Math.max(0f, sum - info.columnIndex);
        layout.heldSizes = held;
        layout.requestLayout();
    }
}
