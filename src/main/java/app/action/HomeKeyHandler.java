/*
 * Shared static home-key state: a main-thread handler, the last press time, and a lookup of the
 * configured action.
 */
package app.action;

import android.os.Handler;
import android.os.Looper;

import app.desktop.LaunchAction;

import cn.elrerex.launcher.YecaiApp;

/** 野菜不是默认桌面时按主页键：照设置里「主页键」的动作做（「跟系统一样」就不管）。 */
public abstract class HomeKeyHandler {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static long lastHomeKeyAt;

    public static LaunchAction homeAction() {
        YecaiApp app = YecaiApp.instance;
        // Null until the app instance has finished initializing.
        if (app == null || !app.initialized) return null;
        LaunchAction a = app.ruleEngine.getRecipe().homeKey;
        // Also null when no action is set, or when it is the follow-system or none action, so
        // callers treat null as "do nothing".
        return a == null || ActionCatalog.homeFollowAction.key.equals(a.action) || ActionCatalog.noneAction.key.equals(a.action) ? null : a;
    }
}
