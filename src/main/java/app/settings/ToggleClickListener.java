package app.settings;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import app.ui.UiStyle;

import java.util.function.IntConsumer;

/** Whole-row tap of an on/off row: flips the switch and hands on the index of the new option. */
public final class ToggleClickListener implements View.OnClickListener {
    public final Switch sw;
    public final int onIndex;
    public final TextView state;
    public final String[] options;
    /**
     * The click handler never reads value.
     */
    public final int value;
    public final IntConsumer onChange;

    public ToggleClickListener(Switch sw, int onIndex, TextView state, String[] options, int value, IntConsumer onChange) {
        this.sw = sw;
        this.onIndex = onIndex;
        this.state = state;
        this.options = options;
        this.value = value;
        this.onChange = onChange;
    }

    @Override public void onClick(View view) {
        boolean checked = !sw.isChecked();
        sw.setChecked(checked);
        // options holds two entries and onIndex must be 0 or 1. With onIndex 1, switching on gives
        // 1 and switching off gives 0.
        int index = checked ? onIndex : 1 - onIndex;
        state.setText(options[index]);
        state.setTextColor(checked ? UiStyle.highlightColor : UiStyle.disabledColor);
        // The new index goes out only after the switch and the label already show the new state.
        onChange.accept(index);
    }
}
