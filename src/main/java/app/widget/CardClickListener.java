/*
 * Handles taps on an OfflineCard: kind 0 opens the settings screen at its account category, and
 * any other kind asks the card to start its download.
 */
package app.widget;

import android.content.Intent;
import android.view.View;

import cn.elrerex.launcher.SettingsActivity;

public final class CardClickListener implements View.OnClickListener {
  public final int kind;

  public final OfflineCard owner;

  public CardClickListener(OfflineCard owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public final void onClick(final View v) {
    switch (kind) {
      case 0:
        {
          // Opens the account settings page.
          try {
            // NEW_TASK lets startActivity run from a non-Activity context; any failure is
            // swallowed and the card stays as it was.
            Intent intent =
                new Intent(owner.getContext(), SettingsActivity.class)
                    .putExtra("category", "acct")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            owner.getContext().startActivity(intent);
          } catch (Throwable ignored) {
          }
          return;
        }
      default:
        owner.startDownload();
        return;
    }
  }
}
