/*
 * Content observer that, on every change notification, asks its QuickSettingsPanel to refresh its
 * states, with delivery on the given Handler.
 */
package app.widget;

import android.database.ContentObserver;
import android.os.Handler;

public final class SettingsObserver extends ContentObserver {
  public final QuickSettingsPanel owner;

  public SettingsObserver(QuickSettingsPanel owner, Handler h) {
    super(h);
    this.owner = owner;
  }

  @Override
  public final void onChange(boolean selfChange) {
    owner.refreshStates();
  }
}
