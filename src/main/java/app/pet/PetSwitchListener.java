/*
 * Account listener that acts only when the logged-in state flips. lastState is a one-element array
 * holding the last seen hasToken value. On a flip it clears cloudState and the "foreign", "skip"
 * and "enabled" prefs, and on login it also schedules a sync.
 */
package app.pet;

import android.content.Context;

import app.net.AccountListener;
import app.net.AccountStore;

public final class PetSwitchListener implements AccountListener {
   public final AccountStore source;
   public final boolean[] lastState;
   public final Context context;

   @Override
   public final void onAccountChanged() {
      AccountStore account = source;
      boolean[] prev = lastState;
      Context context = this.context;
      boolean logged = account.hasToken();
      if (logged != prev[0]) {
         prev[0] = logged;
         PetCloudSync.cloudState = null;
         PetCloudSync.getPrefs(context).edit().remove("foreign").remove("skip").remove("enabled").apply();
         if (logged) {
            PetCloudSync.scheduleSync(context);
         }
      }
   }

   public PetSwitchListener(AccountStore account, boolean[] last, Context context) {
      source = account;
      lastState = last;
      this.context = context;
   }
}
