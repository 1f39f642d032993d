/*
 * Uses the window's stateSerial as a countdown: each drawn frame while it is positive spends one
 * unit and posts reattachTask onto the view's queue, and at zero further draws do nothing.
 */
package app.engine;

import android.view.ViewTreeObserver;

public final class DrawCounterListener implements ViewTreeObserver.OnDrawListener {
  public final ThumbnailView owner;

  public DrawCounterListener(ThumbnailView owner) {
    this.owner = owner;
  }

  @Override
  public void onDraw() {
    // 计数未用完时，每画一帧扣一次并补发一次重连
    if (owner.window.stateSerial > 0) {
      owner.window.stateSerial--;
      owner.post(owner.window.reattachTask);
    }
  }
}
