/*
 * Runnable that passes a fixed step to a ValueDispatcher: kind 0 passes -1 and any other kind
 * passes +1, on every run.
 */
package app.widget;

import app.launcher.ValueDispatcher;

public final class ValueRunnable implements Runnable {
  public final int kind;

  public final ValueDispatcher consumer;

  public ValueRunnable(ValueDispatcher consumer, int kind) {
    this.kind = kind;
    this.consumer = consumer;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        consumer.accept(-1);
        return;
      default:
        consumer.accept(1);
        return;
    }
  }
}
