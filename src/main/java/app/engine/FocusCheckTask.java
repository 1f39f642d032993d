/*
 * Runs a delayed focus check for a VirtualDisplayWindow when isSdk27Or28 holds, and calls
 * MathUtil.dispatchEvent with code 4 only when the expected task is the first task on the display
 * and that task is focused.
 */
package app.engine;

import android.os.SystemClock;

import app.action.MapLaunchHelper;
import app.launcher.AppUtils;
import app.launcher.LyricCache;
import input.MathUtil;
import input.MiscUtils;

// 旧系统上核实虚拟屏上的任务是否拿到了焦点
public final class FocusCheckTask implements Runnable {
  public final VirtualDisplayWindow window;
  public final LyricCache session;
  public final int token;
  public final int displayId;

  public FocusCheckTask(
      VirtualDisplayWindow window, LyricCache session, int token, int displayId) {
    this.window = window;
    this.session = session;
    this.token = token;
    this.displayId = displayId;
  }

  @Override
  public void run() {
    final VirtualDisplayWindow w = window;
    // Only the most recently scheduled check may act, and clearing pendingFocus makes it act once.
    if (w.pendingFocus != this) return;
    w.pendingFocus = null;
    // Stop if the window has moved to another session or display, or has left states 1 and 2.
    if (w.virtualDisplayRef != session || w.displayId != token
            || (w.windowState != 2 && w.windowState != 1)) return;
    if (MapLaunchHelper.isSdk27Or28() && token > 0 && displayId >= 0) {
      boolean focused = false;
      try {
        TaskStackSnapshot stacks = TaskStackSnapshot.snapshot(w.context);
        // token serves as the display id here and displayId as the expected task id; the first
        // task listed on that display must match it.
        if (stacks.supported && stacks.getTaskOfDisplay(token) == displayId) {
          if (MapLaunchHelper.isOreoMr1()) {
            focused = MiscUtils.isFocusedStackAt(token, displayId);
          } else {
            Object focus = MathUtil.invokeActivityManager("getFocusedStackInfo", new Class[0]);
            focused = focus != null && MathUtil.isFocusedTask(
                token, displayId, TaskStackSnapshot.fromStackInfo(focus));
          }
        }
      } catch (Throwable t) {
        // Any reflection failure is logged and treated as not focused.
        AppUtils.logWarning("旧系统 displayTopFocused: ", t, "YecaiTask");
      }
      if (!focused) return;
      MathUtil.dispatchEvent(
              4, SystemClock.uptimeMillis(), w.context);
    }
  }
}
