/*
 * Handles a dialog button by opening the system screen for installing from unknown sources, using
 * the intent from MapLaunchHelper.unknownSourcesIntent; every kind takes the same path.
 */
package app.settings;

import android.content.DialogInterface;

import app.action.MapLaunchHelper;

public final class UnknownSourcesClickListener implements DialogInterface.OnClickListener {

    /**
     * Set per listener instance; kind 0, kind 1 and all other kinds start the same intent.
     */
    public final int kind;
    public final ToolsSettingsPage page;

    public UnknownSourcesClickListener(ToolsSettingsPage page, int kind) {
        this.kind = kind;
        this.page = page;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                ToolsSettingsPage page0 = this.page;
                try {
                    page0.activity.startActivity(MapLaunchHelper.unknownSourcesIntent(page0.activity));
                } catch (Exception e) {
                    page0.showMessage("打不开这个设置，到「系统与工具 → 权限」里开");
                }
                return;
            case 1:
                ToolsSettingsPage page1 = this.page;
                try {
                    page1.activity.startActivity(MapLaunchHelper.unknownSourcesIntent(page1.activity));
                } catch (Exception e) {
                    page1.showMessage("打不开这个设置，到「系统与工具 → 权限」里开");
                }
                return;
            default:
                ToolsSettingsPage target = this.page;
                try {
                    target.activity.startActivity(MapLaunchHelper.unknownSourcesIntent(target.activity));
                } catch (Exception e) {
                    target.showMessage("打不开这个设置，到「系统与工具 → 权限」里开");
                }
                return;
        }
    }
}
