package app.picker;

import java.util.function.IntConsumer;

import app.dalrovo.DalrovoWorker;
import app.settings.SettingsRowBuilder;

/** The "more colours" tile: DalrovoWorker's colour dialog (kind 6) for this row. */
public final class CustomColorAction extends DalrovoWorker {
    public CustomColorAction(SettingsRowBuilder row, int color, IntConsumer onPick, String label) {
        super(row, color, onPick, label);
    }
}
