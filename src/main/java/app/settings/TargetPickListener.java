package app.settings;

import android.view.View;

import java.util.function.Function;

import app.desktop.LaunchAction;
import app.desktop.PermissionWizard;

/**
 * The target rows of the action editor: kind 0 picks the Bluetooth device of a LaunchAction, 1
 * its WIFI network; the pick goes into param (and paramName) and onChange is applied to the action.
 */
public final class TargetPickListener implements View.OnClickListener {
    /**
     * wizard.ctx must be a SettingsRowBuilder, because the WIFI branch casts it to one.
     */
    public final PermissionWizard wizard;
    public final LaunchAction action;
    public final Function onChange;
    public final int kind;

    public TargetPickListener(PermissionWizard wizard, LaunchAction action, Function onChange, int kind) {
        this.wizard = wizard;
        this.action = action;
        this.onChange = onChange;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        // The lambdas capture this local, so both callbacks write into the same action object.
        LaunchAction a = action;
        if (kind == 0) {
            // The device callback hands on {address, name}; "任意设备" gives two empty strings.
            wizard.pickBluetoothDevice(a, picked -> {
                // The picker must hand on a String[] with at least two entries: address first,
                // then name.
                String[] d = (String[]) picked;
                a.param = d[0];
                a.paramName = d[1];
                // The result of onChange is passed back as the Bluetooth callback's return value.
                return onChange.apply(a);
            });
            return;
        }
        // Only wifi_connect needs a named network; the other actions may keep the current one ("").
        ImagePicker.showWifiChooser((SettingsRowBuilder) wizard.ctx, "选网络", !"wifi_connect".equals(a.action), ssid -> {
            a.param = (String) ssid;
            onChange.apply(a);
        });
    }
}
