package launcher.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/** Dashboard block that, while interceptTouches is set (editing), keeps touches from its children. */
public final class InterceptLinearLayout extends LinearLayout {
    public boolean interceptTouches;

    public InterceptLinearLayout(Context context, int orientation) {
        super(context);
        setOrientation(orientation);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When set, every touch goes to this layout's own onTouchEvent; otherwise the usual
        // dispatch decides.
        return interceptTouches || super.onInterceptTouchEvent(ev);
    }
}
