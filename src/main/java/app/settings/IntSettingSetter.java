/*
 * Writes a list choice into a WallpaperPanel's pending recipe; flag true targets the night field
 * and false the day field. Mode 0 maps the index through LayoutConfig.REFRESH_MINUTES into the
 * carousel interval. Any other mode treats index 1 as turning carousel shuffle on. Either way the
 * recipe is then applied through AppUtils.applyState.
 */
package app.settings;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;

import java.util.function.IntConsumer;

/** app.settings.IntSettingSetter — "列表里选一项写回偏好"的写入回调,日/夜分别写。 */
public final class IntSettingSetter implements IntConsumer {

    public final int mode;
    public final WallpaperPanel owner;
    public final boolean flag;

    public IntSettingSetter(WallpaperPanel owner, boolean flag, int mode) {
        this.mode = mode; this.owner = owner; this.flag = flag;
    }

    @Override
    public void accept(int which) {
        switch (mode) {
        case 0:
            // 刷新间隔:日/夜分别写
            RecipeStore store0 = owner.pendingGroup;
            LayoutConfig r0 = store0.getRecipe();
            // which must be a valid index into REFRESH_MINUTES; an index outside it throws before
            // anything is written.
            if (flag) r0.carouselNightMin = LayoutConfig.REFRESH_MINUTES[which];
            else r0.carouselDayMin = LayoutConfig.REFRESH_MINUTES[which];
            AppUtils.applyState(store0, store0.recipe); return;
        default:
            // 随机开关:选第 1 项即开;日/夜分别写
            RecipeStore store = owner.pendingGroup;
            LayoutConfig r = store.getRecipe();
            // Only index 1 turns shuffle on; 0 or any other index turns it off.
            if (flag) r.carouselShuffleNight = which == 1;
            else r.carouselShuffleDay = which == 1;
            AppUtils.applyState(store, store.recipe); return;
        }
    }
}
