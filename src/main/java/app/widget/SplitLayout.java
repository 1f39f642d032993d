/*
 * Lays its children out along whichever side is longer. During measurement it switches orientation
 * when the incoming width and height change which side that is. On each switch it rewrites every
 * child's layout params from the owner's weights and gap, and updates the owner's hint text.
 */
package app.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public final class SplitLayout extends LinearLayout {
    public final ShortcutEditor owner;
    public SplitLayout(ShortcutEditor o, Context c) {
        super(c);
        owner = o;
        setOrientation(0);
    }

    public final void updateChildLayouts() {
        boolean horizontal = isHorizontal();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            // Along the main axis the size is 0, so the weight decides it, and a missing weight
            // counts as 1. The value -1 fills the cross axis. A gap goes before every child but
            // the first: three children with gapPx 8 get margins 0, 8 and 8.
            lp.width = horizontal ? 0 : -1;
            lp.height = horizontal ? -1 : 0;
            lp.weight = i < owner.weights.size() ? owner.weights.get(i) : 1.0F;
            lp.leftMargin = (horizontal && i > 0) ? owner.gapPx : 0;
            lp.topMargin = (!horizontal && i > 0) ? owner.gapPx : 0;
        }
    }

    public final boolean isHorizontal() {
        return getOrientation() == 0;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wSpec = MeasureSpec.getSize(widthMeasureSpec);
        int hSpec = MeasureSpec.getSize(heightMeasureSpec);
        int newOri = wSpec >= hSpec ? HORIZONTAL : VERTICAL;
        if (newOri != getOrientation()) {
            setOrientation(newOri);
            updateChildLayouts();
            if (owner.hintView != null) {
                owner.hintView.setText(owner.tileRow.isHorizontal() ?
                        "拖格子中间的竖条调宽度，双击变等分" :
                        "拖格子中间的横条调高度，双击变等分");
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
