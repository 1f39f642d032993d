/*
 * Handles clicks on the dock settings page. Kind 0 opens the city picker. Any other kind asks the
 * settings store to refresh weather from the pending recipe and shows a message that the refresh
 * is running.
 */
package app.settings;

import android.view.View;

import app.desktop.LayoutConfig;

public final class WeatherRefreshClick implements View.OnClickListener {
    public final DockSettingsPage page;
    public final int kind;

    public WeatherRefreshClick(DockSettingsPage dockSettingsPage, int i) {
        this.kind = i;
        this.page = dockSettingsPage;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.page.showCityPicker();
                return;
            default:
                DockSettingsPage dockSettingsPage = this.page;
                LayoutConfig layoutConfig = dockSettingsPage.pendingGroup.getRecipe();
                dockSettingsPage.settingsStore.refresh(layoutConfig, true, false);
                dockSettingsPage.showMessage("正在刷新天气…");
                return;
        }
    }
}
