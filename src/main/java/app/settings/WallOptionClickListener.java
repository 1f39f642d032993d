/*
 * Click handler for wallpaper panel options, where action picks the behaviour and flag carries the
 * day/night choice or an on/off state. Actions 0, 3 and 4 all open the carousel page for the
 * chosen half. Others commit the carousel, ask whether to add an image or a video, toggle a
 * section, switch dark mode, set the home wallpaper, or start adding an item.
 */
package app.settings;

import android.view.View;

import java.util.HashSet;

import app.desktop.LayoutConfig;
import app.ui.WallpaperRenderer;
import cn.elrerex.launcher.SettingsActivity;

public final class WallOptionClickListener implements View.OnClickListener {
    public final int action;
    public final WallpaperPanel host;
    public final boolean flag;

    public WallOptionClickListener(WallpaperPanel host, boolean flag, int action) {
        this.action = action;
        this.host = host;
        this.flag = flag;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                WallpaperPanel host = this.host;
                // nightActive is set before the carousel page is opened.
                host.nightActive = flag;
                host.openPage("wall_carousel");
                break;
            }
            case 1: {
                WallpaperPanel host = this.host;
                LayoutConfig config = host.pendingGroup.getRecipe();
                SettingsActivity activity = host.activity;
                boolean enabled = flag;
                // The carousel is committed, and the page switched, only when at least one
                // wallpaper is available for that half; otherwise a message is shown and the page
                // stays.
                if (WallpaperRenderer.getAvailableWallpapers(activity, config, enabled).isEmpty())
                    host.showMessage("\u5148\u52fe\u51e0\u5f20");
                else {
                    host.commitWallpaper("carousel", enabled);
                    host.openPage("wall");
                }
                break;
            }
            case 2: {
                WallpaperPanel host = this.host;
                // The two-item list and flag go to ModeClickListener, which receives the tapped
                // position.
                host.viewBuilder.createDialog().setTitle("\u6dfb\u52a0\u56fe\u7247\u8fd8\u662f\u89c6\u9891\uff1f")
                        .setItems(new String[]{
                                "\u56fe\u7247",
                                "\u89c6\u9891\uff08\u9759\u97f3\u64ad\u653e\uff0c\u5efa\u8bae 1080p \u4ee5\u5185\u3001\u5341\u51e0\u79d2\uff09"
                        }, new ModeClickListener(host, flag, 2))
                        .show();
                break;
            }
            case 3: {
                WallpaperPanel host = this.host;
                host.nightActive = flag;
                host.openPage("wall_carousel");
                break;
            }
            case 4: {
                WallpaperPanel host = this.host;
                host.nightActive = flag;
                host.openPage("wall_carousel");
                break;
            }
            case 5: {
                SettingsRowBuilder host = this.host;
                HashSet expandedKeys = host.expandedKeys;
                // flag true removes "wallMine" from expandedKeys and false adds it, and the page
                // is then rebuilt.
                if (flag) expandedKeys.remove("wallMine");
                else expandedKeys.add("wallMine");
                host.refreshActivity();
                break;
            }
            case 6: {
                WallpaperPanel host = this.host;
                boolean darkMode = host.darkMode;
                boolean enabled = flag;
                // Refreshes only when the value changes, so a tap on the mode already active does
                // nothing.
                if (darkMode != enabled) {
                    host.darkMode = enabled;
                    host.refreshActivity();
                }
                break;
            }
            case 7: {
                WallpaperPanel host = this.host;
                host.getClass();
                boolean on = flag;
                // true sets the "home" wallpaper key and false passes an empty key.
                host.setWallpaper(on ? "home" : "", on);
                break;
            }
            default: {
                WallpaperPanel host = this.host;
                // Clears dayMode, then picks the pending key by flag ("wall_immerse" when true,
                // "wall_garden" otherwise) before calling onAddClick(false).
                host.dayMode = false;
                host.pendingKey = flag ? "wall_immerse" : "wall_garden";
                host.onAddClick(false);
                break;
            }
        }
    }
}
