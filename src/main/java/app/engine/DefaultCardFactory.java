/*
 * One factory class that covers two variants by kind. Kind 0 is supported only when
 * MapLaunchHelper.isNotSystemUid() is true, and creates a FloatMapItem for packages
 * FloatMapManager treats as map apps and a FloatCard for the rest. Any other kind is always
 * supported and always creates a FloatCard. Both kinds return 0 from priority, so
 * CardEngine.launchInCard refuses to launch into their cards.
 */
package app.engine;

import app.action.AppRepository;
import app.action.MapLaunchHelper;
import app.launcher.LyricCache;

import android.content.Context;

public final class DefaultCardFactory implements CardFactory {
    /**
     * 0 selects the floating-map variant; any other value selects the plain card variant.
     */
    public final int kind;

    public final AppRepository services;

    public DefaultCardFactory(AppRepository services, int kind) {
        this.kind = kind;
        this.services = services;
    }

    @Override
    public final boolean isSupported(Context context) {
        switch (this.kind) {
            case 0: return MapLaunchHelper.isNotSystemUid();
            default: return true;
        }
    }

    @Override
    public final int priority() {
        switch (this.kind) {
            case 0: return 0;
            default: return 0;
        }
    }

    @Override
    public final String name() {
        switch (this.kind) {
            case 0: return "L1 悬浮地图（高德悬浮版）+ 启动卡片";
            default: return "L0 启动卡片（无窗口权限）";
        }
    }

    @Override
    public final Card createCard(Context context, String pkg, LyricCache host, int order) {
        switch (this.kind) {
            case 0: {
                boolean known = FloatMapManager.isMapPackage(pkg);
                AppRepository services = this.services;
                return known ? new FloatMapItem(context, services, pkg) : new FloatCard(services, pkg);
            }
            default: return new FloatCard(this.services, pkg);
        }
    }
}
