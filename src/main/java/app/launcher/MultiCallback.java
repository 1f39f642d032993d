/*
 * Bundles many small callbacks into one class. run, accept, onStateChanged and onError switch on
 * kind and cast target to the type that kind expects, while onPoi, onColorChanged and deliver
 * ignore kind and use fixed casts. The default branch of each method takes every kind not named in
 * it, so a kind only has meaning together with the method it is passed to. The work covers
 * fetching a payment status, summarizing or clearing a file cache under a lock, showing results or
 * errors, broadcasting a navigation point and creating folders from a map.
 */
package app.launcher;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

import app.action.AmapSearchReceiver;
import app.action.ChangeListener;
import app.action.DeviceHelper;
import app.action.GeoPoint;
import app.action.LyricController;
import app.action.MapLaunchHelper;
import app.action.NavLog;
import app.action.PoiCallback;
import app.action.RoadPreferenceText;
import app.action.StateCallback;
import app.desktop.LayoutConfig;
import app.desktop.PermissionWizard;
import app.desktop.RecipeCallback;
import app.net.ApiClient;
import app.net.ApiException;
import app.net.BackgroundTask;
import app.net.ErrorCallback;
import app.net.PaySession;
import app.net.ResultCallback;
import app.settings.DockSettingsPage;
import app.settings.InviteProductsLoader;
import app.settings.LyricStyleSection;
import app.voice.PendingAction;
import app.settings.SetupPage;
import app.ui.ColorListener;
import launcher.ui.DashboardView;

public final class MultiCallback implements ErrorCallback, BackgroundTask, ResultCallback, StateCallback, RecipeCallback, ColorListener, PoiCallback {
    public final int kind;
    public final Object target;
    public final Object extra;

    // kind selects the behavior; target's type depends on it.
    public MultiCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = null;
    }

    public MultiCallback(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public Object run() {
        return switch (kind) {
            case 4 -> {
                var s = (PaySession) target;
                // The trade number is URL-encoded with ApiClient.encode before it joins the query,
                // and the token comes from the session client's secret store; the JSON result
                // becomes the return value of run.
                var path = "/pay/status?out_trade_no=" + ApiClient.encode(s.outTradeNo);
                yield ApiClient.getJson(path, s.client.readSecret("token"));
            }

            case 16 -> {
                // Returns {number of .json files, total size in bytes} of the cache directory.
                var c = (LyricCache) target;
                long[] stats;
                // The listing happens while holding the cache object's monitor, so it is
                // serialized with any other code that synchronizes on the same object.
                synchronized (c) {
                    var files = ((File) c.state).listFiles();
                    long count = 0L;
                    long size = 0L;
                    // listFiles returns null for a missing or unreadable directory, which yields
                    // {0, 0}.
                    if (files != null) {
                        for (var f : files) {
                            // Size counts every file, but count covers only .json names: a.json of
                            // 100 bytes, b.json of 50 and c.off of 10 give {2, 160}.
                            size += f.length();
                            if (f.getName().endsWith(".json")) {
                                count += 1L;
                            }
                        }
                    }
                    stats = new long[]{count, size};
                }
                yield stats;
            }

            default -> {
                // Clears the cache directory, keeping files ending in ".off".
                var c = ((LyricController) target).lyricFetcher;
                synchronized (c) {
                    var files = ((File) c.state).listFiles();
                    if (files != null) {
                        for (var f : files) {
                            // Results of the deletes are ignored, and true is yielded even if some
                            // files remain.
                            if (!f.getName().endsWith(".off")) {
                                f.delete();
                            }
                        }
                    }
                }
                yield true;
            }
        };
    }

    @Override
    public void accept(Object returnValue) {
        switch (kind) {
            case 5 -> {
                // optBoolean gives false when can_bind is absent; this branch only ever shows the
                // layout and never hides it.
                var can = ((JSONObject) returnValue).optBoolean("can_bind");
                if (can) {
                    ((LinearLayout) target).setVisibility(View.VISIBLE);
                }
            }

            case 6 -> {
                var frame = (Bitmap) returnValue;
                if (frame != null) {
                    ((ImageView) target).setImageBitmap(frame);
                }
            }

            case 13 -> {
                boolean got = (Boolean) returnValue;
                var self = (PermissionWizard) target;
                if (got) {
                    ((HomeActions) self.onChange).activity.showToast("已设为默认桌面");
                }
            }

            // For any other kind the result value is ignored and the pending action runs.
            default -> ((PendingAction) target).run();
        }
    }

    @Override
    public void onStateChanged(String trackKey, boolean ok) {
        switch (kind) {
            case 9 -> {
                var self = (SetupPage) target;
                // The key gets a failure prefix when ok is false and is shown alone when ok is
                // true.
                self.statusText = AppUtils.concat(new StringBuilder(), ok ? "" : "失败：", trackKey);
                self.refreshActivity();
            }

            default -> {
                var self = (HomeCallbacks) target;
                if (ok) {
                    // A success sets the static MapLaunchHelper.initialized flag before
                    // forwarding; a failure leaves the flag as it was.
                    MapLaunchHelper.initialized = true;
                }

                self.onStateChanged(trackKey, ok);
            }
        }
    }

    @Override
    public void onPoi(GeoPoint p) {
        var self = (AmapSearchReceiver) target;
        int strategy = RoadPreferenceText.toStrategyCode(self.target.mode);
        var truth = new Intent("AUTONAVI_STANDARD_BROADCAST_RECV")
                .setPackage(self.query == null || self.query.isEmpty() ? "com.autonavi.amapauto" : self.query)
                .putExtra("KEY_TYPE", 10038)
                .putExtra("POINAME", p.name)
                .putExtra("LAT", p.lat)
                .putExtra("LON", p.lng)
                .putExtra("DEV", 0)
                .putExtra("STYLE", strategy)
                .putExtra("SOURCE_APP", self.context.getPackageName())
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        DeviceHelper.sendBroadcastSafe(self.context, truth);
    }

    @Override
    public void onError(String path, Exception e) {
        switch (kind) {
            case 0 -> {
                var self = (HomeActions) target;
                var act = self.activity;
                if (!act.isFinishing() && !act.isDestroyed()) {
                    act.showToast("兼容模式改不了");
                }

                return;
            }

            // Kinds 1 and 2 behave the same, passing the path with false.
            case 1 -> ((InviteProductsLoader) target).showMessage(path, false);

            case 2 -> ((InviteProductsLoader) target).showMessage(path, false);

            case 3 -> ((MultiTask) target).showMessage(path, false);

            case 7 -> {
                var self = (LyricStyleSection) target;
                String msg;
                // Falls back to a fixed message when there is no exception or the exception
                // carries no message.
                if (e != null && e.getMessage() != null) {
                    msg = e.getMessage();
                } else {
                    msg = "导入失败";
                }

                self.showMessage(msg);
                return;
            }

            case 10 -> {
                var self = (DockSettingsPage) target;
                var act = self.activity;
                // The page is refreshed only while its activity is still alive.
                if (!act.isFinishing() && !act.isDestroyed()) {
                    self.refreshActivity();
                }

            }

            case 15 -> {
                ((ChangeListener) target).onChanged(path, false);
            }

            default -> {
                // Log why the cloud lookup failed, then fall back to searching by name.
                String err = e instanceof ApiException ae ? ae.errorCode : "";
                var r = new StringBuilder("  云端查地点没成（")
                        .append(err == null || err.isEmpty() ? e.getClass().getSimpleName() : err)
                        .append("），按名字搜");
                NavLog.append(r.toString());
                ((Runnable) target).run();
            }
        }
    }

    @Override
    public void onColorChanged(int color) {
        var v = (DashboardView) target;
        // OR-ing in 0xFF000000 forces full opacity, so 0x00123456 becomes 0xFF123456, before the
        // view is laid out again.
        v.pickedColor = color | 0xFF000000;
        v.scheduleLayout();
    }

    @Override
    public void deliver(LayoutConfig l) {
        // Folders are created in the map's insertion order, and each listed package is moved into
        // the new folder by that folder's key.
        for (var e : ((LinkedHashMap<String, List<String>>) target).entrySet()) {
            var folder = l.createFolder(e.getKey());
            for (String pkg : e.getValue()) {
                l.moveAppToFolder(folder.key, pkg);
            }
        }
    }
}
