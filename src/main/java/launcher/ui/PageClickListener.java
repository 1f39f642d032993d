/*
 * Click handler whose mode, fixed at construction, picks one of four actions on a DashboardView,
 * each keyed by tag. The actions are: hide the option bar and set the tag's show flag, apply the
 * picked tint, clear the tint, or choose the lyric scene.
 */
package launcher.ui;

import android.view.View;

import cn.elrerex.launcher.YecaiApp;

import app.desktop.LyricStyle;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;

/**
 * 页面上按 mode 区分的点击处理：0 关闭提示并记住，1 应用已选颜色，
 * 2 清除颜色，其余为选择歌词样式。
 */
public final class PageClickListener implements View.OnClickListener {

    public final int mode;
    public final DashboardView page;
    public final String tag;

    public PageClickListener(DashboardView page, String tag, int mode) {
        this.mode = mode;
        this.page = page;
        this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0: {
                page.optionBar.setVisibility(View.GONE);
                RecipeStore store = page.actions.activity.recipeStore;
                // Turn the widget with this tag back on and save.
                store.getRecipe().shows.put(tag, Boolean.TRUE);
                AppUtils.applyState(store, store.recipe);
                break;
            }
            case 1:
                // The picked colour is read before the picking slot is cleared, and the picker is
                // closed only after the tint is applied.
                int color = page.pickedColor;
                page.pickingSlot = null;
                page.actions.setTintColor(tag, color);
                page.showColorPicker(false);
                break;
            case 2:
                // A tint of 0 is what clearing means here. The page then has DelayedTask mode 7
                // posted to run on a later pass of the UI thread.
                page.actions.setTintColor(tag, 0);
                page.post(new DelayedTask(page, 7));
                break;
            default: {
                RecipeStore store = YecaiApp.instance.ruleEngine;
                // This branch edits the app-wide ruleEngine recipe. It reads lyricLook back after
                // applyState, so the lyric view gets the style as stored.
                store.getRecipe().lyricLook.scene = tag;
                AppUtils.applyState(store, store.recipe);
                LyricStyle style = YecaiApp.instance.ruleEngine.getRecipe().lyricLook;
                page.lyricView.setLook(style);
                page.showThemeChooser();
                break;
            }
        }
    }
}
