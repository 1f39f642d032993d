/*
 * One Runnable type carries several jobs for a VirtualDisplayWindow, chosen by kind. The kinds are
 * task polling (0), texture buffer refresh (1), surface rebinding (2), display resize (3),
 * orientation and keyboard checks (4), watcher wind-down (5), black-screen sampling (6), and a
 * rotation check for any other value. Each job reads and writes the window's shared fields, and
 * repeating jobs reschedule through the window's handler. Polling and sampling return early when
 * there is no display or the window is in state 0, 4, 5 or 6.
 */
package app.engine;

import android.graphics.Bitmap;
import android.hardware.display.VirtualDisplay;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.action.MapLaunchHelper;
import app.dalrovo.OrientationHelper;

public final class VirtualDisplayTask implements Runnable {
  public final int kind;
  public final VirtualDisplayWindow window;

  public VirtualDisplayTask(VirtualDisplayWindow window, int kind) {
    this.kind = kind;
    this.window = window;
  }

  @Override
  public void run() {
    final VirtualDisplayWindow w = window;
    switch (kind) {
      // 定期查任务还在不在虚拟屏上，按退避间隔重排下一次
      case 0:
        if (w.displayId < 0 || w.windowState == 0
                || w.windowState == 4
                || w.windowState == 5
                || w.windowState == 6) return;
        TaskStackSnapshot displays = TaskStackSnapshot.snapshot(w.context);
        HashMap<String, List<Integer>> zeroDisplay = displays.displayZeroTasks;
        HashSet<Integer> onDisplays = displays.displayIds;
        String pkg = w.packageName;
        // When the snapshot is unsupported, both recovery branches are skipped but polling still
        // continues.
        boolean alive = displays.supported;
        // 任务被系统挪回了主屏：先试着把它拉回窗口
        if (alive && VirtualDisplayWindow.shouldPullBack(w.windowState, onDisplays.contains(w.displayId),
                zeroDisplay.containsKey(pkg), w.sawTask,
                SystemClock.uptimeMillis() < w.graceDeadline, w.pullBackLevel())
                && w.pullBack(w.windowState == 2
                        ? "刚打开又被系统挪到了主屏" : "被系统挪到了主屏")) {
          // A successful pull-back ends this poll without scheduling the next one.
          return;
        }
        // 等焦点时任务不在虚拟屏而在主屏
        if (alive && w.windowState == 2
                && w.sawTask && !onDisplays.contains(w.displayId)
                && zeroDisplay.containsKey(pkg)
                && w.maybeRecoverFromHome(SystemClock.uptimeMillis())) {
          return;
        }
        // retryDelays is read as cumulative times, so each wait is the difference between
        // neighbouring entries. For example, entries 0, 200 and 700 would give waits of 200 ms and
        // then 500 ms. Polling stops once pollTick reaches 6.
        int prevTick = w.pollTick;
        int nextTick = prevTick + 1;
        w.pollTick = nextTick;
        if (nextTick < 6) {
          long[] delays = VirtualDisplayWindow.retryDelays;
          w.handler.postDelayed(w.pollTask, delays[nextTick] - delays[prevTick]);
        }
        return;

      // 定期抽一小块画面，看是不是整张全黑
      case 6:
        if (w.overlayState == 0 || w.displayId < 0
                || w.contentView == null
                || w.windowState == 0 || w.windowState == 4
                || w.windowState == 5 || w.windowState == 6) {
          // Setting overlayState to 0 ends the sampling chain; nothing reschedules it here.
          w.overlayState = 0;
          return;
        }
        if (!w.hasValidSurface() || !w.contentView.isShown()) {
          w.overlayState = 0;
          return;
        }
        // A TextureView gives the 16×10 sample synchronously. A SurfaceView needs an asynchronous
        // PixelCopy, whose result arrives in PreviewCaptureListener on the window's handler.
        if (w.contentView instanceof TextureView) {
          Bitmap bmp = null;
          try { bmp = ((TextureView) w.contentView).getBitmap(16, 10); } catch (Throwable ignored) {}
          w.reportBlackCheck(bmp == null ? "取不到画面" : VirtualDisplayWindow.describeDarkPixels(bmp),
                  bmp == null || VirtualDisplayWindow.isMostlyBlack(bmp));
          return;
        }
        Bitmap bmp = Bitmap.createBitmap(16, 10, Bitmap.Config.ARGB_8888);
        try {
          PixelCopy.request((SurfaceView) w.contentView, bmp,
                  new PreviewCaptureListener(w, bmp), w.handler);
        } catch (Throwable t) {
          // If the copy cannot even be requested, try again in 3 s.
          w.handler.postDelayed(w.overlayTask, 3000);
        }
        return;

      // 表面变了 → 重新绑定画面
      case 2:
        if (w.paused || w.imageReader == null) return;
        if (!w.hasValidSurface()) {
          // An invalid surface is detached from the display before rebinding.
          if (w.virtualDisplayRef != null) w.setDisplaySurface(null);
        }
        w.rebindSurface();
        return;

      case 4:
        w.addOrientationOverlayToAmapDisplay();
        if (w.displayId >= 0) w.applyOrientationLock();
        // 安卓 10：查系统是不是把输入法放在这块虚拟屏上显示
        if (w.displayId >= 0 && !w.pendingRefresh && MapLaunchHelper.sdkInt() == Build.VERSION_CODES.Q) {
          int did = w.displayId;
          boolean imeOnDisplay = false;
          try {
            Object wm = Class.forName("android.view.WindowManagerGlobal")
                    .getMethod("getWindowManagerService").invoke(null);
            if (wm != null) {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On S and later, a policy value of 0 counts as showing the IME on this display.
                imeOnDisplay = (Integer) wm.getClass().getMethod("getDisplayImePolicy", int.class)
                        .invoke(wm, did) == 0;
              } else {
                imeOnDisplay = (Boolean) wm.getClass().getMethod("shouldShowIme", int.class)
                        .invoke(wm, did);
              }
            }
          } catch (Throwable ignored) {}
          if (imeOnDisplay) {
            // pendingRefresh latches on the first hit, so the warning is logged once and the check
            // is then skipped.
            w.pendingRefresh = true;
            w.addLog("系统不让键盘回主屏，窗口里弹的键盘可能显示不全");
          }
        }
        return;

      // 收尾任务监视：补发还在进行时稍后再来
      case 5:
        OrientationHelper taskWatcher = w.taskWatcher;
        if (taskWatcher != null) {
          MinimapTaskAdapter helper = w.launchHelper;
          // While the launch helper is still adapting, check again in 250 ms.
          if (helper != null && helper.adapting) {
            w.handler.postDelayed(w.watchTask, 250);
          } else {
            // Otherwise the watcher's timeout is restarted for 1 s on its own handler and the
            // watcher is dropped, so later runs do nothing.
            Handler watchHandler = (Handler) taskWatcher.host;
            Runnable timeout = (Runnable) taskWatcher.callback;
            watchHandler.removeCallbacks(timeout);
            watchHandler.postDelayed(timeout, 1000);
            w.taskWatcher = null;
          }
        }
        return;

      // 虚拟屏尺寸跟上表面尺寸
      case 3:
        if (w.fixedSize || w.virtualDisplayRef == null || !w.hasValidSurface()) {
          return;
        }
        // Each side is clamped to at least 160 px. For example, a 120×900 surface resizes the
        // display to 160×900, and an unchanged size skips the resize.
        int newTexWidth = Math.max(160, w.surfaceWidth), newTexHeight =
            Math.max(160, w.surfaceHeight);
        if (newTexWidth == w.displayWidth
                && newTexHeight == w.displayHeight) {
          return;
        }
        w.densityDpi = w.computeDisplayDpi(newTexWidth, newTexHeight);
        // When compensated, the display is resized with width and height swapped, but the
        // unswapped values are stored.
        if (w.compensated) {
          ((VirtualDisplay) w.virtualDisplayRef.state).resize(newTexHeight, newTexWidth, w.densityDpi);
        } else {
          ((VirtualDisplay) w.virtualDisplayRef.state).resize(newTexWidth, newTexHeight, w.densityDpi);
        }
        w.displayWidth = newTexWidth;
        w.displayHeight = newTexHeight;
        FloatWindowManager.scheduleHide(w.context);
        return;

      case 1:
        w.updateTextureBuffer();
        return;

      // 等焦点期间检查旋转
      default:
        if (w.windowState == 2 && w.virtualDisplayRef != null) {
          w.checkRotation(SystemClock.uptimeMillis());
        }
        return;
    }
  }
}
