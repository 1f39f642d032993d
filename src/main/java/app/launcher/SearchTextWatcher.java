/*
 * Text watcher whose mode chooses what it feeds after each edit. Mode 0 pushes the trimmed text
 * into a settings activity's search, and every other mode refreshes an app picker panel's list
 * with the raw text. Only afterTextChanged does work; the two other callbacks are empty.
 */
package app.launcher;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;

import cn.elrerex.launcher.SettingsActivity;
import launcher.ui.AppPickerPanel;

public final class SearchTextWatcher implements TextWatcher {
    public final int mode;
    public final KeyEvent.Callback target;

    public SearchTextWatcher(KeyEvent.Callback target, int kind) {
        this.mode = kind;
        this.target = target;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (this.mode) {
            case 0: /* Applies the current search query. */
                // Trimming makes the check ignore surrounding spaces, so typing "ab " after "ab"
                // leaves the query equal and no search runs.
                String query = s.toString().trim();
                SettingsActivity activity = (SettingsActivity) this.target;
                if (!query.equals(activity.searchQuery)) {
                    activity.searchQuery = query;
                    activity.applySearch();
                }
                return;
            default: /* Syncs the app search box to the picker panel. */
                AppPickerPanel panel = (AppPickerPanel) this.target;
                // While the panel's suppressTextWatch flag is set, edits are ignored here and the
                // list stays as it is.
                if (!panel.suppressTextWatch) {
                    panel.refreshList(s.toString());
                }
                return;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
