/*
 * Packs many small callbacks into one class: the kind number chosen at construction picks the
 * behaviour and fixes the real types of target and arg, and each interface method switches on kind
 * and casts both fields to match. run does blocking file or network work and returns its result or
 * throws, accept and onError update settings or home screens, deliver edits a live LayoutConfig in
 * place, and onColorChanged writes into a one-element int array before running a Runnable.
 * onBitmap and showStatus ignore kind. A kind given with the wrong target or arg types fails with
 * a ClassCastException only when the callback fires.
 */
package app.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.ActionCatalog;
import app.action.ActionInfo;
import app.action.ApkUpdater;
import app.action.MapLaunchHelper;
import app.action.FontEntry;
import app.action.LinkEntry;
import app.action.SongInfo;
import app.action.ToolInfo;
import app.action.ToolRegistry;
import app.desktop.RecipeStore;
import app.desktop.DesktopLayouts;
import app.desktop.LaunchAction;
import app.desktop.LayoutConfig;
import app.desktop.RecipeCallback;
import app.desktop.WidgetSpec;
import app.engine.SnapshotCallback;
import app.net.AccountStore;
import app.net.ApiClient;
import app.net.BackgroundTask;
import app.net.ErrorCallback;
import app.net.ResultCallback;
import app.pet.CarStore;
import app.pet.PetCloudSync;
import app.pet.PetRegistry;
import app.settings.AboutSettingsPage;
import app.settings.DialogClickListener3;
import app.settings.DockSettingsPage;
import app.settings.InviteProductsLoader;
import app.settings.KeymapTaskPage;
import app.settings.LyricStyleSection;
import app.settings.LyricsSettingsPage;
import app.settings.PetSettingsPanel;
import app.settings.SessionHelper;
import app.settings.SettingsRowBuilder;
import app.settings.SettingsUiBuilder;
import app.settings.VoiceSettingsPage;
import app.settings.WallpaperPanel;
import app.ui.ColorListener;
import app.ui.MediaItem;
import app.ui.WallpaperUtils;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.SettingsActivity;
import layout.SegmentInfo;
import layout.SplitNode;
import launcher.ui.WindowFrame;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A kind not listed in a method's switch falls into that method's default branch, so an unexpected
 * kind silently runs the default behaviour with the default casts.
 */
public final class TaskCallback implements RecipeCallback, ErrorCallback, ResultCallback,
        BackgroundTask, ColorListener, SnapshotCallback {
    /**
     * Values only have meaning per method, e.g. 2 in accept means a layout-switch response while 0
     * in deliver means slot de-duplication.
     */
    public final int kind;
    /**
     * Real type depends on kind and method, e.g. a WindowFrame in onBitmap or an int[] in
     * onColorChanged.
     */
    public final Object target;
    public final Object arg;

    public TaskCallback(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    /**
     * Applies a fetched thumbnail to the WindowFrame in target and runs the optional Runnable in
     * arg on every exit path, so whoever waits for completion is released whether or not the
     * bitmap is used.
     */
    @Override
    public void onBitmap(Bitmap bm) {
        WindowFrame cell = (WindowFrame) target;
        Runnable onApplied = (Runnable) arg;
        // A bitmap that arrives after the cell stopped waiting, or after a thumbnail is already
        // shown, is dropped rather than replacing what is on screen.
        if (!cell.waitingThumb || cell.thumbVisible) {
            // Thumbnail no longer wanted — just finish.
            if (onApplied != null) onApplied.run();
            return;
        }
        if (bm == null) {
            // No thumbnail: hide the hint after a short delay.
            cell.postDelayed(cell.hintHideTask, 3000);
            if (onApplied != null) onApplied.run();
            return;
        }
        ImageView thumb = cell.thumbnail;
        // Any running fade is cancelled first so an in-flight alpha animation cannot override the
        // alpha of 1 set below.
        thumb.animate().cancel();
        thumb.setImageBitmap(bm);
        thumb.setAlpha(1f);
        thumb.setVisibility(View.VISIBLE);
        // The flag is set before updateContentVisibility so that method sees the new state, and
        // later calls take the early return above.
        cell.thumbVisible = true;
        cell.updateContentVisibility();
        if (onApplied != null) onApplied.run();
    }

    /**
     * Handles successful results; result is a JSONObject, String, List or Bitmap depending on
     * kind.
     */
    @Override
    public void accept(Object result) {
        switch (kind) {
            case 2: {
                String layoutName = (String) arg;
                JSONObject response = (JSONObject) result;
                HomeMenus menus = (HomeMenus) target;
                JSONObject layoutData = response.optJSONObject("data");
                HomeActivity home = menus.activity;
                // No data object means the saved layout is empty, so the user is told and the
                // current layout is not touched.
                if (layoutData == null) {
                    home.showToast("存档内容是空的");
                    return;
                }
                try {
                    // The version check runs before parsing; an exception from the check, the
                    // parse or applyLayout becomes a failure toast with its message instead of
                    // propagating.
                    LayoutConfig.checkVersion(layoutData);
                    home.applyLayout(DesktopLayouts.parseLayout(layoutData));
                    home.showToast("已切换到《" + layoutName + "》");
                } catch (Exception e) {
                    home.showToast("没能切换：" + e.getMessage());
                }
                return;
            }
            case 6: {
                JSONObject response = (JSONObject) result;
                AccountStore acc = (AccountStore) target;
                // mustChange is cleared before the token refresh, and the message tells the user
                // that other devices were signed out.
                acc.prefs.edit().putBoolean("mustChange", false).apply();
                acc.refreshToken(true);
                ((InviteProductsLoader) arg).showMessage("密码已修改，其他设备已下线", true);
                return;
            }
            case 7: {
                JSONObject response = (JSONObject) result;
                AccountStore acc = (AccountStore) target;
                // A coupon response only notifies listeners and shows the server message or a
                // default; any other type is treated as a renewal that stores member_until (0 when
                // absent, per optLong), notifies, refreshes the token and reports the days field.
                if ("coupon".equals(response.optString("type"))) {
                    acc.notifyListeners();
                    ((InviteProductsLoader) arg).showMessage(
                            response.optString("message", "已获得优惠券"), true);
                } else {
                    acc.prefs.edit().putLong("memberUntil", response.optLong("member_until")).apply();
                    acc.notifyListeners();
                    acc.refreshToken(true);
                    ((InviteProductsLoader) arg)
                            .showMessage("已续期 " + response.optInt("days") + " 天", true);
                }
                return;
            }
            case 9: {
                JSONObject resp = (JSONObject) result;
                AboutSettingsPage page = (AboutSettingsPage) target;
                // The sending dialog held in arg is dismissed before the thank-you message.
                SettingsUiBuilder.dismissSafely((AlertDialog) arg);
                page.showMessage("已收到，谢谢！");
                return;
            }
            case 12: {
                JSONObject trip = (JSONObject) result;
                SessionHelper helper = (SessionHelper) target;
                // arg carries the toast text prepared by the caller; the session is reloaded
                // afterwards.
                helper.activity.uiBuilder.showToast((String) arg);
                helper.refreshSession();
                return;
            }
            case 17: {
                String lyrics = (String) result;
                LyricStyleSection page = (LyricStyleSection) target;
                RecipeStore store = page.pendingGroup;
                LayoutConfig config = store.getRecipe();
                String slotKey = (String) arg;
                // The String result becomes the font of the style slot keyed by arg, and the whole
                // recipe is then re-applied through AppUtils.applyState.
                LyricStyleSection.styleFor(config, slotKey).font = lyrics;
                AppUtils.applyState(store, store.recipe);
                // The message names the theme whose position in themeKeys matches slotKey.
                page.showMessage("已导入，"
                        + LyricStyleSection.themeLabels[SettingsUiBuilder.indexOfOr(LyricStyleSection.themeKeys, slotKey, 0)]
                        + "的歌词换成了它");
                return;
            }
            case 18: {
                List songs = (List) result;
                LyricsSettingsPage page = (LyricsSettingsPage) target;
                // With matches, one label per SongInfo is built in list order and
                // DialogClickListener3 kind 6 receives the same list, so a picked index maps
                // straight back to its song.
                if (songs.isEmpty()) {
                    page.showMessage("曲库里没有找到这首歌");
                } else {
                    CharSequence[] labels = new CharSequence[songs.size()];
                    for (int i = 0; i < songs.size(); i++) {
                        labels[i] = ((SongInfo) songs.get(i)).displayTitle();
                    }
                    page.viewBuilder.createDialog()
                            .setTitle("《" + (String) arg + "》选一个版本（时长最接近的在前面）")
                            .setItems(labels, new DialogClickListener3(6, page, songs))
                            .setNegativeButton("取消", null)
                            .show();
                }
                return;
            }
            case 22: {
                String id = (String) result;
                PetSettingsPanel page = (PetSettingsPanel) target;
                // generatingId is reset to 0 and the returned id unskipped; the confirmation only
                // appears when arg holds exactly two ids, pet then car, e.g. {petId, carId}, and
                // other lengths just refresh.
                page.generatingId = 0;
                PetCloudSync.unskip(page.activity, id);
                String[] ids = (String[]) arg;
                if (ids.length == 2) {
                    page.showMessage(PetRegistry.findPet(ids[0]).name
                            + "坐上" + CarStore.carDisplayName(ids[1]) + "了");
                }
                page.refreshActivity();
                return;
            }
            default: {
                // The Bitmap is cached under the String key in target and shown in the ImageView
                // in arg; a null bitmap changes neither the cache nor the view.
                Bitmap bitmap = (Bitmap) result;
                if (bitmap != null) {
                    SettingsUiBuilder.bitmapCache.put((String) target, bitmap);
                    ((ImageView) arg).setImageBitmap(bitmap);
                }
                return;
            }
        }
    }

    /**
     * Reports the outcome of changing the wake word on the VoiceSettingsPage in target; on failure
     * only the message is shown and the recipe keeps its old word.
     */
    public void showStatus(String message, boolean ok) {
        VoiceSettingsPage page = (VoiceSettingsPage) target;
        if (!ok) {
            page.showMessage(message);
            return;
        }
        RecipeStore store = page.pendingGroup;
        // The chained assignment stores arg as the recipe word and keeps it for the message, then
        // applyState re-applies the recipe.
        String newWord = store.getRecipe().word = (String) arg;
        AppUtils.applyState(store, store.recipe);
        // A non-null message is appended in parentheses, e.g. word hello with message offline ends
        // in 「hello」（offline）.
        page.showMessage("唤醒词改成「" + newWord + "」"
                + (message != null ? "（" + message + "）" : ""));
        page.refreshActivity();
    }

    @Override
    public void onError(String message, Exception e) {
        switch (kind) {
            case 1: {
                // Only report the failure if nothing has been shown yet.
                LinearLayout container = (LinearLayout) target;
                if (container.getChildCount() == 0) {
                    String msg = "读取失败：" + message;
                    ((TextView) arg).setText(msg);
                }
                return;
            }
            // The send button is re-enabled and its label restored so the user can retry.
            case 10: {
                AboutSettingsPage host = (AboutSettingsPage) target;
                Button sendBtn = (Button) arg;
                sendBtn.setEnabled(true);
                sendBtn.setText("发送");
                host.showMessage("没发出去：" + message);
                return;
            }
            case 21: {
                Activity hostActivity = ((SettingsRowBuilder) target).activity;
                // The view is only re-enabled while the host activity is alive; a finishing or
                // destroyed activity's view stays disabled.
                if (!hostActivity.isFinishing() && !hostActivity.isDestroyed()) {
                    ((View) arg).setEnabled(true);
                }
                return;
            }
            default: {
                // target is the diagnostics button and arg the KeymapTaskPage; like kind 10, the
                // button is restored before the error is shown.
                Button diagButton = (Button) target;
                diagButton.setEnabled(true);
                diagButton.setText("认不到？发诊断");
                String msg = "没发出去：" + message;
                ((KeymapTaskPage) arg).showMessage(msg);
                return;
            }
        }
    }

    /**
     * Each kind writes the colour into slot 0 of the int[] in target and then runs the Runnable in
     * arg; only kind 20 alters the value.
     */
    @Override
    public void onColorChanged(int color) {
        switch (kind) {
            case 15:
                ((int[]) target)[0] = color;
                ((Runnable) arg).run();
                return;
            // For example 0x00336699 becomes 0xff336699; any alpha already present is overwritten
            // with full opacity.
            case 20:
                // Picked colour is stored fully opaque.
                ((int[]) target)[0] = color | 0xff000000;
                ((Runnable) arg).run();
                return;
            default:
                ((int[]) target)[0] = color;
                ((Runnable) arg).run();
                return;
        }
    }

    @Override
    public void deliver(LayoutConfig live) {
        switch (kind) {
            // target maps package names to slot indexes and arg is the entry being kept, e.g. with
            // {a→2, b→5} and kept a, slot 5 is emptied only if it is a package widget whose pkg is
            // still b.
            case 0: {
                boolean active = HomeActivity.active;
                Map.Entry kept = (Map.Entry) arg;
                // Clear other slots that still point at a package claimed elsewhere.
                for (Map.Entry<String, Integer> e : ((LinkedHashMap<String, Integer>) target).entrySet()) {
                    int idx = e.getValue();
                    if (!e.getKey().equals(kept.getKey()) && idx >= 0) {
                        WidgetSpec[] slots = live.slots;
                        // Indexes past the end of slots and slots that are not package widgets are
                        // skipped.
                        if (idx >= slots.length || !slots[idx].isPackage()) {
                            continue;
                        }
                        if (e.getKey().equals(slots[idx].pkg)) {
                            slots[idx] = new WidgetSpec();
                        }
                    }
                }
                return;
            }
            // target extracts the LaunchAction to edit from the live config and arg supplies the
            // new action key; the argument kind is read before and after the change.
            case 11: {
                LaunchAction action = (LaunchAction) ((Function) target).apply(live);
                String newType = ((ActionInfo) arg).key;
                int oldCategory = ActionCatalog.getArgKind(action.action);
                action.action = newType;
                int newCategory = ActionCatalog.getArgKind(newType);
                // pkg is kept only when the new argument kind is 1 or 2.
                if (newCategory != 1 && newCategory != 2) {
                    action.pkg = "";
                }
                // param fields are cleared when the argument kind changed, or when the action is
                // neither a package nor an intent launch and its kind is neither 6 nor 9; the
                // checks run after action and pkg are already updated.
                if (ActionCatalog.getArgKind(action.action) != oldCategory
                        || !action.isPackageLaunch() && !action.isIntentLaunch()
                        && ActionCatalog.getArgKind(action.action) != 6
                        && ActionCatalog.getArgKind(action.action) != 9) {
                    action.paramName = "";
                    action.param = "";
                }
                return;
            }
            default: {
                // Rebuilds the dock tree for the segment in arg on the side being edited
                // (editingAlt).
                SettingsActivity settings = ((DockSettingsPage) target).activity;
                boolean alt = settings.editingAlt;
                SegmentInfo segment = (SegmentInfo) arg;
                SplitNode node = live.buildTree(segment);
                // The snapshot runs before setLayoutFields replaces the tree, and switchLayout
                // then reports whether the layout is mirrored.
                live.snapshotLayout(alt);
                String key = segment.name;
                live.setLayoutFields(alt, key, live.reuseTree(alt, key, node));
                boolean mirrored = live.switchLayout(settings.editingAlt);
                int slot = segment.slotIndex;
                WidgetSpec stack = null;
                // Only segments with a non-negative slotIndex get a default widget bar: sidebar
                // lists clock, weather, media, and any other key weather, media, clock.
                if (slot >= 0) {
                    if ("sidebar".equals(key)) {
                        stack = WidgetSpec.ofBar(Arrays.asList(new String[]{"clock", "weather", "media"}), null);
                    } else {
                        stack = WidgetSpec.ofBar(Arrays.asList(new String[]{"weather", "media", "clock"}), null);
                    }
                }
                if (stack != null) {
                    WidgetSpec[] slots = live.slots;
                    // The default bar only fills an empty slot, so an existing widget is kept.
                    if (slots[slot].isEmptySpec()) {
                        slots[slot] = stack;
                    }
                }
                // Side widgets are filled only when isSdk27Or28 is false; a mirrored layout has
                // the opposite side filled as well.
                if (!MapLaunchHelper.isSdk27Or28()) {
                    DesktopLayouts.fillSideWidgets(live, settings.editingAlt, new UiHandlers(0));
                    if (mirrored) {
                        DesktopLayouts.fillSideWidgets(live, !settings.editingAlt, new UiHandlers(0));
                    }
                }
                return;
            }
        }
    }

    /**
     * Does blocking work and returns its result; IOException and JSONException propagate to the
     * caller.
     */
    @Override
    public Object run() throws IOException, JSONException {
        switch (kind) {
            case 3:
                // Same as the default branch except that target is a WallpaperController instead
                // of a WallpaperPanel.
                return WallpaperUtils.extractVideoPoster(((WallpaperController) target).activity,
                        (MediaItem) arg);
            case 8: {
                JSONObject body = new JSONObject();
                ((AccountStore) target).putCommonParams(body);
                // Common params go into the body and arg is the token passed to the refresh
                // request.
                return ApiClient.request("POST", "/auth/refresh", body, (String) arg);
            }
            // Lists one folder level: hidden entries are skipped, subfolders other than Android
            // and LOST.DIR are kept, and files are filtered by the extensions in arg.
            case 13: {
                File folder = (File) target;
                File[] listing = null;
                try {
                    listing = folder.listFiles();
                } catch (SecurityException e) {
                }
                if (listing == null) {
                    return null;
                }
                List<File> result = new ArrayList<>();
                List<File> matchedFiles = new ArrayList<>();
                for (File item : listing) {
                    String name = item.getName();
                    if (name.startsWith(".")) {
                        continue;
                    }
                    if (item.isDirectory()) {
                        if (!"Android".equals(name) && !"LOST.DIR".equals(name)) {
                            result.add(item);
                        }
                    } else {
                        String[] extensions = (String[]) arg;
                        // A null or empty array accepts every file; otherwise the lowercased name
                        // must end with an entry, so '.png' matches A.PNG but '.PNG' never matches
                        // anything.
                        if (extensions != null && extensions.length != 0) {
                            boolean matched = false;
                            String lower = name.toLowerCase(Locale.ROOT);
                            for (String ext : extensions) {
                                if (lower.endsWith(ext)) {
                                    matched = true;
                                    break;
                                }
                            }
                            if (!matched) continue;
                        }
                        // Zero-length files are dropped even when the extension matches.
                        if (item.length() > 0) matchedFiles.add(item);
                    }
                }
                // Folders and files are sorted with different SortComparator modes, then files are
                // appended, so folders always come first.
                result.sort(new SortComparator(5));
                matchedFiles.sort(new SortComparator(6));
                result.addAll(matchedFiles);
                return result;
            }
            case 14: {
                File dest = (File) target;
                // An existing cache file is decoded directly; otherwise the preview for arg's id
                // is downloaded with 8 s connect and 15 s read timeouts.
                if (dest.isFile()) {
                    return BitmapFactory.decodeFile(dest.getPath());
                }
                java.net.URL url = new java.net.URL("https://update.launcher.example/fonts/"
                        + ((FontEntry) arg).id + ".png");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(15000);
                try (java.io.InputStream in = conn.getInputStream()) {
                    // A non-200 status returns null before dest or its temp file is written.
                    if (conn.getResponseCode() != 200) return null;
                    File parent = dest.getParentFile();
                    // A missing parent folder that cannot be created also returns null.
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        return null;
                    }
                    File tmp = new File(dest.getPath() + ".tmp");
                    try (java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
                        byte[] buf = new byte[16384];
                        for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
                    }
                    // Only a complete download becomes the cache file, so a torn response can't
                    // stick around as a PNG that decodes halfway.
                    if (!tmp.renameTo(dest)) return null;
                } finally {
                    // The connection is disconnected on every path, including the early null
                    // returns.
                    conn.disconnect();
                }
                return BitmapFactory.decodeFile(dest.getPath());
            }
            case 19: {
                // Fetches the latest release of the tool in target: unlocked tools use the API
                // with the token in arg, others read a public latest.json.
                ToolInfo[] allTools = ToolRegistry.TOOLS;
                ToolInfo info = (ToolInfo) target;
                boolean unlocked = info.isUnlocked();
                String toolId = info.toolId;
                JSONObject j;
                if (unlocked) {
                    String token = (String) arg;
                    // A null or empty token fails before any request is sent.
                    if (token == null || token.isEmpty()) {
                        throw new IOException("登录后才能查看");
                    }
                    j = ApiClient.getJson("/tools/" + toolId + "/latest", token);
                } else {
                    j = new JSONObject(ApkUpdater.fetchText("https://update.launcher.example/" + toolId + "/latest.json"));
                }
                // Fields start as empty strings and allowed as true so a missing JSON key never
                // leaves them null.
                LinkEntry u = new LinkEntry();
                u.packageName = "";
                u.versionName = "";
                u.apkUrl = "";
                u.sha256 = "";
                u.changelog = "";
                u.allowed = true;
                u.packageName = j.optString("packageName", "");
                u.versionName = j.optString("versionName", "");
                u.versionCode = j.optLong("versionCode");
                int priority = info.priority;
                // A positive priority takes the APK path from ToolRegistry instead of the server's
                // apkUrl.
                u.apkUrl = priority > 0 ? ToolRegistry.getApkPath(info) : j.optString("apkUrl", "");
                u.sha256 = j.optString("sha256", "");
                u.fileSize = j.optLong("fileSize");
                // Access fields come from the server only for unlocked tools; needDays defaults to
                // priority and allowed to false here, while other tools keep allowed true.
                if (info.isUnlocked()) {
                    u.allowed = j.optBoolean("allowed", false);
                    u.needDays = j.optInt("needDays", priority);
                    u.daysLeft = j.optInt("daysLeft", 0);
                    j.optBoolean("lifetime", false);
                }
                JSONArray log = j.optJSONArray("changelog");
                if (log != null) {
                    StringBuilder sb = new StringBuilder();
                    // Each entry becomes one line prefixed with a dot, e.g. ["a","b"] gives "·
                    // a\n· b".
                    for (int i = 0; i < log.length(); i++) {
                        if (sb.length() > 0) sb.append('\n');
                        sb.append("· ").append(log.optString(i));
                    }
                    u.changelog = sb.toString();
                }
                // Validation runs in order and the first failing check throws an IOException, so
                // no partially checked entry is ever returned.
                if (!info.packageName.equals(u.packageName)) {
                    throw new IOException("服务器报的包名对不上，已忽略");
                }
                if (!ApkUpdater.isValidSha256(u.sha256)) {
                    throw new IOException("服务器没给合法的校验值，已忽略");
                }
                // The URL is checked only when it came from the server (priority ≤ 0), and skipped
                // for premium tools with an empty URL.
                if (priority <= 0 && (!info.premium || !u.apkUrl.isEmpty())) {
                    ApkUpdater.checkDownloadUrl(u.apkUrl);
                }
                if (u.versionCode <= 0) throw new IOException("服务器给的版本号不对，已忽略");
                // 268435456 bytes is 256 MiB; any larger advertised size is rejected.
                if (u.fileSize > 268435456L) {
                    throw new IOException("服务器报的安装包过大，已忽略");
                }
                return u;
            }
            case 23: {
                // target is the diagnostic text and arg the KeymapTaskPage whose account supplies
                // the device id and token; flavor and version fields are fixed values.
                JSONObject body = new JSONObject();
                body.put("text", "方向盘按键录不到（录键框里一键发的诊断）");
                body.put("contact", "");
                body.put("diag", (String) target);
                KeymapTaskPage page = (KeymapTaskPage) arg;
                AccountStore account = page.eventBus;
                body.put("device_hash", account.getDeviceId());
                body.put("flavor", "qcom");
                body.put("version_name", "2.1.7");
                body.put("version_code", 130);
                body.put("channel", UpdateChecker.channelName(page.activity));
                body.put("device_model", AccountStore.getDeviceModel());
                body.put("android", Build.VERSION.RELEASE
                        + "（API " + Build.VERSION.SDK_INT + "）");
                // Without a stored token the feedback is sent with a null token.
                String fbToken = account.hasToken() ? account.readSecret("token") : null;
                return ApiClient.request("POST", "/feedback", body, fbToken);
            }
            default:
                // Decodes the poster for the MediaItem in arg using the panel's activity.
                return WallpaperUtils.extractVideoPoster(((WallpaperPanel) target).activity,
                        (MediaItem) arg);
        }
    }
}
