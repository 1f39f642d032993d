/*
 * Click handler for the immersive view's menus and edit mode, where the action code picks what a
 * button does. The actions open or close menus, apply a setting through a MultiCallback, open
 * wallpaper settings, reset the saved layout, reset state, or enter edit mode. Edit mode works on
 * copies of the saved positions and hidden set, so edits go to arrays and a set owned by the view.
 */
package launcher.ui;

import android.view.View;

import cn.elrerex.launcher.YecaiApp;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;
import app.launcher.HomeActions;
import app.settings.MultiCallback;
import app.settings.WallpaperPanel;

public final class PanelClickListener2 implements View.OnClickListener {
    public final int action;
    public final ImmersiveView owner;

    public PanelClickListener2(ImmersiveView immersiveView, int action) {
        this.action = action;
        this.owner = immersiveView;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 0:
                this.owner.showMenu(2);
                break;
            case 1:
                this.owner.showMenu(3);
                break;
            case 2:
                this.owner.hideMenu();
                break;
            case 3:
                // Actions 3, 4, 8, 9, 10 and 11 differ only in the MultiCallback code passed to
                // applySong.
                MultiCallback rowCb = new MultiCallback(3);
                this.owner.applySong(rowCb);
                break;
            case 4:
                MultiCallback textCb = new MultiCallback(7);
                this.owner.applySong(textCb);
                break;
            case 5:
                ImmersiveView view = this.owner;
                view.hideMenu();
                // The controller is reached through the gesture host's state, which must be a
                // DashboardView.
                HomeActions controller = ((DashboardView) view.gestureHost.state).actions;
                // Set before openSettings so the static selection is already in place when the
                // wallpaper page opens.
                WallpaperPanel.pendingSelection = "wall_immerse";
                controller.activity.openSettings("wall");
                break;
            case 6:
                this.owner.hideMenu();
                break;
            case 7:
                this.owner.hideMenu();
                break;
            case 8:
                MultiCallback discCb = new MultiCallback(4);
                this.owner.applySong(discCb);
                break;
            case 9:
                MultiCallback titleCb = new MultiCallback(5);
                this.owner.applySong(titleCb);
                break;
            case 10:
                MultiCallback vinylCb = new MultiCallback(8);
                this.owner.applySong(vinylCb);
                break;
            case 11:
                MultiCallback spreadCb = new MultiCallback(6);
                this.owner.applySong(spreadCb);
                break;
            case 12:
                // Clears the saved positions in both maps and the hidden set, applies the recipe,
                // then refreshes the owner's cached copy.
                ImmersiveView owner = this.owner;
                RecipeStore engine = YecaiApp.instance.ruleEngine;
                LayoutConfig recipe = engine.getRecipe();
                recipe.immersePos.clear();
                recipe.immersePosPort.clear();
                recipe.immerseHidden.clear();
                AppUtils.applyState(engine, engine.recipe);
                owner.cachedSettings = YecaiApp.instance.ruleEngine.getRecipe();
                // positions is non-null only while editing; the working copy is then reset to each
                // part's normalized center computed after the reset, and every part is shown
                // again.
                if (owner.positions != null) {
                    for (String part : LayoutConfig.CARD_PARTS) {
                        float[] center = owner.getNormalizedCenter(part);
                        owner.positions.put(part, center);
                    }
                    owner.hiddenViews.clear();
                }
                owner.relayoutElements();
                owner.rebuildMenu();
                break;
            case 13:
                this.owner.resetState();
                break;
            default:
                // Entering edit mode: each position is cloned and the hidden set copied, so edits
                // go to arrays and a set owned by the view.
                ImmersiveView panel = this.owner;
                LinkedHashMap<String, float[]> map = new LinkedHashMap<>();
                for (String part : LayoutConfig.CARD_PARTS) {
                    float[] center = panel.getPosition(part).clone();
                    map.put(part, center);
                }
                panel.hiddenViews = new LinkedHashSet<>(panel.getSettings().immerseHidden);
                panel.positions = map;
                panel.editMode = true;
                panel.editOverlay.setVisibility(View.VISIBLE);
                panel.showMenu(4);
                panel.relayoutElements();
                break;
        }
    }
}
