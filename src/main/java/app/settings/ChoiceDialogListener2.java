/*
 * Turns a click in a list dialog into a pair of strings for the consumer, read from the chosen
 * String[] entry.
 */
package app.settings;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.function.BiConsumer;

/** 列表对话框点击：multiSelect 且点第 0 项时回传两个空串，否则按 offset 取出该项的 [0]、[1] 交给 consumer */
public final class ChoiceDialogListener2 implements DialogInterface.OnClickListener {
    public final boolean multiSelect;
    public final BiConsumer consumer;
    public final ArrayList choices;
    public final int offset;

    public ChoiceDialogListener2(boolean multiSelect, BiConsumer consumer, ArrayList choices, int offset) {
        this.multiSelect = multiSelect;
        this.consumer = consumer;
        this.choices = choices;
        this.offset = offset;
    }

    @Override public void onClick(DialogInterface d, int w) {
        BiConsumer consumer = this.consumer;
        // With multiSelect, position 0 is handled apart from choices and reports two empty
        // strings.
        if (this.multiSelect && w == 0)
            consumer.accept("", "");
        else {
            // The offset maps dialog positions to list indices. With offset 1, a click on position
            // 3 reads choices.get(2); an index below zero or past the end throws.
            int index = w - this.offset;
            ArrayList choices = this.choices;
            consumer.accept(((String[]) choices.get(index))[0], ((String[]) choices.get(index))[1]);
        }
    }
}
