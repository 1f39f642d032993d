package app.launcher;

import app.action.MapLaunchHelper;
import app.desktop.LayoutConfig;
import app.desktop.RecipeListener;
import cn.elrerex.launcher.YecaiApp;

/**
 * YecaiApp's layout listeners: kind 0 re-applies the config, kind 1 brings the map's day/night
 * theme in line with the changed settings.
 */
public final class LaunchCallback implements RecipeListener {
    public final YecaiApp app;
    public final int kind;

    public LaunchCallback(YecaiApp app, int kind) {
        this.app = app;
        this.kind = kind;
    }

    @Override
    public void onRecipeChanged(LayoutConfig recipe) {
        // Any kind other than 0 takes the theme branch, which does not read recipe.
        if (kind == 0) {
            app.applyConfig(recipe);
        } else {
            MapLaunchHelper.syncTheme(app, false);
        }
    }
}
