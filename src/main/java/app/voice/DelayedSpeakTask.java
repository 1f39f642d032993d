/*
 * Handles a spoken sentence that is treated as finished before its audio is done. It estimates how
 * much of the text is still unheard and keeps the text on the home screen and on the floating
 * bubble for that long. It then tells the controller that speech is done.
 */
package app.voice;

import android.os.SystemClock;

import app.launcher.HomeActions;

/**
 * 按估计还要念多久（至少 1.5 秒）延长这句话在桌面和气泡上的显示，然后当作念完处理。
 */
public final class DelayedSpeakTask implements Runnable {
  public final VoiceController owner;
  public final String text;
  public final long startTime;

  public DelayedSpeakTask(VoiceController owner, String text, long startTime) {
    this.owner = owner;
    this.text = text;
    this.startTime = startTime;
  }

  @Override
  public final void run() {
    VoiceController controller = owner;
    String text = this.text;
    long len = VoiceController.estimateSpeechDuration(text);
    long played = SystemClock.elapsedRealtime() - startTime;
    // The remaining time has a floor of 1500 ms. For example, an estimate of 4000 ms with 3000 ms
    // already played gives 1000, which is raised to 1500. A played time longer than the estimate
    // also gives 1500.
    long remaining = Math.max(1500, len - played);
    HomeActions homeActions = controller.homeActions;
    if (homeActions != null) {
      homeActions.resetHideTimer(text, remaining);
    }
    // The bubble is re-timed only if it still shows this exact text, so a newer sentence keeps its
    // own hide timer.
    if (VoiceBubble.bubbleView != null && text.equals(VoiceBubble.currentText)) {
      VoiceBubble.mainHandler.removeCallbacks(VoiceBubble.hideTask);
      VoiceBubble.mainHandler.postDelayed(VoiceBubble.hideTask, remaining);
    }
    // This runs after the timers are reset, whether or not either display was updated.
    controller.onSpeechDone();
  }
}
