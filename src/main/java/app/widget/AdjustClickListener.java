/*
 * Click handler for a QuickSettingsPanel that acts on one key: kind 0 calls setOption with -1,
 * kind 1 calls it with +1, and any other kind passes the key to onTileClick.
 */
package app.widget;

import android.view.View;

public final class AdjustClickListener implements View.OnClickListener {
  public final int kind;

  public final QuickSettingsPanel owner;

  public final String key;

  public AdjustClickListener(QuickSettingsPanel owner, String key, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.key = key;
  }

  @Override
  public final void onClick(final View v) {
    switch (kind) {
      case 0:
        owner.setOption(key, -1);
        return;
      case 1:
        owner.setOption(key, 1);
        return;
      default:
        owner.onTileClick(key);
        return;
    }
  }
}
