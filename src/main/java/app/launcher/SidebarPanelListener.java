/*
 * Sidebar panel callbacks: picking an app closes the open sidebar overlay without an animation
 * flag and launches the app fullscreen, and an app-menu request opens the activity's app menu with
 * -1 as its second argument.
 */
package app.launcher;

import cn.elrerex.launcher.HomeActivity;
import launcher.ui.PanelListener;

public final class SidebarPanelListener implements PanelListener {
    public final HomeOverlay host;

    public SidebarPanelListener(HomeOverlay host) {
        this.host = host;
    }

    @Override
    public void onPick(String pkg) {
        HomeOverlay overlay = host;
        HomeActivity activity = overlay.activity;
        if (activity.sidebarOpen) {
            overlay.hide(false);
        }
        activity.launchFullscreen(pkg);
    }

    @Override
    public void onAppMenu(String pkg) {
        HomeActivity activity = host.activity;
        activity.menus.showAppMenu(pkg, -1);
    }
}
