/*
 * Waits until a control is attached, then checks whether it sits in a horizontal row holding
 * exactly one tagged control. If so, the whole row gets the control's click listener and a ripple
 * background, so a tap anywhere on the row acts on that control. The listener removes itself on
 * the first attach, so the check runs only once per view.
 */
package app.settings;

import android.view.View;
import android.widget.LinearLayout;

import app.ui.UiStyle;

public final class ClickOnAttachListener implements View.OnAttachStateChangeListener {
    public final SettingsUiBuilder builder;
    public final View.OnClickListener listener;

    public ClickOnAttachListener(SettingsUiBuilder settingsUiBuilder, View.OnClickListener onClickListener) {
        this.builder = settingsUiBuilder;
        this.listener = onClickListener;
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewAttachedToWindow(View view) {
        // Removing itself first makes the listener one-shot, so detaching and reattaching the view
        // does not run the check again.
        view.removeOnAttachStateChangeListener(this);
        if (!(view.getParent() instanceof LinearLayout)) {
            return;
        }
        LinearLayout parent = (LinearLayout) view.getParent();
        SettingsUiBuilder settingsUiBuilder = this.builder;
        // a horizontal row holding exactly one tagged control becomes clickable as a whole
        if (parent != settingsUiBuilder.rootLayout && parent.getOrientation() == 0 && !parent.hasOnClickListeners()) {
            // Tags are compared by reference to the shared key. With two or more tagged controls
            // the row stays unclickable, since a tap could not pick one. The root layout and rows
            // that already have a click listener are skipped.
            int i = 0;
            for (int i2 = 0; i2 < parent.getChildCount(); i2++) {
                if (parent.getChildAt(i2).getTag() == SettingsUiBuilder.tagKey) {
                    i++;
                }
            }
            if (i == 1) {
                parent.setOnClickListener(this.listener);
                parent.setBackground(UiStyle.createRippleBackground(settingsUiBuilder.activity, 0, 12.0f));
            }
        }
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewDetachedFromWindow(View view) {
    }
}
