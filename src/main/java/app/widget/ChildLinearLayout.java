/*
 * LinearLayout subclass that exposes the protected addViewInLayout so that outside code can append
 * a child without triggering a new layout pass.
 */
package app.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/** 组件行容器：提供 {@link #addViewInLayout} 的公开入口（不触发 requestLayout） */
public final class ChildLinearLayout extends LinearLayout {

    public final void addChildInLayout(View contentView, LayoutParams params) {
        // Index -1 appends the child at the end; passing true suppresses requestLayout, so the
        // added child is laid out only by the current or a later pass.
        addViewInLayout(contentView, -1, params, true);
    }

    public ChildLinearLayout(Context context) {
        super(context);
    }
}
