/*
 * Handles taps on one row of the key-binding list, bound to that row's position in keyMaps. Kind 0
 * flips the binding's enabled flag, kind 1 opens the editor for it, and any other kind removes it.
 * Both edits go through AppUtils.applyState on the pending recipe group.
 */
package app.settings;

import android.view.View;

import app.desktop.KeyBinding;
import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;

/**
 * 按键列表项的点击，用 switch 分派。
 */
public final class ListItemClickListener implements View.OnClickListener {
    public final int kind;
    public final KeymapTaskPage host;
    public final int index;

    public ListItemClickListener(KeymapTaskPage host, int index, int kind) {
        this.kind = kind;
        this.host = host;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                // 切换启用状态
                KeymapTaskPage act = host;
                int index = this.index;
                RecipeStore layoutGroup = act.pendingGroup;
                LayoutConfig layout = layoutGroup.getRecipe();
                // index must still match the row's position in keyMaps when tapped, because the
                // toggle and the delete both look the binding up by it.
                KeyBinding rule = layout.keyMaps.get(index);
                rule.enabled = !layout.keyMaps.get(index).enabled;
                AppUtils.applyState(layoutGroup, layoutGroup.recipe);
                break;
            }
            case 1: {
                host.openKeymapEditor(index);
                break;
            }
            default: {
                // 删除这一项
                KeymapTaskPage act = host;
                int index = this.index;
                RecipeStore layoutGroup = act.pendingGroup;
                // List.remove(int) deletes by position, which shifts every later binding down by
                // one.
                layoutGroup.getRecipe().keyMaps.remove(index);
                AppUtils.applyState(layoutGroup, layoutGroup.recipe);
                break;
            }
        }
    }
}
