/*
 * Click listener on settings rows. Mode 0 opens the accessibility settings and posts a mode 10
 * TaskRunner, and mode 1 opens the "market" settings link. Any other mode launches a separate
 * helper app by its package name.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.action.WirelessHelper;
import app.launcher.TaskRunner;
import cn.elrerex.launcher.system.KeyMapService;

public final class LauncherClickListener implements View.OnClickListener {
    public final int mode;
    public final SettingsRowBuilder owner;

    public LauncherClickListener(SettingsRowBuilder owner, int mode) { this.mode = mode; this.owner = owner; }

    @Override public final void onClick(View view) {
        SettingsRowBuilder host = owner;
        switch (mode) {
            case 0: {
            KeyMapService.openAccessibilitySettings(host.activity);
            // The follow-up is posted through uiHandler, so it runs 300 ms after the settings
            // screen is requested rather than at once.
            host.uiHandler.postDelayed(new TaskRunner(host, 10), 300);
            break;
        }
        case 1: host.openSettingsLink("market"); break;
        default: {
            Context ctx = host.activity;
            Uri helperUri = WirelessHelper.helperUri;
            try {
                Intent intent = ctx.getPackageManager().getLaunchIntentForPackage("cn.elrerex.nethelper");
                if (intent != null) {
                    ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    // The method returns early on success; a missing package, which gives a null
                    // intent, or any thrown error falls through to the error message.
                    return;
                }
            } catch (Throwable ignored) {
            }
            host.showMessage("打不开野菜连接助手");
            break;
        }
        }
    }
}
