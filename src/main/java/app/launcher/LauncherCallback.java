/*
 * Connects a picker panel to cell i of a HomeMenus host. The cell size comes from the host, and a
 * default always exists that applies a weather, media and clock bar with null weights. A pick goes
 * to handlePick with a kind-2 ValueConsumer built on this listener.
 */
package app.launcher;

import java.util.Arrays;

import app.desktop.WidgetSpec;
import launcher.ui.PanelListener;

public final class LauncherCallback implements PanelListener {
    public final HomeMenus host;
    public final int i;


    public LauncherCallback(HomeMenus host, int i) {
        this.host = host;
        this.i = i;
    }

    @Override
    public final int[] getCellSize() {
        return host.getCellSize(i);
    }

    @Override
    public final boolean hasDefault() {
        return true;
    }

    @Override
    public final void applyDefault() {
        host.activity.applyWidgetSpec(i, WidgetSpec.ofBar(
                Arrays.asList(new String[]{"weather", "media", "clock"}), null));
    }

    @Override
    public final void onPick(String pkg) {
        host.handlePick(pkg, new ValueConsumer(this, i, 2));
    }
}
