/*
 * Forwards each broadcast to a method on one target object, chosen by an integer kind fixed at
 * construction, with the target cast to that kind's type. Most kinds ignore the intent and just
 * trigger a refresh. Kind 0 reads the package name from the intent data, kind 4 branches on the
 * action, and kind 5 turns the action into a screen-on flag.
 */
package app.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.action.CacheEntry;
import app.action.ToolInfo;
import app.action.ToolRegistry;
import app.settings.ToolsSettingsPage;
import app.voice.StateTask;
import app.voice.VoiceController;
import app.widget.ClockView;
import app.widget.ParkingCard;
import app.widget.QuickSettingsPanel;
import app.widget.ShortcutPanel;
import launcher.ui.DashboardView;
import launcher.ui.DockPanel;
import launcher.ui.StatusBarView;

import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.YecaiApp;

public final class EventReceiver extends BroadcastReceiver {
    /**
     * 0 to 8 have their own cases; any other value treats the target as a ShortcutPanel.
     */
    public final int kind;
    public final Object target;

    public EventReceiver(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Object obj = this.target;
        switch (kind) {
            case 0:
                // For a "package:" data URI the scheme-specific part is the package name; with no
                // data the empty string matches no tool.
                String schemeSpecificPart = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : "";
                SettingsActivity settingsActivity = (SettingsActivity) obj;
                ((ToolsSettingsPage) settingsActivity.getPage(ToolsSettingsPage.class)).getClass();
                ToolInfo[] toolInfoArr = ToolRegistry.tools;
                boolean loadedInfo = false;
                // Checks the first ten registry tools. Each match resets its cached state so the
                // tool's name and load state are filled again later.
                for (int i = 0; i < 10; i++) {
                    if (toolInfoArr[i].packageName.equals(schemeSpecificPart)) {
                        CacheEntry state = ToolRegistry.getState(schemeSpecificPart);
                        state.loaded = false;
                        state.name = null;
                        loadedInfo = true;
                    }
                }
                // The list is refreshed only when a tool matched and the settings activity is
                // showing one of the three listed pages.
                if (loadedInfo && ("market".equals(settingsActivity.currentTitle) || "dalrovo".equals(settingsActivity.currentTitle) || "voice".equals(settingsActivity.currentTitle))) {
                    settingsActivity.refreshList();
                    return;
                }
                return;
            case 1:
                ((YecaiApp) obj).initialize();
                return;
            case 2:
                ((DockPanel) obj).updateTime();
                return;
            case 3:
                ((DashboardView) obj).updateClock();
                return;
            case 4:
                StatusBarView statusBar = (StatusBarView) obj;
                if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
                    statusBar.showBattery(intent);
                    return;
                }

                if ("android.net.wifi.RSSI_CHANGED".equals(intent.getAction())) {
                    // A missing extra arrives as Integer.MIN_VALUE. The computed level is always
                    // stored, but the icon is redrawn only while Wi-Fi is connected.
                    int rssi = intent.getIntExtra("newRssi", Integer.MIN_VALUE);
                    statusBar.wifiLevel = StatusBarView.computeWifiLevel(statusBar, rssi);
                    if (statusBar.wifiConnected) {
                        StatusBarView.applyWifi(statusBar, true);
                    }
                    return;
                }
                // Any other action, such as a time tick, only updates the clock.
                statusBar.updateTime();
                return;
            case 5:
                // Only SCREEN_ON gives true; any other action, including SCREEN_OFF, gives false.
                // The StateTask is posted to the controller's main handler.
                boolean screenOn = "android.intent.action.SCREEN_ON".equals(intent.getAction());
                ((VoiceController) obj).mainHandler.post(new StateTask(this, screenOn, 1));
                return;
            case 6:
                ((ClockView) obj).updateTexts();
                return;
            case 7:
                ((ParkingCard) obj).refreshButtons();
                return;
            case 8:
                ((QuickSettingsPanel) obj).refreshStates();
                return;
            default:
                ((ShortcutPanel) obj).relayout(false);
        }
    }
}
