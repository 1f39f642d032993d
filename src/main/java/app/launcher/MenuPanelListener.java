/*
 * Adapts panel picks to HomeMenus: each picked product code goes to menus.bindCharacter together
 * with the onSuccess Runnable fixed at construction.
 */
package app.launcher;

import launcher.ui.PanelListener;

public final class MenuPanelListener implements PanelListener {
    public final HomeMenus menus;
    public final Runnable onSuccess;

    public MenuPanelListener(HomeMenus menus, Runnable onSuccess) {
        this.menus = menus;
        this.onSuccess = onSuccess;
    }

    @Override
    public final void onPick(String productCode) {
        menus.bindCharacter(productCode, onSuccess);
    }
}
