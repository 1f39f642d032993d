/*
 * Draws three grips on the dashboard's lyric view and turns a drag on one of them into new layout
 * params for that view. ACTION_DOWN picks the handle from the touch's distance to the view rect
 * and records the start point and size. ACTION_MOVE resizes live from those start values.
 * ACTION_UP turns the size into fractions and passes them to a TransformApplier through
 * recipeStore.load. A cancelled gesture, or sizes that cannot be used, fall back to
 * fitLyricHeight. syncBounds must run whenever the editing state or editingKey changes.
 */
package launcher.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.launcher.TransformApplier;
import app.ui.UiStyle;

/**
 * Resize handles over the lyric slot while it is selected in edit mode: the right edge (0), the
 * bottom edge (1) and the corner (2). Releasing a handle saves the size as fractions of the
 * content area; touches away from the handles pass through.
 */
public final class ResizeOverlay extends View {
    public final DashboardView dashboard;
    public int activeHandle = -1;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float downX, downY;
    public int startWidth, startHeight;

    public ResizeOverlay(DashboardView dashboard, Context context) {
        super(context);
        this.dashboard = dashboard;
        paint.setColor(0xE6FFFFFF);
    }

    /** Shows the handles when the lyric slot is the one being edited, otherwise hides them. */
    public void syncBounds() {
        boolean show = dashboard.editing && "lyric".equals(dashboard.editingKey);
        setVisibility(show ? VISIBLE : GONE);
        if (show) invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        RectF r = dashboard.viewRect(dashboard.lyricView);
        float s = UiStyle.dpToPx(getContext(), 7f);
        canvas.drawCircle(r.right, r.centerY(), s, paint);
        canvas.drawCircle(r.centerX(), r.bottom, s, paint);
        canvas.drawCircle(r.right, r.bottom, s, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        ViewGroup.LayoutParams lp = dashboard.lyricView.getLayoutParams();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                RectF r = dashboard.viewRect(dashboard.lyricView);
                float reach = UiStyle.dpToPx(getContext(), 24f), x = ev.getX(), y = ev.getY();
                boolean nearRight = Math.abs(x - r.right) <= reach, nearBottom = Math.abs(y - r.bottom) <= reach;
                // The corner wins when both edges are in reach; for example, 10px from the right
                // edge and 10px from the bottom gives 2. The edge handles also need the touch
                // within reach of that edge's midpoint.
                activeHandle = nearRight && nearBottom ? 2
                        : nearRight && Math.abs(y - r.centerY()) <= reach ? 0
                        : nearBottom && Math.abs(x - r.centerX()) <= reach ? 1 : -1;
                // Returning false on ACTION_DOWN means the rest of the gesture never reaches this
                // view, so the touch passes through.
                if (activeHandle < 0 || lp == null) return false;
                downX = x; downY = y;
                startWidth = dashboard.lyricView.getWidth();
                startHeight = dashboard.lyricView.getHeight();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (activeHandle < 0) return false;
                int min = UiStyle.dpToPx(getContext(), 80f);
                // The bottom handle (1) leaves the width alone. Sizes are clamped to at least 80dp
                // wide and 40dp tall, so a start width of 300px dragged 250px left ends at the
                // minimum, not 50px.
                if (activeHandle != 1) lp.width = Math.max(min, Math.round(startWidth + ev.getX() - downX));
                if (activeHandle != 0) lp.height = Math.max(min / 2, Math.round(startHeight + ev.getY() - downY));
                dashboard.lyricView.setLayoutParams(lp);
                View container = dashboard.slotContainers.get("lyric");
                if (container != null) container.requestLayout();
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (activeHandle < 0) return false;
                activeHandle = -1;
                View content = dashboard.contentLayout;
                int availWidth = dashboard.getWidth() - content.getPaddingLeft() - content.getPaddingRight();
                int availHeight = dashboard.getHeight() - content.getPaddingTop() - content.getPaddingBottom();
                // MATCH_PARENT and WRAP_CONTENT are negative, so the lp.width > 0 and lp.height >
                // 0 checks send those cases, cancels and an unmeasured dashboard to
                // fitLyricHeight.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && availWidth > 0 && availHeight > 0 && lp.width > 0 && lp.height > 0) {
                    // For example, a 540px width in a 1080px content area gives fw = 0.5.
                    float fw = (float) lp.width / availWidth, fh = (float) lp.height / availHeight;
                    dashboard.actions.activity.recipeStore.load(new TransformApplier(dashboard.actions, null, fw, fh));
                } else {
                    dashboard.fitLyricHeight();
                }
                invalidate();
                return true;
            }
            default:
                // Other actions are consumed only while a handle is active.
                return activeHandle >= 0;
        }
    }
}
