/*
 * Editor action listener with two modes. Mode 0 treats Go, Done or an Enter key-down as a press of
 * the target TextView and clicks it only while it is enabled. Any other mode runs the target
 * BackgroundTask2 on every action and consumes it.
 */
package app.settings;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.launcher.BackgroundTask2;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final int mode;
    public final Object target;

    public EditorActionListener(Object target, int mode) { this.mode = mode; this.target = target; }

    @Override public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (mode) {
            case 0: {
            boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || enterKey) {
                TextView btn = (TextView) target;
                if (btn.isEnabled()) btn.performClick();
                // The action is consumed even when the button is disabled, so it goes no further.
                return true;
            }
            return false;
        }
        default: ((BackgroundTask2) target).run(); return true;
        }
    }
}
