/*
 * Builds a rounded card for an adjustable item: a header with the item's icon and a one-line
 * label, above a row of equal-width minus and plus buttons. Both buttons feed the same
 * ValueDispatcher and differ only in the value they pass, while the owning panel keeps the card by
 * key and rewrites label with the current percentage.
 */
package app.widget;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrerex.launcher.qcom.R;

import app.launcher.ValueDispatcher;
import app.settings.RunnableClickListener;
import app.ui.ScaledContext;
import app.ui.UiStyle;

public final class StepperTile {
    /**
     * Starts as the plain item name; QuickSettingsPanel.refreshStates replaces the text for
     * brightness and volume.
     */
    public final TextView label;
    /**
     * Card view the panel adds to its grid row.
     */
    public final LinearLayout root;

    public StepperTile(ScaledContext context, int icon, String key, ValueDispatcher callback) {
        String label = WidgetUtils.labelFor(key);
        LinearLayout rootView = new LinearLayout(context);
        this.root = rootView;
        rootView.setOrientation(LinearLayout.VERTICAL);
        int pad = UiStyle.dpToPx(context, 10.0f);
        rootView.setPadding(pad, pad, pad, pad);
        rootView.setBackground(UiStyle.createRoundedDrawable(context, UiStyle.accentColor, 14.0f));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(UiStyle.dpToPx(context, 4.0f), 0, 0, 0);
        header.addView(UiStyle.createTintedImage(context, icon, UiStyle.disabledColor), new LinearLayout.LayoutParams(UiStyle.dpToPx(context, 22.0f), UiStyle.dpToPx(context, 22.0f)));

        // Called before WidgetUtils.colorPrimary is read, as ToggleTile does before each of its
        // colour reads.
        WidgetUtils.refreshColors();
        TextView textView = UiStyle.createBoldTextView(context, label, 14.0f, WidgetUtils.colorPrimary);
        // Single line with an end ellipsis keeps a long percentage label from growing the header.
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        this.label = textView;
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        labelParams.leftMargin = UiStyle.dpToPx(context, 8.0f);
        header.addView(textView, labelParams);

        // The header takes weight 1 at zero height, so it absorbs spare height while the buttons
        // row keeps its natural size.
        rootView.addView(header, new LinearLayout.LayoutParams(-1, 0, 1.0f));

        LinearLayout buttonsRow = new LinearLayout(context);
        buttonsRow.setOrientation(LinearLayout.HORIZONTAL);

        String decDesc = label.concat("减");
        // Direction 0 is decrease and 1 is increase, the same values the panel's setOption
        // receives.
        View decButton = UiStyle.createIconButton(context, R.drawable.ic_minus, UiStyle.inactiveTextColor, 44, 22, new RunnableClickListener(new ValueRunnable(callback, 0), 9));
        decButton.setContentDescription(decDesc);
        decButton.setBackground(UiStyle.createRippleBackground(context, UiStyle.surfaceColor, 12.0f));
        // The buttons share the row width equally and are as tall as the minimum touch height.
        buttonsRow.addView(decButton, new LinearLayout.LayoutParams(0, UiStyle.getMinTouchHeight(context), 1.0f));

        String incDesc = label.concat("加");
        View incButton = UiStyle.createIconButton(context, R.drawable.ic_plus, UiStyle.inactiveTextColor, 44, 22, new RunnableClickListener(new ValueRunnable(callback, 1), 9));
        incButton.setContentDescription(incDesc);
        incButton.setBackground(UiStyle.createRippleBackground(context, UiStyle.surfaceColor, 12.0f));
        LinearLayout.LayoutParams incParams = new LinearLayout.LayoutParams(0, UiStyle.getMinTouchHeight(context), 1.0f);
        incParams.leftMargin = UiStyle.dpToPx(context, 8.0f);
        buttonsRow.addView(incButton, incParams);

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.topMargin = UiStyle.dpToPx(context, 8.0f);
        rootView.addView(buttonsRow, rowParams);
    }
}
