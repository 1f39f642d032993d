/*
 * Bundles a tool APK download, a chat request and two callbacks in one class whose six Object
 * fields are cast to different types by each method. With mode 1, run downloads a tool's APK into
 * the cache's market folder, verifies it and returns the File; any other mode posts text, history,
 * context pairs and an optional catalog to the chat endpoint. accept takes a Boolean install
 * result, schedules follow-up work and, on success, a deferred check tied to a window focus
 * watcher. onPoi builds a coordinate navigation link for a given map package and falls back to a
 * name search when that link can't be opened.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.action.ApkUpdater;
import app.action.CacheEntry;
import app.action.DeviceHelper;
import app.action.GeoPoint;
import app.action.LinkEntry;
import app.action.MapLaunchHelper;
import app.action.NavLog;
import app.action.PoiCallback;
import app.action.RateLimitedLog;
import app.action.RoadPreferenceText;
import app.action.RouteTarget;
import app.action.ToolInfo;
import app.action.ToolRegistry;
import app.launcher.ActionRunnable3;
import app.launcher.AppUtils;
import app.launcher.UiUpdateTask;
import app.launcher.WindowFocusWatcher;
import app.net.ApiClient;
import app.net.BackgroundTask;
import app.net.ResultCallback;
import cn.elrerex.launcher.SettingsActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppTask implements ResultCallback, BackgroundTask, PoiCallback {
    /**
     * Selects the branch in run: 1 is the APK download and any other value is the chat request;
     * accept and onPoi never read it.
     */
    public final int mode;
    public final Object removed;
    public final Object closeButton;
    public final Object mediaUri;
    public final Object linkOrCatalog;
    public final Object owner;

    /**
     * Stores the fields as given, so each caller must put in values of the types the method it
     * relies on casts to, or that method throws ClassCastException.
     */
    public AppTask(Object removed, Object closeButton, Object mediaUri, Object linkOrCatalog, Object owner, int mode) {
        this.mode = mode;
        this.removed = removed;
        this.closeButton = closeButton;
        this.mediaUri = mediaUri;
        this.linkOrCatalog = linkOrCatalog;
        this.owner = owner;
    }

    /**
     * Fixes mode at 1 for the download job; owner carries the auth token that run checks before a
     * backend download.
     */
    public AppTask(ToolsSettingsPage removed, ToolInfo closeButton, LinkEntry linkOrCatalog, CacheEntry mediaUri, String owner) {
        mode = 1;
        this.removed = removed;
        this.closeButton = closeButton;
        this.linkOrCatalog = linkOrCatalog;
        this.mediaUri = mediaUri;
        this.owner = owner;
    }

    @Override
    public void accept(Object value) {
        Boolean installed = (Boolean) value;
        ToolsSettingsPage page = (ToolsSettingsPage) this.removed;
        final ToolInfo tool = (ToolInfo) this.closeButton;
        // Runs ActionRunnable3 for this page and tool 1.5 s later, whatever the result.
        page.uiHandler.postDelayed(new ActionRunnable3(10, page, tool), 1500L);
        ((CacheEntry) this.mediaUri).installStarted = installed;
        if (!installed) {
            ((ToolsSettingsPage) this.removed).showMessage("已交给浏览器下载，按系统提示安装");
        } else {
            final ToolsSettingsPage pageRef = ((ToolsSettingsPage) this.removed);
            final View root = pageRef.container.getRootView();
            // One-element array handed to both the watcher and the deferred task so they share one
            // flag; it starts false.
            boolean[] liveRef = new boolean[]{false};
            WindowFocusWatcher watcher = new WindowFocusWatcher(liveRef, 1);
            boolean watching = true;
            try {
                android.view.ViewTreeObserver obs = root.getViewTreeObserver();
                obs.addOnWindowFocusChangeListener(watcher);
            } catch (Throwable ignore) {
                // 焦点监听挂不上就不排后续检查
                watching = false;
            }
            if (watching) {
                File file = (File) this.owner;
                // After 3 s, hands the page, root view, watcher, tool, link entry, the APK File
                // held in owner and the shared flag to DeferredUiTask.
                pageRef.uiHandler.postDelayed(
                        new DeferredUiTask(pageRef, root, watcher, tool, (LinkEntry) this.linkOrCatalog, file, liveRef, 1), 3000L);
            }
        }
        // Redraws only when the host's currentTitle equals "market"; on any other title nothing is
        // refreshed.
        if ("market".equals(((SettingsActivity) ((ToolsSettingsPage) this.removed).host).currentTitle))
            ((ToolsSettingsPage) this.removed).refreshActivity();
    }

    @Override
    public void onPoi(GeoPoint point) {
        // Here removed is the Context, closeButton the map package, mediaUri the RouteTarget whose
        // mode holds route flags, linkOrCatalog a label and owner the name-search fallback.
        Context context = (Context) this.removed;
        String label = (String) this.linkOrCatalog;
        UiUpdateTask searchByName = (UiUpdateTask) this.owner;
        int flags = ((RouteTarget) this.mediaUri).mode;
        Locale locale = Locale.ROOT;
        // Locale.ROOT keeps '.' as the decimal mark whatever the device locale, so lat 39.9 and
        // lon 116.4 give "39.900000,116.400000".
        String coord = String.format(locale, "%.6f,%.6f", point.lat, point.lon);
        String pkg = (String) this.closeButton;
        int mapType = MapLaunchHelper.mapType(pkg);
        String name = point.name;
        String link;
        // 2 按高德拼，3 按百度拼，其余按腾讯地图拼
        if (mapType != 2) {
            if (mapType != 3) {
                link = "qqmap://map/navigation?type=drive&to=" + Uri.encode(name) + "&tocoord=" + coord
                        + "&referer=deskmate";
            } else {
                String avoid = null;
                // Bits are tested in order, so only one type is sent: flags 5 gives FEE, flags 12
                // gives BLK, flags 8 gives HIGHWAY, and flags 0 adds no type parameter.
                if ((flags & 3) != 0) {
                    avoid = "FEE";
                } else if ((flags & 4) != 0) {
                    avoid = "BLK";
                } else if ((flags & 8) != 0) {
                    avoid = "HIGHWAY";
                }
                link = AppUtils.concat(new StringBuilder("baidumap://map/navi?location=").append(coord)
                        .append("&coord_type=gcj02&query=").append(Uri.encode(name)),
                        avoid != null ? "&type=".concat(avoid) : "", "&src=andr.examplesoft.deskmate");
            }
        } else {
            Object style = null;
            // The strategy code maps as follows: 20 gives no style, 24 becomes 4, other
            // non-negative codes pass through unchanged, and negative codes give no style.
            int amapStyle = RoadPreferenceText.toStrategyCode(flags);
            if (amapStyle != 20) {
                if (amapStyle == 24) {
                    style = 4;
                } else if (amapStyle >= 0) {
                    style = amapStyle;
                }
            }
            link = new StringBuilder("androidamap://navi?sourceApplication=deskmate&poiname=").append(Uri.encode(name))
                    .append(String.format(locale, "&lat=%.6f&lon=%.6f&dev=0", point.lat, point.lon))
                    .append(style != null ? "&style=" + style : "").toString();
        }
        // Pinning the package restricts the link to that one map app.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(link)).setPackage(pkg);
        try {
            // A null resolveActivity means nothing in that package accepts the link, so the name
            // search runs instead of a failed start.
            if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                NavLog.append("  这个地图不认按坐标导航的链接，按名字搜");
                searchByName.run();
            } else {
                MapLaunchHelper.startNavIntent(context, pkg, intent, label);
            }
        } catch (Throwable t) {
            RateLimitedLog.logError("MapNav.startCoord", t);
            NavLog.append("  按坐标导航没开起来（" + t.getClass().getSimpleName() + "），按名字搜");
            searchByName.run();
        }
    }

    @Override
    public Object run() throws IOException, JSONException {
        switch (this.mode) {
            case 1:
                final ToolsSettingsPage page = (ToolsSettingsPage) this.removed;
                final ToolInfo tool = (ToolInfo) this.closeButton;
                // Built before the download so that progressListener can carry it.
                ToolInstallErrorCallback onError = new ToolInstallErrorCallback(page, (CacheEntry) this.mediaUri, tool);
                ToolInfo[] tools = ToolRegistry.tools;

                File dir = new File(page.activity.getCacheDir(), "market");
                // A missing folder that mkdirs can't create ends the job with an IOException
                // before anything is downloaded.
                if (!dir.exists() && !dir.mkdirs()) throw new IOException("建不了下载目录");

                final long size = ((LinkEntry) this.linkOrCatalog).fileSize;
                // Named package-version.apk, for example pkg-1.2.apk for versionName 1.2.
                File dest = new File(dir, tool.packageName + "-" + ((LinkEntry) this.linkOrCatalog).versionName + ".apk");

                // Built from the expected byte size and the error callback, then passed to
                // downloadApk on either path.
                DeleteRequestTask progressListener = new DeleteRequestTask(size, onError, 3);

                // Tools with a positive priority download from the backend and need a token; the
                // rest use the entry's own apkUrl and send no token.
                if (tool.priority > 0) {
                    String url = ToolRegistry.getApkPath(tool);
                    // 只接受自家后端给的下载地址
                    if (!url.startsWith(ApiClient.baseUrl + "/")) throw new IOException("下载地址不对，已拒绝");
                    String auth = (String) this.owner;
                    if (auth == null || auth.isEmpty()) throw new IOException("先登录再下载");
                    ApkUpdater.downloadApk(url, ((LinkEntry) this.linkOrCatalog).sha256, dest, progressListener, auth);
                } else {
                    // An empty apkUrl stops the job here with this message.
                    if (((LinkEntry) this.linkOrCatalog).apkUrl.isEmpty()) throw new IOException("会员才能下载");

                    String url = ((LinkEntry) this.linkOrCatalog).apkUrl;
                    // Any exception from checkDownloadUrl ends the job before the download starts.
                    ApkUpdater.checkDownloadUrl(url);
                    ApkUpdater.downloadApk(url, ((LinkEntry) this.linkOrCatalog).sha256, dest, progressListener, null);
                }
                // Both paths end here; dest is returned only if the package name, version code and
                // the tool's sha256 check pass without throwing.
                ApkUpdater.verifyApkPackage(page.activity, dest, tool.packageName, ((LinkEntry) this.linkOrCatalog).versionCode, tool.sha256);
                return dest;
            default:
                // In the chat branch, removed is the text, closeButton the history, mediaUri the
                // context array, linkOrCatalog the catalog and owner the token.
                String text = (String) this.removed;
                ArrayList<String[]> history = (ArrayList<String[]>) this.closeButton;
                String[] ctx = (String[]) this.mediaUri;

                JSONObject payload = new JSONObject();
                payload.put("text", text);
                JSONArray hist = new JSONArray();
                Iterator<String[]> hi = history.iterator();
                while (hi.hasNext()) {
                    String[] pair = hi.next();
                    // Each history element needs at least two entries, question first and then
                    // answer.
                    hist.put(new JSONObject().put("q", pair[0]).put("a", pair[1]));
                }
                payload.put("history", hist);
                // ctx 按键、值交替排列，空值不发
                JSONObject c = new JSONObject();
                // Reads exactly four key/value pairs, so ctx must hold at least 8 entries; for
                // example {"a","1","b","",...} sends only a:1.
                for (int i = 0; i + 1 < 8; i += 2)
                    if (ctx[i + 1] != null && !ctx[i + 1].isEmpty())
                        c.put(ctx[i], ctx[i + 1]);
                payload.put("ctx", c);

                ArrayList<String> cat = (ArrayList<String>) this.linkOrCatalog;
                // A null or empty catalog leaves the key out entirely.
                if (cat != null && !cat.isEmpty()) payload.put("catalog", new JSONArray(cat));
                // The parsed response is returned as the job's result.
                Object resp = ApiClient.request("POST", "/voice/chat", payload, (String) this.owner);
                return resp;
        }
    }
}
