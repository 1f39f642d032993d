/*
 * Receives a transparency percentage and restyles one or two views with a rounded, stroked
 * background whose fill alpha follows that percentage, then shows the value with a percent sign on
 * a label. The fill takes its RGB from the shared style's surface colour or stroke colour,
 * depending on the flag given at construction. Its own alpha is replaced by the computed one.
 */
package app.settings;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import app.ui.UiStyle;
import cn.elrerex.launcher.SettingsActivity;

import java.util.function.IntConsumer;

public final class AlphaBinder implements IntConsumer {
    public final SettingsUiBuilder builder;
    public final boolean surface;
    public final View target;
    public final View secondary;
    public final TextView label;

    public AlphaBinder(SettingsUiBuilder settingsUiBuilder, boolean z, View view, View view2, TextView textView) {
        this.builder = settingsUiBuilder;
        this.surface = z;
        this.target = view;
        this.secondary = view2;
        this.label = textView;
    }

    @Override // java.util.function.IntConsumer
    public final void accept(int i) {
        SettingsUiBuilder settingsUiBuilder = this.builder;
        settingsUiBuilder.getClass();
        // the value is a transparency percentage; it becomes the alpha byte of the colour
        int round = Math.round((100 - i) * 255 / 100.0f) << 24;
        boolean z = this.surface;
        // Masking with 0xFFFFFF drops the style colour's own alpha so the computed alpha can be
        // ORed in. For example, 20 gives round(80*255/100) = 204, so alpha 0xCC; 0 gives fully
        // opaque and 100 fully transparent.
        int i2 = (z ? UiStyle.surfaceColor : UiStyle.strokeColor) & 16777215;
        // The stroke colour depends on the theme: a fixed value in dark mode and the track colour
        // otherwise.
        int i3 = UiStyle.themeConfig.dark ? 704643071 : UiStyle.trackColor;
        SettingsActivity settingsActivity = settingsUiBuilder.activity;
        GradientDrawable gradientDrawable = UiStyle.createStrokedDrawable(settingsActivity, round | i2, 10.0f, i3, 1.0f);
        this.target.setBackground(gradientDrawable);
        View view = this.secondary;
        // The second view is optional. When present, it gets its own new drawable built from the
        // same values rather than sharing the first one.
        if (view != null) {
            boolean z2 = UiStyle.themeConfig.dark;
            int i4 = UiStyle.trackColor;
            view.setBackground(UiStyle.createStrokedDrawable(settingsActivity, i2 | round, 10.0f, !z2 ? i4 : 704643071, 1.0f));
        }
        this.label.setText(i + "%");
    }
}
