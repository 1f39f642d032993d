/*
 * Dynamic-proxy handler for a UID importance observer. On onUidImportance(uid, importance) with
 * importance at 1000 or more while the engine is active, it looks for the first card whose package
 * maps to that uid and posts an EngineTask in mode 1 to refresh. Package uids come from
 * PackageManager once and are cached in engine.uidCache; failed lookups are not cached, so they
 * are tried again on the next event. hashCode and equals work by proxy identity, toString returns
 * a fixed name, and any other method returns null.
 */
package app.engine;

import app.action.LauncherUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/** UID 重要性变化回调的代理：某张卡片所属应用的重要性降到 1000 及以上时触发刷新 */
public final class UidWatchHandler implements InvocationHandler {
    public final CardEngine engine;

    public UidWatchHandler(CardEngine engine) {
        this.engine = engine;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        CardEngine engine = this.engine;
        Object newResult = null;
        // Only the exact two-argument form is handled; other arities fall through and return null.
        if ("onUidImportance".equals(method.getName()) && args != null && args.length == 2) {
            int uid = (Integer) args[0];
            int importance = (Integer) args[1];
            // Lower values are ignored.
            if (importance >= 1000 && engine.active) {
                for (Object key : engine.cards.keySet()) {
                    String pkg = (String) key;
                    Integer u = (Integer) engine.uidCache.get(pkg);
                    if (u == null) {
                        try {
                            int appUid = engine.appContext.getPackageManager().getApplicationInfo(LauncherUtils.stripUserSuffix(pkg), 0).uid;
                            int userId = LauncherUtils.parseUserId(pkg);
                            if (userId != -1) {
                                // Keeps the per-app part and adds the user: app uid 10123 with
                                // user 10 gives 10123 + 1 000 000 = 1 010 123. With -1 the base
                                // uid is kept.
                                appUid = (appUid % 100000) + (userId * 100000);
                            }
                            u = appUid;
                            engine.uidCache.put(pkg, u);
                        } catch (Throwable e) {
                            // A missing package or other failure leaves no uid, so this card
                            // cannot match this time.
                            u = null;
                        }
                    }
                    if (u != null && u.intValue() == uid) {
                        // Posts once for the first matching card and returns; other cards with the
                        // same uid add no extra post.
                        engine.handler.post(new EngineTask(engine, 1));
                        return null;
                    }
                }
                return null;
            }
            return null;
        } else if ("hashCode".equals(method.getName())) {
            return Integer.valueOf(System.identityHashCode(proxy));
        } else {
            if ("equals".equals(method.getName())) {
                // Equal only to the same proxy instance.
                if (args == null || proxy != args[0]) {
                    return false;
                }
                return true;
            } else if ("toString".equals(method.getName())) {
                return "YecaiUidWatch";
            } else {
                return newResult;
            }
        }
    }
}
