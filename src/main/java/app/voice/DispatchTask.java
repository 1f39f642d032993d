/*
 * Runs one of several unrelated main-thread jobs, chosen by kind, so a single Runnable class can
 * carry them all. The constructor only stores its three arguments. run() casts target and payload
 * to the types that kind requires, so a poster must pair them correctly or a ClassCastException
 * follows. The jobs cover voice-listening watchdogs, launch and map wake-ups, home-screen refresh
 * after package changes, black-surface leak checks, virtual display surface rebinding, tips, and
 * forwarding a task-stack snapshot to every card.
 */
package app.voice;

import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import app.engine.CardEngine;
import app.engine.Card;
import app.engine.FloatMapManager;
import app.engine.FloatMapScanner;
import app.engine.FloatWindowManager;
import app.engine.MinimapLaunchTask;
import app.engine.TaskStackSnapshot;
import app.engine.VirtualDisplayWindow;
import app.launcher.ActivityHolder;
import app.launcher.HomeActionTask;
import app.launcher.LyricCache;
import app.launcher.ScheduledTask;
import app.widget.ShortcutPanel;

import cn.elrerex.launcher.HomeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** 按 kind 分派的 Runnable，target/payload 的实际类型随 kind 而定。 */
public final class DispatchTask implements Runnable {
  public final int kind;
  public final Object target;
  public final Object payload;

  public DispatchTask(int kind, Object target, Object payload) {
    this.kind = kind;
    this.target = target;
    this.payload = payload;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void run() {
    switch (kind) {
      case 0:
        {
          VoiceController controller = (VoiceController) ((LyricCache) target).state;
          String reason = (String) payload;
          // 唤醒录音持续 60 秒没有进展：记下原因后停掉，500 毫秒后重开
          if (controller.state == 1
              && SystemClock.elapsedRealtime() - controller.lastRestartTime >= 60000L) {
            controller.recordReply(reason);
            Log.w("YecaiVoice", "唤醒录音卡住了（" + reason + "），自己重开");
            controller.stopListening();
            // The 500 ms gap lets the stop finish before listening is started again.
            controller.mainHandler.postDelayed(new VoiceTask(controller, 0), 500L);
          }
        }
        break;
      case 1:
        ((View.OnLongClickListener) payload).onLongClick((ShortcutPanel) target);
        break;
      case 2:
        {
          // A one-element array shared by several posted tasks acts as a once-only flag. Whichever
          // task runs first launches, and the rest see true and skip.
          boolean[] firedFlag = (boolean[]) target;
          if (!firedFlag[0]) {
            firedFlag[0] = true;
            ((MinimapLaunchTask) payload).run();
          }
        }
        break;
      case 3:
        ((FloatMapManager) target).wakeUpMap((String) payload);
        break;
      case 4:
        {
          FloatMapScanner scanner = (FloatMapScanner) target;
          for (ActivityHolder holder : (CopyOnWriteArrayList<ActivityHolder>) scanner.listeners) {
            HomeActivity host = holder.activity;
            // Activities that are finishing or destroyed are skipped, so their views are not
            // touched.
            if (!host.isFinishing() && !host.isDestroyed()) {
              ArrayList<String> packages = (ArrayList<String>) payload;
              for (String pkg : packages) {
                host.apps.invalidate(pkg);
              }
              // The drawer list is rebuilt with the current search text, so an active filter stays
              // applied.
              host.appDrawer.refreshList(host.appDrawer.searchInput.getText().toString());
              if (!packages.isEmpty()) {
                host.uiHandler.postDelayed(new HomeActionTask(host, 10), 600L);
              }
            }
          }
          FloatMapManager.getInstance(scanner.context).notifyListeners();
        }
        break;
      case 5:
        {
          // Cleared first, so the next check can start even if this one gives up below.
          FloatWindowManager.active = false;
          Set<String> stopped = (LinkedHashSet<String>) target;
          if (stopped == null) {
            // A null set means the read failed. With enabled set, the first failure stops checks
            // for good; otherwise retryCount counts failures 1 and 2, logging each, and the third
            // sets hidden.
            if (FloatWindowManager.enabled || ++FloatWindowManager.retryCount >= 3) {
              // 没权限或连着 3 次读不出就放弃
              FloatWindowManager.hidden = true;
              Log.w("YecaiLeak", "读不了 SurfaceFlinger"
                  + (FloatWindowManager.enabled ? "（没权限）" : "（连着失败 " + FloatWindowManager.retryCount + " 次）")
                  + "，不查黑底了");
            } else {
              Log.w("YecaiLeak", "这次没读成 SurfaceFlinger（第 " + FloatWindowManager.retryCount + " 次），下次再查");
            }
            break;
          }
          // A successful read resets the failure streak, so only consecutive failures count toward
          // giving up.
          FloatWindowManager.retryCount = 0;
          if (!stopped.isEmpty()) {
            int cleared = 0;
            FloatWindowManager.maxRetries++;
            FloatWindowManager.lastTime = System.currentTimeMillis();
            HashMap<String, Card> map = FloatWindowManager.getMapApps();
            for (String title : stopped) {
              // The payload maps a window title to the key of its card. Titles with no card, or
              // whose surface refresh returns false, are not counted as cleared.
              Card o = map.get(((HashMap<String, String>) payload).get(title));
              if (o != null && o.refreshSurface()) cleared++;
            }
            FloatWindowManager.pendingCount += cleared;
            Log.w("YecaiLeak", "主屏上漏进了 " + stopped.size() + " 个窗口里应用的黑底，清了 " + cleared
                + " 个（第 " + (FloatWindowManager.delayCount + 1) + " 回）");
            // Only a first round schedules another check in 2 s: delayCount goes from 0 to 1 and
            // reschedules, then from 1 to 2 and stops. Removing callbacks first keeps a single
            // pending showTask.
            if (++FloatWindowManager.delayCount < 2) {
              FloatWindowManager.mainHandler.removeCallbacks(FloatWindowManager.showTask);
              FloatWindowManager.mainHandler.postDelayed(FloatWindowManager.showTask, 2000L);
            }
          }
          break;
        }
      case 6:
        {
          VirtualDisplayWindow session = (VirtualDisplayWindow) target;
          // The surface is rebound only if the display still exists, the surface is the same one
          // captured when this task was posted, it is valid, and surfaceNull is set. A surface
          // replaced in between is ignored.
          if (session.virtualDisplayRef != null
              && session.surface == (Surface) payload
              && session.hasValidSurface() && session.surfaceNull) {
            session.setDisplaySurface((Surface) payload);
          }
          break;
        }
      case 7:
        {
          LyricCache holder = ((VirtualDisplayWindow) target).engineHolder;
          String text = (String) payload;
          HomeActivity host = ((CardEngine) holder.state).activity;
          if (host != null) host.showTip(text);
        }
        break;
      default:
        {
          CardEngine staled = (CardEngine) ((ScheduledTask) target).target;
          // dirty is cleared before the active check, so a later change can post a new refresh
          // even when this one exits early.
          staled.dirty = false;
          if (!staled.active) break;
          long t = SystemClock.uptimeMillis();
          // 遍历副本，回调期间集合可以被改动
          for (Card card : new ArrayList<Card>(staled.cards.values())) {
            boolean active = staled.allowed.contains(card.getTitle());
            card.onEvent((TaskStackSnapshot) payload, t, active);
          }
          // Trimming runs after every card has seen the snapshot.
          staled.trimExcess();
        }
        break;
    }
  }
}
