/*
 * Click handler bound to a FloatCard. Mode 0 tries to open the app in a freeform window covering
 * the tapped view's on-screen rectangle when isNotSystemUid holds. It falls back to
 * MapLaunchHelper.launchOnAnyDisplay when freeform is unsupported, no intent is available, or the
 * start throws. Any other mode goes straight to launchOnAnyDisplay.
 */
package app.engine;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import app.action.LauncherUtils;
import app.action.MapLaunchHelper;
import app.action.RateLimitedLog;

public final class FreeformLauncher implements View.OnClickListener {

    public final Context context;
    public final FloatCard card;
    public final int mode;

    public FreeformLauncher(FloatCard card, Context context, int mode) {
        this.mode = mode;
        this.card = card;
        this.context = context;
    }

    @Override
    public final void onClick(View v) {

        switch (mode) {

            case 0: {

                FloatCard card = this.card;

                Context ctx = context;

                String pkg = card.packageName;
                if (MapLaunchHelper.isNotSystemUid()) {
                    // 系统设置开了 freeform，或设备声明支持 freeform 窗口管理，就在卡片所在位置用小窗打开；
                    // 否则或小窗打开失败时，落到下面的全屏打开。
                    boolean freeformSetting = false;
                    try {
                        // A missing setting reads as 0, i.e. off; a read failure is logged and
                        // also treated as off.
                        freeformSetting = Settings.Global.getInt(ctx.getContentResolver(), "enable_freeform_support", 0) == 1;
                    } catch (Throwable t) {
                        RateLimitedLog.logError("Freeform#1", t);
                    }
                    boolean freeformFeature = false;
                    try {
                        freeformFeature = ctx.getPackageManager().hasSystemFeature("android.software.freeform_window_management");
                    } catch (Throwable t) {
                        RateLimitedLog.logError("Freeform#2", t);
                    }
                    boolean supportsFreeform = freeformSetting || freeformFeature;
                    if (supportsFreeform) {
                        int[] loc = new int[2];
                        v.getLocationOnScreen(loc);
                        // Example: a view at (100, 200) that is 300 by 400 gives Rect(100, 200,
                        // 400, 600).
                        Rect bounds = new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());

                        // Package names carrying a user id skip the launch-intent lookup and go
                        // through startCloneActivity. Otherwise, a null intent means no launcher
                        // activity, and the freeform attempt is skipped.
                        boolean klone = LauncherUtils.hasUserId(pkg);
                        Intent intent = klone ? null
                                : ctx.getPackageManager().getLaunchIntentForPackage(pkg);
                        if (klone || intent != null) {
                            if (intent != null) {
                                // NEW_TASK is needed because the context may not be an Activity;
                                // MULTIPLE_TASK asks for a separate task instead of reusing an
                                // existing one.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            }

                            ActivityOptions options = ActivityOptions.makeBasic();
                            options.setLaunchBounds(bounds);

                            Bundle bundle = options.toBundle();
                            // Windowing mode 5 is sent together with the launch bounds in the same
                            // options bundle.
                            bundle.putInt("android.activity.windowingMode", 5);

                            try {
                                if (klone) LauncherUtils.startCloneActivity(ctx, pkg, bundle);
                                else ctx.startActivity(intent, bundle);
                                // Returns only after a successful start; a thrown error is logged
                                // and control falls through to launchOnAnyDisplay.
                                return;
                            } catch (Throwable e) {
                                Log.w("YecaiFreeform", "freeform " + pkg + ": " + e);
                            }
                        }
                    }
                }

                MapLaunchHelper.launchOnAnyDisplay(ctx, pkg);
            } break;

            default: {
                String pkg = card.packageName;
                MapLaunchHelper.launchOnAnyDisplay(context, pkg);
            } break;
        }
    }
}
