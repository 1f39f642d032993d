/*
 * Click handler for a floating-map card whose behaviour is chosen by the action code. Code 0 opens
 * the app-details screen for the card's package. Any other value re-sends the card's adjusted
 * rectangle to the map and writes a diagnostic status into the card's subtitle. The diagnostic
 * path switches the manager to the card's package, pushes the rectangle and forces a show, then
 * reports whether the package is known to speak the floating protocol. When that is still unknown
 * it starts a background lookup, and StatusCallback rewrites the subtitle later.
 */
package app.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import app.action.LookupTask;
import app.action.MapLaunchHelper;
import app.net.AppExecutors;

public final class FloatActionListener implements View.OnClickListener {
    public final int action;
    public final FloatMapCardView view;
    public final Context context;
    public FloatActionListener(FloatMapCardView view, Context ctx, int action) {
        this.action = action;
        this.view = view;
        this.context = ctx;
    }
    @Override
    public void onClick(View clicked) {
        switch (action) {
            case 0:{
                final String pkg = view.item.mapKey;
                MapLaunchHelper.openAppDetails(context, pkg);
                break;
            }
            default:{   // 重发坐标并显示诊断信息
                FloatMapCardView v = view;
                FloatMapItem item = v.item;
                // The visible rectangle is measured from the card's current size, then converted
                // by the manager (cutout clip, left system bar, manual offsets). The same
                // rectangle is used both for sending and for the status text.
                Rect rect = item.mapController.calcAdjustedRect(v, v.computeVisibleRect(v.getWidth(), v.getHeight()));
                Context ctx = context;
                final String pkg = item.mapKey;
                // This has three states. It is TRUE when a scan listed the package, TRUE or FALSE
                // from a still-valid cached scan result, and null when nothing usable is known,
                // which triggers the background lookup below.
                Boolean known = null;
                if (pkg == null) {
                    byte[] marker = FloatMapScanner.mapPackageKey;
                } else if (FloatMapScanner.floatingMapApps.contains(pkg)
                        || FloatMapScanner.otherApps.contains(pkg)) {
                    known = Boolean.TRUE;
                } else {
                    // 扫描结果按「安装时间:结果」缓存，安装包没更新才可信
                    try {
                        PackageInfo info = ctx.getPackageManager().getPackageInfo(pkg, 0);
                        Object saved = ctx.getSharedPreferences("floatscan2", 0).getAll().get(pkg);
                        // The cached value must begin with the package's current lastUpdateTime
                        // plus a colon. For example, "1700:1" is used only while lastUpdateTime is
                        // 1700, and its ":1" suffix means found. Any failure here leaves known
                        // null.
                        if (saved instanceof String && ((String) saved).startsWith(info.lastUpdateTime + ":")) {
                            known = ((String) saved).endsWith(":1");
                        }
                    } catch (Throwable ignored) {
                    }
                }
                TextView subtitle = view.subtitleView;
                FloatMapManager manager = item.mapController;
                manager.setCurrentPackage(pkg);
                String text;
                if (!manager.isInstalled(manager.currentPackage)) {
                    text = "\u6ca1\u88c5\uff1a" + manager.currentPackage;
                } else {
                    // An empty rectangle (zero width or height) is not sent, but the status text
                    // is still built.
                    if (rect.width() > 0 && rect.height() > 0) {
                        manager.targetRect = new Rect(rect);
                        // The queued ensureTask is removed before the forced showMap so it does
                        // not fire afterwards for this send.
                        manager.handler.removeCallbacks(manager.ensureTask);
                        manager.showMap(true);
                    }
                    text = manager.buildStatusText(rect, known);
                }
                subtitle.setText(text);
                // One StatusCallback type serves as both the result and the error callback; the
                // error path reports the protocol as not found.
                if (known == null)
                    AppExecutors.runOnDownloadThread(
                            new LookupTask(1, ctx, pkg),
                            new StatusCallback(v, pkg, rect),
                            new StatusCallback(v, pkg, rect));
                break;
            }
        }
    }
}
