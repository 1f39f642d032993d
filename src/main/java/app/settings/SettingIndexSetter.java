/*
 * Writes a list index into a WallpaperPanel's pending recipe according to mode, then applies it
 * through AppUtils.applyState. Mode 0 maps the index through WallpaperPanel.DIM_STEPS into
 * wallpaperDim. Mode 1 stores the index itself in wallpaperNightDim. Any other mode maps it
 * through LayoutConfig.BLUR_MODES into wallMusicFit.
 */
package app.settings;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;

import java.util.function.IntConsumer;

/** app.settings.SettingIndexSetter — "列表里选一项写回偏好"的写入回调。 */
public final class SettingIndexSetter implements IntConsumer {

    public final int mode;
    public final WallpaperPanel owner;

    public SettingIndexSetter(WallpaperPanel owner, int mode) {
        this.mode = mode; this.owner = owner;
    }

    @Override
    public void accept(int i) {
        switch (mode) {
        case 0:
            // 背景遮罩:索引→实值
            RecipeStore store0 = owner.pendingGroup;
            // An index outside DIM_STEPS throws before anything is written; the same holds for
            // BLUR_MODES below.
            store0.getRecipe().wallpaperDim = WallpaperPanel.DIM_STEPS[i];
            AppUtils.applyState(store0, store0.recipe); return;
        case 1:
            // 背景遮罩(夜):直接写索引
            RecipeStore store1 = owner.pendingGroup;
            store1.getRecipe().wallpaperNightDim = i;
            AppUtils.applyState(store1, store1.recipe); return;
        default:
            // 处理模式
            RecipeStore store2 = owner.pendingGroup;
            store2.getRecipe().wallMusicFit = LayoutConfig.BLUR_MODES[i];
            AppUtils.applyState(store2, store2.recipe); return;
        }
    }
}
