package app.launcher;

import java.util.function.Consumer;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.desktop.WidgetSpec;
import app.settings.SettingsRowBuilder;

/**
 * Takes a pick for slot {@code index}: kinds 1 and 2 put it into that home cell (a widget spec, or
 * a package that becomes one), kind 4 makes the package the app that slot opens at boot.
 */
public final class ValueConsumer implements Consumer {
    public final Object owner;
    public final int index;
    public final int kind;

    public ValueConsumer(Object owner, int index, int kind) {
        this.owner = owner;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            // Kind 4 changes the recipe in place, then applies it, saves it, tells the listeners
            // and refreshes the page, in that order.
            case 4: {
                SettingsRowBuilder page = (SettingsRowBuilder) owner;
                RecipeStore store = page.pendingGroup;
                LayoutConfig recipe = store.getRecipe();
                // A later pick for the same index replaces the earlier one.
                recipe.bootApps.put(index, (String) value);
                store.applyRecipe(store.recipe);
                store.save();
                store.notifyListeners();
                page.refreshActivity();
                return;
            }
            default: {
                // Kind 1 comes from an IndexedCallback, any other kind here from a
                // LauncherCallback; any other owner fails the cast.
                HomeMenus menus = kind == 1 ? ((IndexedCallback) owner).owner : ((LauncherCallback) owner).host;
                // A WidgetSpec is used as it is; any other value must be a package name string.
                WidgetSpec spec = value instanceof WidgetSpec ? (WidgetSpec) value : HomeMenus.specFor((String) value);
                menus.activity.applyWidgetSpec(index, spec);
            }
        }
    }
}
