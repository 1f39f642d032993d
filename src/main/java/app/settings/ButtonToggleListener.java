/*
 * Keeps a button enabled only while the watched compound button is checked; a null button turns
 * every change into a no-op.
 */
package app.settings;

import android.widget.Button;
import android.widget.CompoundButton;

public final class ButtonToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final Button button;

    public ButtonToggleListener(Button button) {
        this.button = button;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (button != null) button.setEnabled(isChecked);
    }
}
