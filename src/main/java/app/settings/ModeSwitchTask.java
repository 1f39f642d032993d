package app.settings;

import app.desktop.RecipeStore;
import app.launcher.AppUtils;

/**
 * Writes a dock action for one dock slot and applies the changed recipe.
 */
public final class ModeSwitchTask implements Runnable {
  public final DockSettingsPage owner;
  public final int index;   // dock slot for this row
  /** Selects which dock action is written to the slot. */
  public final int kind;

  public ModeSwitchTask(DockSettingsPage owner, int index, int kind) {
    this.owner = owner; this.index = index; this.kind = kind;
  }

  @Override
  public void run() {
    switch (kind) {
      // Every case writes into the same slot index and then applies the recipe, so the change
      // takes effect at once. Only the action string differs between cases.
      case 0: { RecipeStore rs = owner.pendingGroup; rs.getRecipe().setDockApp("@swap", index); AppUtils.applyState(rs, rs.recipe); return; }
      case 1: { RecipeStore rs = owner.pendingGroup; rs.getRecipe().setDockApp("@single", index); AppUtils.applyState(rs, rs.recipe); return; }
      case 2: { RecipeStore rs = owner.pendingGroup; rs.getRecipe().setDockApp("@syshome", index);   AppUtils.applyState(rs, rs.recipe); return; }
      case 3: { RecipeStore rs = owner.pendingGroup; rs.getRecipe().setDockApp("@recipes", index); AppUtils.applyState(rs, rs.recipe); return; }
      case 4: { RecipeStore rs = owner.pendingGroup; rs.getRecipe().setDockApp("@voice", index);     AppUtils.applyState(rs, rs.recipe); return; }
      // Any kind outside 0 to 4 writes an empty action, which clears the slot.
      default: { RecipeStore rs = owner.pendingGroup; rs.getRecipe().setDockApp("", index); AppUtils.applyState(rs, rs.recipe); return; }
    }
  }
}
