package app.settings;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;
import app.net.ErrorCallback;
import app.net.ResultCallback;
import app.ui.WallpaperRenderer;
import cn.elrerex.launcher.SettingsActivity;

/**
 * Callback for the wallpaper panel. With {@code kind} 0 it receives the result of the
 * wallpaper-adjust screen; with any other value it receives the picked day/night wallpaper paths.
 * Save failures are reported through {@link #onError(String, Exception)}.
 */
public final class SettingsCallback implements ResultCallback, ErrorCallback {
  public final WallpaperPanel owner;
  /** 0: wallpaper-adjust result; otherwise: picked wallpaper paths. */
  public final int kind;

  public SettingsCallback(WallpaperPanel owner, int kind) { this.owner = owner; this.kind = kind; }

  @Override
  public void accept(Object value) {
    switch (kind) {
      // The value is cast to Boolean and unboxed, so anything other than a non-null Boolean throws
      // here.
      case 0: {
        Boolean v = (Boolean) value;
        SettingsRowBuilder s = owner;
        if (!v) return;
        // The cache is cleared only when the host activity's key is "wall_adjust", so the redrawn
        // screen renders the wallpaper again rather than reusing cached bitmaps.
        if ("wall_adjust".equals(((SettingsActivity) s.host).currentTitle)) { WallpaperRenderer.clearCache(); s.refreshActivity(); }
        return;
      }
      default: {
        String[] r = (String[]) value;
        SettingsRowBuilder s = owner;
        // r[0] is the day path and r[1] the night path. Either may be null, and if both are null
        // nothing is written or applied.
        if (r[0] == null && r[1] == null) return;
        RecipeStore rs = s.pendingGroup;
        LayoutConfig rec = rs.getRecipe();
        // A path replaces a wallpaper only while that wallpaper is set to "custom". Other choices
        // stay as they are even when a path comes back.
        if (r[0] != null && "custom".equals(rec.wallpaperDay)) rec.wallpaperDay = r[0];
        if (r[1] != null && "custom".equals(rec.wallpaperNight)) rec.wallpaperNight = r[1];
        AppUtils.applyState(rs, rs.recipe);
        return;
      }
    }
  }
  @Override
  public void onError(String context, Exception cause) {
    owner.viewBuilder.createDialog()
        .setTitle("存不进去").setMessage(context).setPositiveButton("知道了", null).show();
  }
}
