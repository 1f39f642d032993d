/*
 * Runnable that performs one floating-map operation on its FloatMapManager, chosen by action. Case
 * 0 brings this app's own task to the front, and starts the home activity if no task is found or
 * the move fails. The other cases show, hide or close the map, or adjust focus bookkeeping, by
 * reading and changing the manager's shared fields and calling back into it.
 */
package app.action;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;

import app.engine.DesktopLog;
import app.engine.FloatMapManager;
import app.launcher.AppUtils;
import app.launcher.HomeActions;

import cn.elrerex.launcher.HomeActivity;

/** 值 0：把本应用的任务切回前台，找不到就启动桌面。
 * 值 1：新建的窗口没抢焦点时，去掉「会抢焦点」的记号。
 * 值 2：收起地图。
 * 值 3：区域不空且就绪时重新显示地图，否则 15 秒后再试。
 * 值 4：地图已不显示时发广播让地图关闭。
 * 其它：标记为不显示并通知。 */
public final class MapFloatTask implements Runnable {
    public final int action;
    public final FloatMapManager host;

    public MapFloatTask(FloatMapManager host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                Context ctx = host.context;
                try {
                    ActivityManager am = ctx.getSystemService(ActivityManager.class);
                    if (am != null) {
                        // Takes the first task whose base activity belongs to this package;
                        // returning after moveToFront skips the home-activity fallback.
                        for (ActivityManager.AppTask task : am.getAppTasks()) {
                            ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                            if (info != null && info.baseActivity != null
                                    && ctx.getPackageName().equals(info.baseActivity.getPackageName())) {
                                task.moveToFront();
                                return;
                            }
                        }
                    }
                } catch (Throwable e) {
                    AppUtils.logWarning("moveToFront: ", e, "YecaiFloatMap");
                }

                try {
                    // 0x10000000 is FLAG_ACTIVITY_NEW_TASK, which lets the activity start from any
                    // context.
                    Intent home = Intent.makeMainActivity(new ComponentName(ctx, HomeActivity.class))
                            .addFlags(0x10000000);
                    ctx.startActivity(home);
                } catch (Throwable e) {
                    AppUtils.logWarning("return home: ", e, "YecaiFloatMap");
                }
                break;
            }
            case 1: {
                FloatMapManager mgr = host;
                HomeActions h = mgr.host;
                String pkg = mgr.focusPackage;
                // Acts only when the focus package is the current one, the map is shown and the
                // home activity still holds window focus, meaning the new window did not take it.
                if (h != null && pkg != null && pkg.equals(mgr.currentPackage) && mgr.shown && h.activity.hasWindowFocus()) {
                    // The grant state is read before the focus time is removed, and it only
                    // decides whether the log line is written.
                    boolean top = mgr.hasFocusGrant();
                    mgr.focusTimes.remove(pkg);
                    // Only the first NAVI_PACKAGES entry is added to focusIgnored.
                    if (FloatMapManager.NAVI_PACKAGES[0].equals(pkg)) {
                        mgr.focusIgnored.add(pkg);
                    }
                    if (top) {
                        DesktopLog.log("悬浮地图新建的窗口没抢焦点，「会抢焦点」的记号去掉，丢焦点照常收地图");
                    }
                }
                break;
            }
            case 2:
                host.showMap(false);
                break;
            case 3: {
                FloatMapManager fm = host;
                if (fm.shown) {
                    Rect r = fm.lastRect;
                    // An empty lastRect ends here, with no retry scheduled.
                    if (!r.isEmpty()) {
                        if (fm.isReadyToShow() && fm.isMapVisible()) {
                            // The rect is copied so targetRect does not share an object with
                            // lastRect.
                            fm.targetRect = new Rect(r);
                            fm.showMap(true);
                        } else {
                            // When the map is not ready or not visible, timeoutTask is posted for
                            // 15 s later.
                            fm.handler.postDelayed(fm.timeoutTask, 15_000L);
                        }
                    }
                }
                break;
            }
            case 4: {
                String pkgName = host.closingPackage;
                // The close broadcast goes only to closingPackage, and only once the map is no
                // longer shown.
                if (!host.shown && pkgName != null) {
                    Intent close = new Intent("com.autonavi.plus.closemap").setPackage(pkgName);
                    host.context.sendBroadcast(close);
                }
                break;
            }
            default:
                // Any action other than 0–4 lands here.
                host.shown = false;
                host.notifyListeners();
        }
    }
}
