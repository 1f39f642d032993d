/*
 * Receives an integer choice from a settings selector and applies it, with kind picking the page
 * type host is cast to and the setting changed. Kinds 2 to 4 write one field of the pending recipe
 * and apply it through AppUtils.applyState. Kind 0 sets an effect mode on its page. Kind 1 flips a
 * process-wide picture-in-picture switch. The last kind sets up weather.
 */
package app.settings;

import android.content.Context;

import app.action.MapLaunchHelper;
import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;
import app.launcher.DispatchTask;
import app.shell.ResizeCompat;

import java.util.function.IntConsumer;

public final class SettingsIntListener implements IntConsumer {
  public final int kind;
  public final SettingsRowBuilder host;

  public SettingsIntListener(SettingsRowBuilder host, int kind) {
    this.kind = kind;
    this.host = host;
  }

  @Override
  public final void accept(int value) {
    switch (this.kind) {
      case 0:
          DalroVoPage dalroVoPage = (DalroVoPage) this.host;
          dalroVoPage.getClass();
          // Value 1 selects "static"; any other value, 0 included, selects "zoom".
          dalroVoPage.effectMode = (value == 1) ? "static" : "zoom";
        dalroVoPage.refreshActivity();
        return;
      case 1:
        SetupPage setupPage = (SetupPage) this.host;
        setupPage.getClass();
        boolean pipEnabled = value == 1;
        Context ctx = ResizeCompat.appContext;
        // Nothing changes when MapLaunchHelper.isSystemUid() is true, when ResizeCompat has no app
        // context, or when the choice already matches. Otherwise the state is set in memory,
        // persisted as "pipMode" in a preferences file, and DispatchTask kind 9 is posted. The
        // page is redrawn in all cases.
        if (!MapLaunchHelper.isSystemUid())
          if (ResizeCompat.appContext != null && ResizeCompat.enabled != pipEnabled) {
            ResizeCompat.enabled = pipEnabled;
            ResizeCompat.appContext.getSharedPreferences("shizuku", 0).edit().putBoolean("pipMode", pipEnabled).apply();
            ResizeCompat.mainHandler.post(new DispatchTask(9));
          }
        setupPage.refreshActivity();
        return;
      case 2:
        RecipeStore store = ((DockSettingsPage) this.host).pendingGroup;
        store.getRecipe().quickIcon = value;
        AppUtils.applyState(store, store.recipe);
        return;
      case 3:
        RecipeStore store2 = ((DockSettingsPage) this.host).pendingGroup;
        // Choice 0 turns amapDayNight on; any other value turns it off.
        store2.getRecipe().amapDayNight = value == 0;
        AppUtils.applyState(store2, store2.recipe);
        return;
      case 4:
        RecipeStore store3 = ((DockSettingsPage) this.host).pendingGroup;
        // value indexes DockSettingsPage.scaleFactors and must be a valid index, or the array
        // access throws; for example, value 1 stores scaleFactors[1].
        store3.getRecipe().slopScale = DockSettingsPage.scaleFactors[value];
        AppUtils.applyState(store3, store3.recipe);
        return;
      default:
        DockSettingsPage dockSettingsPage = (DockSettingsPage) this.host;
        // Choice 1 opens the city picker and leaves the recipe alone. Any other choice sets
        // weather to "auto", applies, saves and notifies, then refreshes settingsStore with the
        // updated recipe.
        if (value == 1) {
          dockSettingsPage.showCityPicker();
        } else {
          RecipeStore store4 = dockSettingsPage.pendingGroup;
          store4.getRecipe().weatherMode = "auto";
          store4.applyRecipe(store4.recipe);
          store4.save();
          store4.notifyListeners();
          LayoutConfig LayoutConfig = store4.getRecipe();
          dockSettingsPage.settingsStore.refresh(LayoutConfig, true, false);
        }
    }
  }
}
