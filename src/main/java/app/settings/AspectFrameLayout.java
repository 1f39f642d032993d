package app.settings;

import android.content.Context;
import android.widget.FrameLayout;

/** A frame as wide as it is given and ratio times that tall (the wallpaper page's preview cards). */
public final class AspectFrameLayout extends FrameLayout {
    public final float ratio;

    public AspectFrameLayout(Context context, float ratio) {
        super(context);
        this.ratio = ratio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the given width is used; the parent's height constraint is ignored.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is round(width × ratio): a width of 300 with ratio 0.5625 gives 168.75, rounded
        // to 169.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(width * ratio), MeasureSpec.EXACTLY));
    }
}
