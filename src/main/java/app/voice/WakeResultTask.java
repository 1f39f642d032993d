/*
 * Handles, on the main thread, a wake-word decision reported by RecognizerCallback. It acts only
 * while the controller is in state 1 and the session is still current. A hit or miss is counted
 * under the logger's lock, and a hit starts listening with the sequence and time captured when the
 * callback arrived.
 */
package app.voice;

import app.desktop.LayoutConfig;

/** 唤醒判定结果在主线程上的处理：计数，命中时开始听。 */
public final class WakeResultTask implements Runnable {
  public final RecognizerCallback owner;
  public final int sessionId;
  public final int kind;
  public final long timestamp;
  public final int index;

  public WakeResultTask(RecognizerCallback owner, int sessionId, int kind, long timestamp, int index) {
    this.owner = owner;
    this.sessionId = sessionId;
    this.kind = kind;
    this.timestamp = timestamp;
    this.index = index;
  }

  @Override
  public void run() {
    RecognizerCallback owner = this.owner;
    int sessionId = this.sessionId;
    int kindIn = this.kind;
    long atMs = this.timestamp;
    int binderSeq = this.index;
    if (owner.owner.state == 1
        && sessionId == owner.owner.sessionId) {
      // A custom Han-character wake word other than "你好野菜" counts kind 1 as a hit. Any other word,
      // including that default, counts kind 0 as a hit.
      String ww = owner.owner.lastCommandWord;
      // 自定义唤醒词以 kind 1 为命中，否则以 kind 0 为命中
      boolean hit = LayoutConfig.isHanName(ww)
          && !"你好野菜".equals(ww) ? kindIn == 1 : kindIn == 0;
	  VoiceSessionLog vsl0 = owner.owner.logger;
	  // Both counters are updated inside one lock on the logger, so readers holding that lock see
	  // the two counts change together.
	  synchronized (vsl0) {
	    if (hit) vsl0.wakeCount++;
	    else vsl0.nonWakeCount++;
	  }
      // Passing the callback-time values keeps listening aligned with when the wake word was heard
      // rather than when this task ran.
      if (hit) owner.owner.startListening(binderSeq, atMs, "wake");
    }
  }
}
