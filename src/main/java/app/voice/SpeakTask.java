/*
 * Delivers one sentence through the VoiceController in a way chosen by kind. The sentence is
 * either spoken or shown, shown as an 8 s caption in the shared weather-state display, used as the
 * prompt to start listening, or spoken directly. Speaking directly happens only when speech output
 * is on and the controller is in state 0 or 1.
 */
package app.voice;

import android.os.SystemClock;

import app.pet.WeatherState;

/**
 * 要说的一句话，kind 决定怎么说：
 * 0、2. 念出来或显示 1. 显示成 8 秒的字幕 3. 带着这句开始听
 * 其他. 开了播报又没在听写时直接念，否则念出来或显示
 */
public final class SpeakTask implements Runnable {
  public final int kind;
  public final VoiceController owner;
  public final String text;

  public SpeakTask(VoiceController owner, String text, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.text = text;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        owner.speakOrShow(text);
        return;
      case 1:
        // Captions are shown only when the controller reports some audio; otherwise this kind does
        // nothing.
        if (owner.hasAnyAudio()) {
          String caption = text;
          // Null or whitespace-only text is dropped, so the display never gets a blank caption.
          if (caption != null && !caption.trim().isEmpty()) {
            // The old hide callback is removed first so an earlier caption's timer cannot cut this
            // one short. The new callback hides the caption 8000 ms after shownAt.
            WeatherState.handler.removeCallbacks(WeatherState.hideTask);
            WeatherState.text = caption.trim();
            WeatherState.shownAt = SystemClock.uptimeMillis();
            WeatherState.handler.postDelayed(WeatherState.hideTask, 8000L);
            WeatherState.persistent = false;
            WeatherState.redraw();
          }
        }
        return;
      case 2:
        owner.speakOrShow(text);
        return;
      case 3:
        owner.startListening(-1, 0L, text);
        return;
      default:
        VoiceController v = owner;
        String src = text;
        // speak gets the same text for both arguments. In any other state, or with speech output
        // off, the task falls back to speakOrShow.
        if (VoiceController.getSettings().speakOn && (v.state == 0 || v.state == 1)) {
          v.speak(src, src, false);
          return;
        }
        v.speakOrShow(src);
        return;
    }
  }
}
