/*
 * Supplies a shared main-thread handler and resolves the home-key launch action from the current
 * recipe.
 */
package app.action;

import android.os.Handler;
import android.os.Looper;

import cn.elrerex.launcher.YecaiApp;
import app.desktop.LaunchAction;
import util.ActionIds;

public abstract class Lookup {
    public static long lastTimestamp;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns null when the recipe has no home-key action, when the action is NONE, or when any
     * step throws. Callers only ever see a usable action or null.
     */
    public static LaunchAction currentSession() {
        try {
            LaunchAction launchAction = YecaiApp.instance.ruleEngine.getRecipe().homeKey;
            if (launchAction == null || ActionIds.NONE.equals(launchAction.action)) return null;
            return launchAction;
        } catch (Throwable th) {
            return null;
        }
    }
}
