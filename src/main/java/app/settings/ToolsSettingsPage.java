/*
 * Builds the car tools page as cards, one per runnable tool in ToolRegistry. Each card shows the
 * installed version, the latest remote version, download or installer state, and download,
 * install, save and open buttons. onItemClick renders every card and may first start background
 * version queries, one per runnable tool among the first ten entries. Each query's results go to
 * InstallCallbackHandler with the tool id and a shared remaining counter. Per-package cache state
 * from ToolRegistry.getState is tidied while rendering. onRefresh schedules refreshTask three
 * seconds later, and onHide cancels it.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.ApkUpdater;
import app.action.CacheEntry;
import app.action.LinkEntry;
import app.action.MapLaunchHelper;
import app.action.ToolInfo;
import app.action.ToolRegistry;
import app.dalrovo.StringConcatUtil;
import app.launcher.ActionRunnable3;
import app.launcher.AppUtils;
import app.launcher.ClickDispatcher2;
import app.launcher.ClickHandler;
import app.launcher.SwitchClickListener;
import app.launcher.TaskCallback;
import app.launcher.TaskRunner;
import app.net.AccountStore;
import app.net.AppExecutors;
import app.ui.UiStyle;

import cn.elrerex.launcher.SettingsActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * 工具页：列出车机工具，查最新版本，给出下载、安装、打开的按钮。
 */
public final class ToolsSettingsPage extends SettingsRowBuilder {
    public ToolsSettingsPage(SettingsActivity context) {
        super(context);
    }

    /**
     * Latest remote version data keyed by tool id and read as LinkEntry. It is cleared when the
     * login snapshot changes.
     */
    public final HashMap remoteVersions = new HashMap();
    /**
     * Login snapshot from the last query round: getMemberUntil() when a token exists, otherwise
     * -1.
     */
    public long   lastLoginId   = Long.MIN_VALUE;
    /**
     * Once set, it blocks onItemClick from starting another query round until it is reset. While
     * it is set, cards without remote data say the latest version is being checked.
     */
    public boolean loadingVersions;

    /** 这一页供搜索的键。 */
    @Override public final String[] getOptions() { return new String[]{ "market" }; }

    /**
     * Cancels the pending delayed refresh so refreshTask does not fire while the page is hidden.
     */
    @Override public final void onHide() { uiHandler.removeCallbacks(refreshTask); }

    public final TaskRunner refreshTask = new TaskRunner(this, 9);

    /**
     * Each refresh schedules refreshTask 3000 ms later; onHide removes it.
     */
    @Override public final void onRefresh() { uiHandler.postDelayed(refreshTask, 3000); }

    /**
     * Search entry for this page: title, page key "market", and space-separated keywords.
     */
    public static final String[][] SEARCH_ENTRIES = {{"车机工具", "market", "usb 摄像头 倒车 音量 100 工具 应用 市场 安装 更新 carplay diplay 苹果 iphone 投屏 连接助手 wifi 蓝牙 中兴 语音 唤醒 小兴小兴 智慧语音 lsposed 播报 装不上 手动安装 安装包 存到下载文件夹 shizuku 真画中画 gps共享 gps 共享定位 手机定位 模拟位置"}};
    /**
     * Package names whose description is expanded. It is static, so the choice outlives this page
     * object.
     */
    public static final HashSet expandedTools = new HashSet();
    /**
     * String values keyed by tool id. A non-null value lets a card with no remote version show the
     * login or not-found note. It is cleared at the start of each query round.
     */
    public final HashMap tokens = new HashMap();
    /**
     * Status labels of cards that are downloading, keyed by package name. It is rebuilt on every
     * render.
     */
    public final HashMap versionViews = new HashMap();
    public final HashSet busyPackages = new HashSet();

    /**
     * Renders the page in order: header row, login prompt, optional version query, one card per
     * runnable tool, then the provider note.
     */
    @Override public final void onItemClick(String key) {
        ToolInfo[] all = ToolRegistry.tools;
        boolean silentApk = ApkUpdater.canSilentInstall(activity);
        addSettingRow("车机工具", "装上的工具长按卡片可以卸载。" + (silentApk ? "" : (MapLaunchHelper.isNotSystemUid() ? "先到「系统与工具 → 权限」里开「安装未知应用」才能直接安装，没开的话点「下载」会交给浏览器。" : "这个版本没有安装权限，点「下载」会交给浏览器。")));
        AccountStore acc = eventBus;
        ViewGroup list = container;
        if (!acc.hasToken()) {
            showHint("登录后才能下载、安装车机工具。");
            list.addView(UiStyle.createButton(activity, "去登录", true, new AccountClickListener(this, 0)), wrapContentParams(8));
        }
        // Queries when not already loading and either both caches are empty or the login snapshot
        // differs. For example, logging in changes the snapshot from -1 to a member value and
        // forces a refetch.
        if (!loadingVersions && (remoteVersions.isEmpty() && tokens.isEmpty() || lastLoginId != (acc.hasToken() ? acc.getMemberUntil() : -1L)) && !loadingVersions) {
            loadingVersions = true;
            tokens.clear();
            long v = acc.hasToken() ? acc.getMemberUntil() : -1L;
            // Remote versions are dropped only on a login change, so results from another account
            // are not shown.
            if (v != lastLoginId) remoteVersions.clear();
            lastLoginId = v;
            int pending = 0;
            ToolInfo[] t3 = ToolRegistry.tools;
            // Only the first ten registry entries are scanned, so the registry must hold at least
            // ten tools or this throws.
            for (int k = 0; k < 10; k++) if (t3[k].isRunnable()) pending++;
            // 所有回调共用这一个待返回计数
            int[] remaining = { pending };
            ToolInfo[] t4 = ToolRegistry.tools;
            for (int k = 0; k < 10; k++) {
                ToolInfo t = t4[k];
                if (!t.isRunnable()) continue;
                // Locked tools send no token; unlocked tools pass the stored "token" secret.
                String body = t.isUnlocked() ? acc.readSecret("token") : null;
                // Both callback slots get their own handler, each built with this page, the tool
                // id and the same remaining array.
                AppExecutors.runOnDownloadThread(new TaskCallback(19, t, body), new InstallCallbackHandler(this, t.toolId, remaining), new InstallCallbackHandler(this, t.toolId, remaining));
            }
        }
        versionViews.clear();
        for (ToolInfo t : all) {
            if (!t.isRunnable()) continue;
            String id = t.toolId;
            LinkEntry remote = (LinkEntry) remoteVersions.get(id);
            String token = (String) tokens.get(id);
            String pkg = t.packageName;
            Context ctx = activity;
            long installed;
            // installed is the long version code, or -1 when there is no package name or it is not
            // installed. Every "not installed" branch below tests for a negative value.
            if (pkg != null && !pkg.isEmpty()) {
                try { installed = ctx.getPackageManager().getPackageInfo(pkg, 0).getLongVersionCode(); } catch (PackageManager.NameNotFoundException e) { installed = -1L; }
            } else {
                installed = -1L;
            }
            String pn = null;
            // versionName stays null when the package is missing, so status text falls back to the
            // numeric version code.
            try { pn = ctx.getPackageManager().getPackageInfo(pkg, 0).versionName; } catch (PackageManager.NameNotFoundException ignored) {}
            // 装着的版本已不比缓存的包旧，缓存的包就删掉。
            CacheEntry cache = ToolRegistry.getState(pkg);
            // For example, installed 120 with cache timestamp 118 deletes the file and clears the
            // reference.
            if (cache.file != null && installed >= cache.timestamp) { cache.file.delete(); cache.file = null; }
            if (cache.flagD && (remote == null || installed >= remote.versionCode)) cache.flagD = false;  // 已装上云端版本（或查不到云端版本），收走"已打开安装器"的句子
            // For example, installed -1 with remote 120 is true; installed 120 with remote 120 is
            // false.
            boolean has = remote != null && installed < remote.versionCode;
            // 盘上有包，且正是云端最新的版本号。
            boolean ready = cache.file != null && remote != null && cache.timestamp == remote.versionCode && cache.file.isFile();
            String size;
            if (remote != null && remote.fileSize > 0) {
                long bytes = remote.fileSize;
                // For example, 3670016 bytes gives 3.5 MB, 1048575 bytes gives 1023 KB, and 500
                // bytes gives max(1, 0) = 1 KB.
                size = " · " + (bytes >= 1048576L ? String.format(Locale.CHINA, "%.1f MB", bytes / 1.048576E06) : Math.max(1L, bytes / 1024L) + " KB");
            } else {
                size = "";
            }

            LinearLayout row = createCardLayout();
            // 16 is Gravity.CENTER_VERTICAL.
            row.setGravity(16);
            LinearLayout info = new LinearLayout(activity);
            info.setOrientation(1);
            int c = UiStyle.inactiveTextColor;
            info.addView(UiStyle.createBoldTextView(activity, t.title, 16.0f, c));
            boolean absent = installed < 0L;
            // True only when an update exists and the remote changelog is non-empty. It gates the
            // changelog view further down.
            boolean canFoldDesc = (remote != null && has) && !remote.changelog.isEmpty();
            // 没装、又有新版更新说明时，描述一开始就折着。
            boolean folds = absent && canFoldDesc;
            // 描述和展开钮放同一行；没装的卡片默认收起描述。
            LinearLayout descRow = new LinearLayout(activity);
            descRow.setOrientation(0);
            descRow.setGravity(48);
            TextView desc = UiStyle.createTextView(activity, t.description, 13.0f, UiStyle.disabledColor);
            descRow.addView(desc, new LinearLayout.LayoutParams(0, -2, 1.0f));
            // Only cards for tools that are not installed get the expand toggle; installed cards
            // always show the full description.
            if (absent) {
                boolean expanded = expandedTools.contains(pkg);
                // A collapsed description is cut to one line with an ellipsis at the end.
                if (!expanded) { desc.setMaxLines(1); desc.setEllipsize(TextUtils.TruncateAt.END); }
                TextView toggle = UiStyle.createTextView(activity, expanded ? "收起" : "展开", 13.0f, UiStyle.highlightColor);
                int hp = UiStyle.dpToPx(activity, 10.0f), vp = UiStyle.dpToPx(activity, 2.0f);
                toggle.setPadding(hp, vp, 0, vp);
                toggle.setOnClickListener(new ClickDispatcher2(14, this, t));
                descRow.addView(toggle, new LinearLayout.LayoutParams(-2, -2));
                // Posted to the description view, so it runs after the view is attached rather
                // than during this build pass.
                if (!expanded && !folds) {
                    desc.post(new ActionRunnable3(9, desc, toggle));
                }
            }
            info.addView(descRow);


            int sc = UiStyle.hintColor;
            String sub = installed < 0L ? "未安装" : "已安装 " + (pn != null ? pn : "版本号 " + installed);
            // 这台机器装不了的提示排在最前头。
            String warn = t.getVersionWarning();
            String status;
            // As used here, invalid means no version warning, so the tool can be installed here.
            // Every button and the save tip below require it.
            boolean invalid = warn == null;
            // Status priority runs: warning, download progress, installer opened, unknown remote,
            // membership block, not installed, update available, up to date. For example,
            // cache.size 42 shows the downloading text with 42%.
            if (!invalid) { status = sub + " · " + warn + "，这台机器装不了"; sc = UiStyle.dangerColor; }
            else if (cache.size >= 0) { status = AppUtils.appendIntAndText(cache.size, "%", new StringBuilder("正在下载 ")); sc = UiStyle.highlightColor; }
            else if (cache.flagD) { sc = UiStyle.highlightColor; status = "已打开系统安装器，按提示点「安装」"; }
            else if (remote == null) status = sub + (loadingVersions ? " · 正在查最新版本…" : (token != null ? (t.isUnlocked() && !acc.hasToken() ? " · 登录后查看" : " · 查不到最新版本") : ""));
            else if (t.isUnlocked() && !remote.allowed && has)
                { status = (installed < 0L ? "未安装 · 最新 " : "有新版 ") + remote.versionName + size + (remote.needDays > 0 ? AppUtils.appendIntAndText(remote.daysLeft, " 天）", new StringBuilder(" · 会员剩余超过 ").append(remote.needDays).append(" 天才能下载（现在剩 ")) : " · 会员才能下载"); sc = UiStyle.dangerColor; }
            else if (installed < 0L) status = AppUtils.concat(new StringBuilder("未安装 · 最新 "), remote.versionName, size);
            else if (has) { status = "有新版 " + remote.versionName + "（本机 " + (pn != null ? pn : installed) + "）" + size; sc = UiStyle.dangerColor; }
            else status = StringConcatUtil.concat(sub, " · 已是最新");
            TextView statusLabel = UiStyle.createTextView(activity, status, 12.0f, sc);
            info.addView(statusLabel);
            // 下载中的卡片留下状态文字的句柄。
            if (cache.size >= 0) versionViews.put(pkg, statusLabel);
            String h2 = cache.name;
            if (h2 != null) info.addView(UiStyle.createTextView(activity, h2, 12.0f, UiStyle.errorColor));
            // The save tip and button need all of these: installable, cached file equals the
            // latest remote build, an update is needed, flagF is set, and the installer has not
            // been opened.
            boolean existsOnDisk = invalid && ready && has && cache.flagF && !cache.flagD;
            if (existsOnDisk) {
                String tip = cache.label != null
                        ? AppUtils.concat(new StringBuilder("安装包已存到："), cache.label, "。打开车机的文件管理，点这个文件就能装。")
                        : "装不上的话：点「存到下载文件夹」，再用车机的文件管理打开它自己装。";
                TextView hint = UiStyle.createTextView(activity, tip, 12.0f, UiStyle.disabledColor);
                hint.setLineSpacing(0.0f, 1.3f);
                LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(-2, -2);
                hintLp.topMargin = UiStyle.dpToPx(activity, 4.0f);
                info.addView(hint, hintLp);
            }
            boolean expanded = expandedTools.contains(pkg);
            // The changelog shows on installed cards with an update, and on not-installed cards
            // only when they are expanded.
            if (canFoldDesc && (!absent || expanded)) {
                TextView note = UiStyle.createTextView(activity, remote.changelog, 12.0f, UiStyle.hintColor);
                note.setLineSpacing(0.0f, 1.3f);
                LinearLayout.LayoutParams noteLp = new LinearLayout.LayoutParams(-2, -2);
                noteLp.topMargin = UiStyle.dpToPx(activity, 4.0f);
                info.addView(note, noteLp);
            }
            row.addView(info, new LinearLayout.LayoutParams(0, -2, 1.0f));

            LinearLayout btns = new LinearLayout(activity);
            btns.setOrientation(1);
            btns.setGravity(8388613);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, -2);
            // Buttons appear only when the tool is installable, not downloading (size below 0) and
            // the remote version is known. The order of checks is login, then membership, then
            // install of a ready package, then download.
            if (invalid && cache.size < 0 && remote != null) {
                if (has && !acc.hasToken()) {
                    btns.addView(UiStyle.createButton(activity, "登录后下载", installed < 0L, new AccountClickListener(this, 1)), blp);
                } else if (has && t.isUnlocked() && !remote.allowed) {
                    // The renew wording is used when either day count is positive, otherwise the
                    // open-membership wording.
                    btns.addView(UiStyle.createButton(activity, (remote.needDays > 0 || remote.daysLeft > 0) ? "去续费" : "开通会员", installed < 0L, new AccountClickListener(this, 2)), blp);
                } else if (ready && has) {
                    btns.addView(UiStyle.createButton(activity, "立即安装", true, new DownloadClickListener(this, t, remote, 0)), blp);
                    // 盘上有包时，再给一个存到下载文件夹的按钮。
                    if (existsOnDisk) {
                        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(-2, -2);
                        sl.topMargin = UiStyle.dpToPx(activity, 8.0f);
                        // flagH switches the label to saving in progress; a stored label offers
                        // saving again.
                        btns.addView(viewBuilder.addButton(cache.flagH ? "正在存…" : (cache.label != null ? "再存一次" : "存到下载文件夹"), new DownloadClickListener(this, t, remote, 1)), sl);
                    }
                } else if (has) {
                    btns.addView(UiStyle.createButton(activity, installed < 0L ? "下载" : "下载更新", installed < 0L, new ClickHandler(this, t, remote, silentApk)), blp);
                }
            }
            // Open is offered only for installed, installable tools whose package has a launch
            // intent.
            Intent launch = installed >= 0L && invalid ? activity.getPackageManager().getLaunchIntentForPackage(pkg) : null;
            if (launch != null) {
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(-2, -2);
                TextView open = UiStyle.createButton(activity, "打开", false, new SwitchClickListener(this, launch, t, 5));
                // When an action button already exists, it is moved into a horizontal row after
                // Open, 8dp apart, and the row goes back at index 0, so Open and the action sit
                // side by side.
                if (btns.getChildCount() == 0) {
                    btns.addView(open, llp);
                } else {
                    View main = btns.getChildAt(0);
                    btns.removeViewAt(0);
                    LinearLayout both = new LinearLayout(activity);
                    both.setGravity(16);
                    both.addView(open, llp);
                    LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-2, -2);
                    mlp.leftMargin = UiStyle.dpToPx(activity, 8.0f);
                    both.addView(main, mlp);
                    btns.addView(both, 0, new LinearLayout.LayoutParams(-2, -2));
                }
            }
            // Long press is attached only to installed cards, matching the header note about long
            // press.
            if (installed >= 0L) row.setOnLongClickListener(new SettingsLongClickListener(0, this, t));
            if (btns.getChildCount() > 0) {
                LinearLayout.LayoutParams lp = viewBuilder.leftMarginParams(12);
                row.addView(btns, lp);
            }
            LinearLayout.LayoutParams cardLp = viewBuilder.topMarginParams(8);
            list.addView(row, cardLp);
        }
        // The provider note adds optional parts by platform: the ZTE-only voice tool, and the
        // non-system-uid tools with a Shizuku remark on SDK 29 and above.
        boolean notSystemProcess = MapLaunchHelper.isNotSystemUid();
        showHint(new StringBuilder("USB 倒车摄像头、音量工具").append(MapLaunchHelper.isZteMyos() ? "和中兴语音助手唤醒控制器" : "").append("由「晨风工坊」提供，开机动画安装器、GPS共享").append(notSystemProcess ? "和青禾连接助手" : "").append("是青禾自己的").append((notSystemProcess && MapLaunchHelper.sdkInt() >= 29) ? "；Shizuku 是第三方开源工具，这里提供的是官方原版" : "").append("。青禾只负责查版本、下载和核对安装包是不是原厂的，装好之后各用各的。").toString());
    }
}
