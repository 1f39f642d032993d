/*
 * Click handler with two roles chosen by mode. Modes 0 and 1 pass a wallpaper choice name and two
 * flags to the wallpaper panel. The other mode works on the dock page's pending layout. It either
 * switches straight to a filled canvas, or checks the effective screen orientation. It then either
 * sets the application's configured flag and finishes the settings activity, or explains how to
 * rotate the device or change the orientation setting.
 */
package app.settings;

import android.view.View;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;
import cn.elrerex.launcher.YecaiApp;
import layout.CanvasLayout;

/** 壁纸选项点击（mode 0/1）与画布方向入口（其他 mode：方向对得上才去画，否则提示先转屏或改方向设置） */
public final class OrientationToggleListener implements View.OnClickListener {
    public final int mode;
    public final SettingsRowBuilder target;
    public final boolean checked;
    /**
     * Holds a choice name in modes 0 and 1 and a canvas layout in the other mode. onClick casts it
     * back according to mode.
     */
    public final Object data;
    public final boolean reverse;

    public OrientationToggleListener(WallpaperPanel target, boolean checked, String name, boolean reverse, int mode) {
        this.mode = mode;
        this.target = target;
        this.checked = checked;
        this.data = (Object) name;
        this.reverse = reverse;
    }

    public OrientationToggleListener(DockSettingsPage target, CanvasLayout portrait, boolean wantPortrait, boolean reverse) {
        this.mode = 2;
        this.target = target;
        this.data = portrait;
        this.checked = wantPortrait;
        this.reverse = reverse;
    }

    @Override public void onClick(View v) {
        switch (mode) {
            case 0: case 1: {
                WallpaperPanel wp = (WallpaperPanel) target;
                boolean want = checked;
                wp.applyChoice((String) data, want, reverse);
                break;
            }
            default: {
                DockSettingsPage dp = (DockSettingsPage) target;
                RecipeStore d = dp.pendingGroup;
                CanvasLayout portrait = (CanvasLayout) data;
                // In this mode the wanted orientation comes from the reverse field. The checked
                // field, filled from the constructor's wantPortrait argument, only controls the
                // direct switch below.
                boolean wantPortrait = reverse;
                // A canvas with boxes and checked set to false is applied at once: snapshot the
                // current layout, apply that orientation's canvas, switch to it, hand the recipe
                // to applyState, then stop.
                if (portrait != null && !portrait.boxes.isEmpty() && !checked) {
                    LayoutConfig c = d.getRecipe();
                    c.snapshotLayout(wantPortrait);
                    c.applyCanvas(c.canvasOf(wantPortrait), wantPortrait); c.switchLayout(wantPortrait);
                    AppUtils.applyState(d, d.recipe);
                    break;
                }
                LayoutConfig c = d.getRecipe();
                boolean auto = "auto".equals(c.orientation);
                // A fixed portrait or landscape setting decides the orientation. Any other value,
                // such as auto, falls back to the device's current configuration, where 1 is
                // Configuration.ORIENTATION_PORTRAIT.
                boolean now = "portrait".equals(c.orientation) || !"landscape".equals(c.orientation) && dp.activity.getResources().getConfiguration().orientation == 1;
                if (now == wantPortrait) {
                    YecaiApp.instance.configured = true;
                    dp.activity.finish();
                } else
                    dp.showMessage(!auto
                            ? (wantPortrait ? "桌面现在固定横屏，竖屏的画布要先到「外观 → 屏幕 → 方向」改成固定竖屏再画" : "桌面现在固定竖屏，横屏的画布要先到「外观 → 屏幕 → 方向」改成固定横屏再画")
                            : (wantPortrait ? "竖屏的画布要在屏幕竖着的时候画：转成竖屏再来" : "横屏的画布要在屏幕横着的时候画：转成横屏再来"));
                break;
            }
        }
    }
}
