/*
 * Handles a click on one item of the dock settings page, acting on the owner's pending RecipeStore
 * according to the kind code given at construction. Kind 0 drops the item's key from the recipe's
 * appDpi map and reapplies state. Any other kind moves slots from the floating-map package onto
 * itemKey, then applies, saves, notifies and refreshes the page.
 */
package app.settings;

import android.view.View;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.desktop.WidgetSpec;
import app.launcher.AppUtils;

public final class ItemClickListener implements View.OnClickListener {
    public final int kind;
    public final DockSettingsPage owner;
    public final String itemKey;

    public ItemClickListener(DockSettingsPage page, String key, int kindCode) {
        kind = kindCode;
        owner = page;
        itemKey = key;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                RecipeStore pending;
                pending = owner.pendingGroup;
                // Removing a key that is absent leaves the map unchanged. AppUtils.applyState then
                // receives the same pending store and its recipe.
                pending.getRecipe().appDpi.remove(itemKey);
                AppUtils.applyState(pending, pending.recipe);
                break;
            }
            default: {
                DockSettingsPage owner;
                RecipeStore pending;
                owner = this.owner;
                pending = owner.pendingGroup;
                String mapPkg;
                String targetPkg;
                {
                    LayoutConfig recipe = pending.getRecipe();
                    mapPkg = recipe.floatMapPkg;
                    // A null floatMapPkg becomes "", so the equals test below matches only slots
                    // whose package is the empty string.
                    if (mapPkg == null) {
                        mapPkg = "";
                    }
                    targetPkg = itemKey;
                    // The field is cleared even when itemKey is null; in that case no slot is
                    // rewritten.
                    recipe.floatMapPkg = "";
                    if (targetPkg != null) {
                        // Every package slot equal to the old package is replaced, e.g. two slots
                        // holding the old package both become WidgetSpec.forPackage(itemKey). Null
                        // and non-package slots stay as they are.
                        for (int i = 0; i < recipe.slots.length; i++) {
                            WidgetSpec spec = recipe.slots[i];
                            if (spec != null && spec.isPackage() && spec.pkg.equals(mapPkg)) {
                                recipe.slots[i] = WidgetSpec.forPackage(targetPkg);
                            }
                        }
                    }
                }
                // Apply, save, notify and refresh run in this order once the slots are rewritten.
                pending.applyRecipe(pending.recipe);
                pending.save();
                pending.notifyListeners();
                owner.refreshActivity();
                break;
            }
        }
    }
}
