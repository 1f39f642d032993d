/*
 * Click handler for the wallpaper panel where the mode chosen at construction decides the action.
 * It can open pages or settings links, commit or set a wallpaper by key, launch the system
 * wallpaper picker, or build a chooser dialog. Every branch goes through the owner panel, so the
 * listener keeps no state of its own.
 */
package app.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import app.ui.MediaItem;
import app.ui.WallpaperRenderer;
import app.ui.WallpaperUtils;

import java.util.ArrayList;

public final class MenuClickListener implements View.OnClickListener {
    public final WallpaperPanel owner;
    public final int mode;
    
    public MenuClickListener(WallpaperPanel owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    public final void onClick(View view) {
        // Modes 0, 1 and 2 behave the same, reopening the page under the panel's current key.
        switch (mode) {
            case 0: {
                WallpaperPanel wallpaperPanel0 = owner;
                wallpaperPanel0.openPage(wallpaperPanel0.currentKey);
                return;
            }
            case 1: {
                WallpaperPanel wallpaperPanel0 = owner;
                wallpaperPanel0.openPage(wallpaperPanel0.currentKey);
                return;
            }
            case 2: {
                WallpaperPanel wallpaperPanel0 = owner;
                wallpaperPanel0.openPage(wallpaperPanel0.currentKey);
                return;
            }
            case 3: {
                WallpaperPanel wallpaperPanel0 = owner;
                wallpaperPanel0.commitWallpaper("follow", true);
                return;
            }
            case 4: {
                WallpaperPanel wallpaperPanel0 = owner;
                wallpaperPanel0.openSettingsLink("garden");
                return;
            }
            case 5: {
                WallpaperPanel wallpaperPanel0 = owner;
                wallpaperPanel0.openSettingsLink("dock");
                return;
            }
            // Builds two parallel lists where index i of keys matches index i of names, so the
            // dialog's selected position maps straight to a key. The lists hold six built-in
            // textures as "builtin:" plus the texture number, then "none", then one "lib:" plus
            // source path per library item.
            case 6: {
                WallpaperPanel wallpaperPanel0 = owner;
                final ArrayList<String> keys = new ArrayList<>();
                ArrayList<String> names = new ArrayList<>();
                int[] textureOrder = WallpaperRenderer.textureOrder;
                // Only the first six entries of textureOrder are read, so it must hold at least
                // six values that are valid indexes into textureNames.
                for (int i = 0; i < 6; i++) {
                    int texture = textureOrder[i];
                    keys.add("builtin:" + texture);
                    names.add(WallpaperRenderer.textureNames[texture]);
                }
                keys.add("none");
                names.add("不用壁纸");
                // Library items come after the fixed choices, so their rows start at position 7.
                // Each label is taken from the panel for the same key that is later handed back
                // through the listener with code 19.
                java.util.List<MediaItem> library = WallpaperUtils.loadItems(wallpaperPanel0.activity);
                for (MediaItem m : library) {
                    String k = "lib:" + m.sourcePath;
                    keys.add(k);
                    names.add(wallpaperPanel0.labelOf(k));
                }
                (wallpaperPanel0.viewBuilder.createDialog()
                        .setTitle("没在放歌时用哪张"))
                        .setItems(names.toArray(new String[0]), new DialogClickListener3(19, wallpaperPanel0, keys)).show();
                return;
            }
            case 7: {
                WallpaperPanel wallpaperPanel0 = owner;
                // When no activity handles the set-wallpaper intent, or starting it is refused, a
                // message is shown instead of letting the exception escape.
                try {
                    wallpaperPanel0.activity.startActivity(
                            new Intent(Intent.ACTION_SET_WALLPAPER));
                } catch (ActivityNotFoundException | SecurityException ignored) {
                    wallpaperPanel0.showMessage("这台机器没有系统的换壁纸页面");
                }
                return;
            }
            case 8: {
                WallpaperPanel wallpaperPanel0 = owner;
                wallpaperPanel0.openPage("wall_garden");
                return;
            }
            case 9: {
                WallpaperPanel wallpaperPanel0 = owner;
                wallpaperPanel0.openPage("wall_immerse");
                return;
            }
            case 10: {
                WallpaperPanel wallpaperPanel0 = owner;
                wallpaperPanel0.openSettingsLink("theme");
                return;
            }
            // Any mode above 10 sets the "cover" wallpaper.
            default: {
                WallpaperPanel wallpaperPanel0 = owner;
                wallpaperPanel0.setWallpaper("cover", true);
                return;
            }
        }
    }
}
