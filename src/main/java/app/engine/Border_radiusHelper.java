/*
 * Supplies a view outline as a rounded rectangle covering the whole view, with a fixed corner
 * radius.
 */
package app.engine;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/** 圆角矩形轮廓，用来裁出圆角窗口。 */
public final class Border_radiusHelper extends ViewOutlineProvider {
    public final float radius;

    public Border_radiusHelper(float radius) {
        this.radius = radius;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        // The bounds are read from the view on each call, so only the radius is fixed.
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }
}
