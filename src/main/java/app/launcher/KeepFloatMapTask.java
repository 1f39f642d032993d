package app.launcher;

import app.desktop.WidgetSpec;
import app.engine.FloatMapManager;
import cn.elrerex.launcher.HomeActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * "只留「…」": the chosen map app keeps the float channel and the other map slots on the page are
 * emptied, so only one float map remains.
 */
public final class KeepFloatMapTask implements Runnable {
    public final HomeActivity home;
    public final LinkedHashMap maps;
    public final Map.Entry kept;
    public final String name;
    public final int kind;

    public KeepFloatMapTask(HomeActivity home, LinkedHashMap maps, Map.Entry kept, String name, int kind) {
        this.home = home;
        this.maps = maps;
        this.kept = kept;
        this.name = name;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // maps pairs each map package with its slot; every slot except the kept package's gets an
        // empty spec.
        String pkg = (String) kept.getKey();
        for (Map.Entry entry : (Iterable<Map.Entry>) maps.entrySet()) {
            if (!pkg.equals(entry.getKey())) {
                home.applyWidgetSpec((Integer) entry.getValue(), new WidgetSpec());
            }
        }
        // Set after the loop, so the float channel ends on the kept package.
        FloatMapManager.getInstance(home).setCurrentPackage(pkg);
        home.menuSheet.hide();
        home.showToast("悬浮地图只留了「" + name + "」");
    }
}
