/*
 * Display listener that keeps DisplayLog.displays in step with the screens and logs each new
 * screen, each real change and each removal. Screens named with the Yecai- or yecai- prefix are
 * skipped on add and change, so they never enter the map and their removal logs nothing. Every map
 * write and log call runs under the DisplayLog class lock.
 */
package app.engine;

import android.hardware.display.DisplayManager;
import android.view.Display;

/** 屏幕接上 / 变化 / 断开监听：只记日志，跳过本应用自己的虚拟屏 */
public final class DisplayWatcher implements DisplayManager.DisplayListener {
    public final DisplayManager displayManager;

    public DisplayWatcher(DisplayManager displayManager) {
        this.displayManager = displayManager;
    }

    @Override
    public final void onDisplayAdded(int id) {
        // getDisplay can return null for a screen already gone; describe and isIgnored both accept
        // null.
        Display display = this.displayManager.getDisplay(id);
        if (DisplayLog.isIgnored(display)) return;
        String info = DisplayLog.describe(display);
        synchronized (DisplayLog.class) {
            DisplayLog.displays.put(id, info);
            DisplayLog.logDisplay("接上屏 " + id + "：" + info);
        }
    }

    @Override
    public final void onDisplayChanged(int id) {
        Display display = this.displayManager.getDisplay(id);
        if (DisplayLog.isIgnored(display)) return;
        String info = DisplayLog.describe(display);
        synchronized (DisplayLog.class) {
            // Only a changed description is logged, so repeated callbacks with the same name,
            // size, state and rotation add no lines.
            if (!info.equals(DisplayLog.displays.get(id))) {
                DisplayLog.displays.put(id, info);
                DisplayLog.logDisplay("屏 " + id + " 变了：" + info);
            }
        }
    }

    @Override
    public final void onDisplayRemoved(int id) {
        synchronized (DisplayLog.class) {
            // remove returns null for ids never recorded, so ignored or unknown screens produce no
            // line.
            if (DisplayLog.displays.remove(Integer.valueOf(id)) != null) {
                DisplayLog.logDisplay("断开屏 " + id);
            }
        }
    }
}
