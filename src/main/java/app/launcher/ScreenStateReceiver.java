/*
 * Passes kind 0 broadcasts to the activity's first-unlock handler; any other kind reacts to screen
 * off, screen on and user present. The screenOff flag ties the branches together: it is set when
 * tiles are released on lock, and cleared only when the layout is applied again. That makes
 * repeated broadcasts harmless.
 */
package app.launcher;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.action.MapLaunchHelper;
import app.desktop.LayoutConfig;
import cn.elrerex.launcher.HomeActivity;

// Receives the first-unlock broadcast (kind 0) or screen off/on/user-present broadcasts.
public final class ScreenStateReceiver extends BroadcastReceiver {
        public final int kind;
        public final HomeActivity activity;

        public ScreenStateReceiver(HomeActivity activity, int kind) {
            this.kind = kind;
            this.activity = activity;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            switch (kind) {
                case 0 -> activity.onFirstUnlock();
                default -> {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    LayoutConfig layoutNow = activity.recipeStore.getRecipe();
                    // Release happens only when the recipe enables it, the process runs under the
                    // system uid, and the screen is not already marked off.
                    if (layoutNow.releaseOnLock && MapLaunchHelper.isSystemUid()
                            && !activity.screenOff) {
                        activity.screenOff = true;
                        activity.dock.reset();
                        // Suspend the live tiles while the screen is off.
                        activity.cardEngine.clearAll();
                    }
                } else if ((Intent.ACTION_SCREEN_ON.equals(action)
                        || Intent.ACTION_USER_PRESENT.equals(action)) && activity.screenOff) {
                    // Rebuild the layout only once the keyguard is gone.
                    KeyguardManager kgm = activity.getSystemService(KeyguardManager.class);
                    // A screen-on behind a locked keyguard is ignored, and the later user-present
                    // broadcast rebuilds the layout instead.
                    if (Intent.ACTION_SCREEN_ON.equals(action) && kgm != null && kgm.isKeyguardLocked()) return;
                    // While the activity is busy, screenOff stays true, so a later screen-on or
                    // user-present broadcast tries again.
                    if (activity.screenOff && !activity.busy) {
                        activity.screenOff = false;
                        activity.applyLayout(activity.recipeStore.getRecipe());
                    }
                }
                }
            }
        }
    }
