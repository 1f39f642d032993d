/*
 * Draws a list of candidates as rounded vertical bars standing on the bottom edge. setSats copies,
 * sorts with SortComparator(20), trims and invalidates. onDraw then walks satellites left to
 * right, drawing 4dp-wide bars with 2dp gaps.
 */
package app.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import app.action.Candidate;
import app.launcher.SortComparator;
import app.ui.ScaledContext;
import app.ui.UiStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 衛星訊號條：排序後取前 16 顆畫成等寬直條，高度按 strength / 50 線性對應，最低 2dp。 */
public final class SignalBarsView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF barRect = new RectF();
    public List satellites = Collections.emptyList();

    public SignalBarsView(ScaledContext ctx) {
        super(ctx);
    }

    /** 排序後取前 16 顆並重繪；null 視為空。 */
    public void setSats(List<Candidate> sats) {
        List<Candidate> source = sats == null ? new ArrayList<Candidate>()
                                         : new ArrayList<>(sats);
        // Sorting the copy leaves the caller's list untouched. satellites then holds a subList
        // view of that copy.
        Collections.sort(source, new SortComparator(20));
        satellites = source.size() > 16
                ? source.subList(0, 16) : source;
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float h = getHeight();
        float barW = UiStyle.dpToPx(getContext(), 4);
        float gap = UiStyle.dpToPx(getContext(), 2);
        float minH = UiStyle.dpToPx(getContext(), 2);
        float radius = barW / 2f;
        float x = 0;
        for (Candidate s : (List<Candidate>) satellites) {
            // Bars stop at the right edge. If 4dp is 8px and 2dp is 4px, a 100px width gives 12px
            // steps, so bars at x = 0 to 84 fit, and a 9th bar ending at 104 does not.
            if (x + barW > getWidth()) break;
            // A cn0 of 25 gives half height, and 50 or more fills the height. A zero or negative
            // value still draws minH.
            float frac = Math.max(0, Math.min(1, s.cn0 / 50f));
            float top = h - Math.max(minH, frac * h);
            // Entries used in the fix get the highlight color, and the rest get the track color.
            paint.setColor(s.usedInFix ? UiStyle.highlightColor : UiStyle.trackColor);
            barRect.set(x, top, x + barW, h);
            canvas.drawRoundRect(barRect, radius, radius, paint);
            x += barW + gap;
        }
    }
}
