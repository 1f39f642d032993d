/*
 * Handles clicks on the keymap task page: kind 0 drops the pending edit and opens the tasks page,
 * kinds 1 and 2 open system permission screens, and any other kind opens the task editor with -1.
 */
package app.settings;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import cn.elrerex.launcher.SettingsActivity;

public final class SettingsClickListener3 implements View.OnClickListener
{
    public final int kind; public final KeymapTaskPage owner;
    public SettingsClickListener3(final KeymapTaskPage owner, final int kind)
    { this.owner = owner; this.kind = kind; }
    @Override
    public final void onClick(final View view)
    {
        final KeymapTaskPage self = this.owner;
        switch (this.kind)
        {
            case 0: self.pendingEdit = null; self.openPage("tasks"); break;
            case 1: SettingsClickListener3.openUsageAccessSettings(self); break;
            case 2: SettingsClickListener3.openOverlaySettings(self); break;
            default: self.openTaskEditor(-1); break;
        }
    }
    private static void openOverlaySettings(final KeymapTaskPage self)
    {
        final SettingsActivity activity = self.activity;
        try
        {
            // The package: URI sends the user to this app's entry, and 268435456 is
            // FLAG_ACTIVITY_NEW_TASK.
            activity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName())).addFlags(268435456));
        }
        catch (final Exception ignored1)
        {
            // Some devices have no such screen and startActivity throws; the message then tells
            // the user to grant the permission in system settings.
            self.showMessage("这台车机打不开悬浮窗设置页，到系统设置里给野菜开「显示在其他应用上层」");
        }
    }
    private static void openUsageAccessSettings(final KeymapTaskPage self)
    { try { self.activity.startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS").addFlags(268435456)); } catch (final Exception ignored1) { self.showMessage("这台车机打不开「使用情况访问」设置页，到系统设置里搜一下「使用情况」"); } }
}
