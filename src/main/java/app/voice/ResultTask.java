/*
 * Applies, on the main thread, a value posted by RecognizerCallback: mode 0 carries a code from
 * onCodeChanged, and the other mode a code from onEvent. Both branches store the value into the
 * controller's currentIndex under the same conditions.
 */
package app.voice;

/** 由 RecognizerCallback 投递到主线程：会话仍是当前会话且尚未记录时，记下 value。 */
public final class ResultTask implements Runnable {
  public final int mode;
  public final RecognizerCallback owner;
  public final int sessionId;
  public final int value;

  public ResultTask(RecognizerCallback owner, int sessionId, int value, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.sessionId = sessionId;
    this.value = value;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0: {
        RecognizerCallback owner = this.owner;
        int sessionId = this.sessionId;
        int code = this.value;
        // A session that has ended is ignored. currentIndex below zero means nothing is recorded
        // yet, so the first value to arrive wins and later ones are dropped.
        if (sessionId == owner.owner.sessionId
            && owner.owner.currentIndex < 0) owner.owner.currentIndex = code;
        return;
      }
      default: {
        RecognizerCallback owner = this.owner;
        int sessionId = this.sessionId;
        int position = this.value;
        if (sessionId == owner.owner.sessionId
            && owner.owner.currentIndex < 0) owner.owner.currentIndex = position;
      }
    }
  }
}
