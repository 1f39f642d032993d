/*
 * Captures the next key pressed while a dialog is open. It stores the key code and the input
 * device's name in shared one-slot arrays and runs onCaptured to refresh the label. Only the first
 * down event of a press is recorded; repeats and up events are also consumed, so they neither
 * overwrite the capture nor reach the dialog.
 */
package app.settings;

import android.content.DialogInterface;
import android.view.KeyEvent;

import app.launcher.UiUpdateTask;

public final class KeyCaptureListener implements DialogInterface.OnKeyListener {
    public final int[] keyCode;
    public final String[] deviceName;
    public final UiUpdateTask onCaptured;

    public KeyCaptureListener(int[] keyCode, String[] deviceName, UiUpdateTask labelUpdateTask) {
        this.keyCode = keyCode;
        this.deviceName = deviceName;
        this.onCaptured = labelUpdateTask;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        int[] currentKeyCode = this.keyCode;
        String[] descriptionRef = this.deviceName;
        UiUpdateTask labelUpdateTask = this.onCaptured;
        if (event.getAction() == 0 && event.getRepeatCount() == 0) {
            // back with nothing captured yet closes the dialog
            if (keyCode == 4 && currentKeyCode[0] == 0) {
                return false;
            }
            currentKeyCode[0] = keyCode;
            // A missing device or device name is stored as an empty string, never null.
            descriptionRef[0] = (event.getDevice() == null || event.getDevice().getName() == null) ? "" : event.getDevice().getName();
            labelUpdateTask.run();
            return true;
        }
        return true;
    }
}
