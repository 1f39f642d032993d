/*
 * Applies a display mode to every registered card image and redraws each one. It does nothing when
 * the shared pending value already equals the mode.
 */
package app.voice;

import android.os.SystemClock;

import app.pet.CardImage;
import app.pet.Listeners;

/**
 * 切换显示模式的 Runnable：模式变了就告诉每个监听者并重绘。
 */
public final class ModeChangeTask implements Runnable {
  /** 变更后的显示模式。 */
  public final int mode;

  public ModeChangeTask(int mode) {
    this.mode = mode;
  }

  @Override
  public final void run() {
    if (Listeners.pendingCount != mode) {
      Listeners.pendingCount = mode;
      for (Object listener : Listeners.listeners) {
        // Every registered listener is cast to CardImage here.
        CardImage card = (CardImage) listener;
        card.displayMode = mode;
        // For any non-zero mode, both holdUntil and glowUntil are set 1500 ms past the uptime
        // clock. Mode 0 leaves them as they were.
        if (mode != 0) card.holdUntil = card.glowUntil = SystemClock.uptimeMillis() + 1500;
        card.invalidate();
      }
    }
  }
}
