/*
 * Draws a folder icon as a rounded plate in the track colour, with up to four app icons from
 * AppRepository laid out two per row inside the centred square of the bounds. The constructor
 * collects the icons once. draw recomputes every cell's bounds on each call. Alpha and colour
 * filter go to the plate and to each icon.
 */
package launcher.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import app.action.AppRepository;
import app.ui.UiStyle;

/** Folder icon: the icons of its first four apps in a 2 × 2 grid on a rounded plate. */
public final class IconGridDrawable extends Drawable {
    public final ArrayList<Drawable> icons = new ArrayList<>();
    public final Paint platePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float radius;

    public IconGridDrawable(Context context, AppRepository repo, ArrayList items) {
        // Stops at four icons; items with no icon are skipped, so a later item can take their
        // slot.
        for (int i = 0; i < items.size() && icons.size() < 4; i++) {
            Drawable icon = repo.getIcon((String) items.get(i));
            // mutate keeps the alpha and filter set here from reaching other drawables that share
            // the icon's constant state.
            if (icon != null) icons.add(icon.mutate());
        }
        platePaint.setColor(UiStyle.trackColor);
        radius = UiStyle.dpToPx(context, 12f);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawRoundRect(new RectF(b), radius, radius, platePaint);
        int size = Math.min(b.width(), b.height());
        // Two cells per side with a gap of a tenth of the size around and between them.
        int gap = size / 10, cell = (size - gap * 3) / 2;
        int left = b.left + (b.width() - size) / 2, top = b.top + (b.height() - size) / 2;
        for (int i = 0; i < icons.size(); i++) {
            // Icon i goes to column i % 2 and row i / 2; with size 100, gap is 10 and cell 35, so
            // icon 3 starts at left+55, top+55.
            int x = left + gap + (i % 2) * (cell + gap), y = top + gap + (i / 2) * (cell + gap);
            Drawable icon = icons.get(i);
            icon.setBounds(x, y, x + cell, y + cell);
            icon.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        platePaint.setAlpha(alpha);
        for (Drawable icon : icons) icon.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        platePaint.setColorFilter(filter);
        for (Drawable icon : icons) icon.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
