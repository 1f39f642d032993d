/*
 * Listens to key presses while a recording dialog is open and reports each new press as a key
 * TriggerSpec through KeyLogHelper. It shares the lastEvents slot with the collector, reading it
 * only to decide how Back behaves.
 */
package app.settings;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.InputDevice;
import android.view.KeyEvent;

import app.action.KeyLogHelper;
import app.action.TriggerSpec;

import cn.elrerex.launcher.system.KeyMapService;

/** app.settings.KeyDialogListener — 录制弹窗的按键监听:按下(非重复)时把键码连同设备名上报为一次按键事件。 */
public final class KeyDialogListener implements DialogInterface.OnKeyListener {
    public final TriggerSpec[] lastEvents;

    public KeyDialogListener(TriggerSpec[] lastEvents) {
        this.lastEvents = lastEvents;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Key-up events and repeats are consumed without being reported.
        boolean handled = true;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0) {
                // Once something has been recorded, Back is reported like any other key, so it can
                // itself be captured.
                if (keyCode == KeyEvent.KEYCODE_BACK && lastEvents[0] == null) {
                    // 还没录到任何事件时,返回键交给弹窗自己处理
                    handled = false;
                } else {
                    InputDevice device = event.getDevice();
                    // A missing device or name becomes empty, which also drops the name prefix.
                    // For example, keycode 24 on device X reads "X · 键码 24", and without a name it
                    // reads "键码 24".
                    String dev = (device != null && event.getDevice().getName() != null) ? event.getDevice().getName() : "";
                    Handler handler = KeyLogHelper.handler;
                    KeyLogHelper.reportFinding(new TriggerSpec(keyCode, "key", dev, "", KeyMapService.keyCodeLabel(keyCode), (!dev.isEmpty() ? dev + " · " : "") + "键码 " + keyCode));
                }
            }
        }
        return handled;
    }
}
