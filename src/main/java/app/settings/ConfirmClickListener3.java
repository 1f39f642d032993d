/*
 * Performs a dialog's confirmed action, with kind selecting both the action and the type that
 * target is cast to. Kinds 0 to 3 turn on the beta channel, reset the desktop layout, reset the
 * dock accent, or reset the voice wake word. Any other kind treats target as a list of actions.
 */
package app.settings;

import android.content.DialogInterface;

import app.desktop.DesktopLayouts;
import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;

import java.util.ArrayList;

public final class ConfirmClickListener3 implements DialogInterface.OnClickListener {
  public final int kind;
  public final Object target;

  public ConfirmClickListener3(Object obj, int kind) {
    this.kind = kind;
    this.target = obj;
  }

  @Override
  final public void onClick(DialogInterface dialog, int which) {

      switch (this.kind) {
        case 0:
          ((AboutSettingsPage) this.target).setBetaChannel(true);
          return;
        case 1:
          // Replaces the recipe with the default layout built from the store's own settings, then
          // reports that factory settings were restored.
          BackupPage backupScreen = (BackupPage) this.target;
          RecipeStore recipeStore = backupScreen.pendingGroup;
          recipeStore.setRecipe(DesktopLayouts.createDefaultLayout(recipeStore.settings));
          backupScreen.showMessage("已恢复出厂配置");
          return;
        case 2:
          // Sets the accent to 0 on the live recipe, then applies it through AppUtils.applyState.
          RecipeStore recipeStore2 = (RecipeStore) ((DockSettingsPage) this.target).pendingGroup;
          recipeStore2.getRecipe().accent = 0;
          AppUtils.applyState(recipeStore2, recipeStore2.recipe);
          return;
        case 3:
          VoiceSettingsPage voiceSettingsPage = (VoiceSettingsPage) this.target;
          RecipeStore recipeStore3 = voiceSettingsPage.pendingGroup;
          // Resets the wake word, then applies, saves and notifies in that order before showing
          // the reset message and redrawing the page.
          LayoutConfig LayoutConfig = recipeStore3.getRecipe();
          LayoutConfig.word = "你好野菜";
          recipeStore3.applyRecipe(recipeStore3.recipe);
          recipeStore3.save();
          recipeStore3.notifyListeners();
          voiceSettingsPage.showMessage("唤醒词恢复成「你好野菜」");
          voiceSettingsPage.refreshActivity();
          return;
        // For list dialogs, which is the chosen item's position and indexes an ArrayList of
        // Runnables; for example, which 2 runs the third entry.
        default:
          ((Runnable) ((ArrayList) this.target).get(which)).run();
      }
    }
}
