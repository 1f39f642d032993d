/*
 * Builds the quick-shortcut panel from the current recipe's cell list. Each entry becomes an
 * installed app's icon, a built-in '@' action icon or an empty plus placeholder, wrapped in
 * AppIconFrame. relayout is the single place that tears down and rebuilds all child views; it is
 * reached from the recipe, hub and bridge listener callbacks, from attach, and from a RefreshTask
 * posted on size change. A string key over the cell list, icon level, marked packages, window-mode
 * flags and Wi-Fi, Bluetooth and playback states lets non-forced calls skip the rebuild.
 * Registration in onAttachedToWindow is paired with removal in onDetachedFromWindow, and the
 * static host supplies marked packages and window-mode flags.
 */
package app.widget;

import app.action.AppRepository;
import app.action.LauncherUtils;
import app.action.MapLaunchHelper;
import app.action.MediaSessionHub;
import app.action.Refresher;
import app.action.Updatable2;
import app.desktop.LayoutConfig;
import app.desktop.RecipeListener;
import app.launcher.ClickAction;
import app.launcher.ClickDispatcher;
import app.launcher.EventReceiver;
import app.launcher.HomeActions;
import app.launcher.LongClickDispatcher;
import app.settings.IntSumFunction;
import app.ui.GradientIconDrawable;
import app.ui.ScaledContext;
import app.ui.UiStyle;
import launcher.ui.ItemLongClickListener;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.qcom.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

/**
 * Shortcut panel. Each cell has a 44dp minimum touch target; with labels
 * enabled the label sits underneath. Re-lays out when its listened sources
 * or the Wi-Fi / Bluetooth state change.
 */
public final class ShortcutPanel extends FrameLayout implements RecipeListener, Updatable2, Refresher, Refreshable {
    /**
     * Weak-keyed set of panels currently attached to a window. onAttachedToWindow adds to it and
     * onDetachedFromWindow removes from it, and a collected panel drops out on its own.
     */
    public static final Set attached = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Shared by all panels and cast to HomeActions when read. While it is null, cells get no
     * marked-package dots and no window-mode dimming.
     */
    public static LauncherHost host;
    /**
     * Reads the recipe's quickIcon level and falls back to SIZE_PX[0] for an out-of-range level. A
     * cap of zero or less returns Integer.MAX_VALUE, which leaves AppIconFrame uncapped.
     * Placeholders use integer 36/44 scaling, so a 60dp cap becomes 2160 / 44 = 49dp before
     * conversion to px.
     */
    public static int cellSize(Context ctx, boolean placeholder) {
        int level = YecaiApp.instance.ruleEngine.getRecipe().quickIcon;
        int cap = (level >= 0 && level < LayoutConfig.SIZE_PX.length)
                ? LayoutConfig.SIZE_PX[level] : LayoutConfig.SIZE_PX[0];
        if (cap <= 0) return Integer.MAX_VALUE;
        // 空格的加號圖示縮為 36/44
        if (placeholder) cap = cap * 36 / 44;
        return UiStyle.dpToPx(ctx, cap);
    }


    /**
     * Set once at construction. It selects the smaller padding and the row, grid and strip
     * layouts, and it lets barEditor suppress per-cell long-press.
     */
    public final boolean compact;
    /**
     * Bound to the main looper; onDetachedFromWindow clears all of its callbacks and messages.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Refilled on every full rebuild. In the labeled layout each entry is the label column
     * wrapping the frame; otherwise it is the AppIconFrame itself.
     */
    public final ArrayList<View> cells = new ArrayList<>();
    /**
     * Signature of the state the current children were built from. It is null until the first
     * build, so the first non-forced relayout never matches.
     */
    public String layoutKey;
    /**
     * Panel size at the last build; both relayout and onSizeChanged compare against it.
     */
    public int lastW, lastH;
    /**
     * Display labels by cell index, assigned only in the non-compact layout, with repeated
     * prefixes shortened. createCell prefers them over the raw label.
     */
    public java.util.ArrayList labels;

    /**
     * Registered in onAttachedToWindow for Wi-Fi and Bluetooth state broadcasts, and unregistered
     * on detach.
     */
    public final EventReceiver stateReceiver = new EventReceiver(this, 9);
    public final Rect bounds = new Rect();
    /** 非 null 時，行與空白不再設長按；compact 時格子也不設。 */
    public Runnable barEditor;


    /**
     * Shows a short toast naming the setting that could not be toggled.
     */
    public final void showNoPermission(String what) {
        Toast.makeText(getContext(),
                "没有权限切换" + what + "（需要平台签名版）", Toast.LENGTH_SHORT).show();
    }

    /**
     * Toggle actions whose state is off are drawn dimmed. Each action maps to one drawable, and
     * any unmatched action string uses the widget icon.
     */
    public static GradientIconDrawable iconFor(Context ctx, String action) {
        boolean dim = ("@wifi".equals(action) && !LauncherUtils.isWifiEnabled(ctx))
                || ("@bt".equals(action) && !LauncherUtils.isBluetoothEnabled(ctx))
                || ("@dark".equals(action) && !LauncherUtils.isNightMode(ctx))
                || ("@rotate".equals(action) && !LauncherUtils.isAutoRotateOn(ctx));
        int resId;
        switch (action) {
            case "@apps": resId = R.drawable.ic_apps; break;
            case "@wifi": resId = R.drawable.ic_wifi; break;
            case "@bt":   resId = R.drawable.ic_bluetooth; break;
            case "@vol+": case "@vol-": resId = R.drawable.ic_volume; break;
            case "@bright+": case "@bright-": resId = R.drawable.ic_sun; break;
            case "@voice": resId = R.drawable.ic_fn_voice; break;
            case "@single": resId = R.drawable.ic_single; break;
            case "@garden": resId = R.drawable.ic_leaf; break;
            case "@play": {
                // With no app instance or no bridge, the play icon is shown. A bridge reporting
                // the playing state swaps it for pause.
                MediaSessionHub br = YecaiApp.instance != null ? YecaiApp.instance.bridge : null;
                resId = R.drawable.ic_play;
                if (br != null && br.isPlayingState()) {
                    resId = R.drawable.ic_pause;
                }
                break;
            }
            case "@prev": resId = R.drawable.ic_prev; break;
            case "@next": resId = R.drawable.ic_next; break;
            case "@swap": resId = R.drawable.ic_swap; break;
            case "@dark": resId = R.drawable.ic_dark_mode; break;
            case "@rotate": resId = R.drawable.ic_rotate; break;
            case "@clean": resId = R.drawable.ic_monitor; break;
            case "@recipes": resId = R.drawable.ic_fn_layouts; break;
            case "@settings": resId = R.drawable.ic_tune; break;
            case "@syshome": resId = R.drawable.ic_fn_syshome; break;
            default:      resId = R.drawable.ic_widget; break;
        }
        // Volume and brightness share one base icon per pair, so a minus or plus corner badge
        // tells the two directions apart; 0 means no badge.
        int corner;
        if ("@bright-".equals(action) || "@vol-".equals(action)) {
            corner = R.drawable.ic_minus;
        } else if ("@bright+".equals(action) || "@vol+".equals(action)) {
            corner = R.drawable.ic_plus;
        } else {
            corner = 0;
        }
        return new GradientIconDrawable(ctx, resId, corner, dim);
    }

    /** 設定啟動器 host，供格子讀取標記與視窗模式狀態。 */
    public static void setHost(LauncherHost h) {
        host = h;
    }

    // ---- Layout ---------------------------------------------------------

    public ShortcutPanel(ScaledContext ctx, boolean compact) {
        super(ctx);
        this.compact = compact;
        int pad = UiStyle.dpToPx(ctx, compact ? 6 : 12);
        setPadding(pad, pad, pad, pad);
    }

    /**
     * Recipe changes and onUpdate rebuild only when the layout key or size changed, while refresh
     * and refresh2 always force a rebuild.
     */
    @Override
    public final void onRecipeChanged(LayoutConfig config) { relayout(false); }

    @Override
    public final void refresh() { relayout(true); }

    @Override
    public final void onUpdate() { relayout(false); }

    @Override
    public final void refresh2() { relayout(true); }

    /**
     * Gives containers and spacer views the panel-level long-press, so the gaps between cells
     * respond too. Views built while barEditor is set get none, and setBarEditor alone does not
     * rebuild views that already exist.
     */
    public final void attachLongPress(View row) {
        if (barEditor != null) return;
        row.setOnLongClickListener(new LongClickDispatcher(this, 4));
    }

    /** 每行放 n 格；行高取 44dp 與可用高按行數均分的較大者，放進直向捲動。 */
    public final void layoutRows(Context ctx, ArrayList items, int n, int viewH) {
        // The row count is ceil(items / n): 7 items with n = 3 give 3 rows, and a 300px viewH
        // gives rows of max(44dp, 100px). Callers must pass n > 0 and a non-empty list, since zero
        // rows would make viewH / rows divide by zero.
        int st = UiStyle.dpToPx(ctx, 44);
        int rows = (items.size() + n - 1) / n;
        int iconPx = Math.max(st, viewH / rows);
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        attachLongPress(col);
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            // A new row starts at every multiple of n. row is never null inside the loop because
            // index 0 creates the first one.
            if (i % n == 0) {
                row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                attachLongPress(row);
                col.addView(row, new LinearLayout.LayoutParams(-1, iconPx));
            }
            // Without a label, createCell returns the AppIconFrame, which is added with weight 1
            // so the cells share the row width.
            View cell = (View) createCell(ctx, (String) items.get(i), i, false);
            cells.add(cell);
            row.addView(cell, new LinearLayout.LayoutParams(0, -1, 1));
        }
        if (row != null) {
            // With 7 items and n = 3, the last row holds one cell and two spacers, and each spacer
            // is also long-pressable.
            while (row.getChildCount() < n) { // 最後一行補空格，寬度才齊
                View sp = new View(ctx);
                attachLongPress(sp);
                row.addView(sp, new LinearLayout.LayoutParams(0, -1, 1));
            }
        }
        ScrollView sv = new ScrollView(ctx);
        sv.setVerticalScrollBarEnabled(false);
        // fillViewport stretches the column to at least the visible height; taller content
        // scrolls.
        sv.setFillViewport(true);
        sv.setOverScrollMode(OVER_SCROLL_NEVER);
        sv.addView(col, new LayoutParams(-1, -2));
        addView(sv, new LayoutParams(-1, -1));
    }

    /**
     * One cell: app icon, action icon or an empty plus placeholder.
     * With showLabel a label goes underneath.
     */
    public final ViewGroup createCell(Context ctx, String action, int index, boolean showLabel) {
        // isApp and isKnown are checked independently. An empty string, an action string that is
        // not known, or an uninstalled package all end up as a placeholder.
        final AppRepository hub = YecaiApp.instance.hub;
        boolean isApp = action != null && !action.isEmpty()
                && !LayoutConfig.isAction(action)
                && hub.isInstalled(action);
        boolean isKnown = LayoutConfig.isKnownAction(action);

        AppIconFrame root;
        CharSequence label;
        boolean[] states;

        if (isApp) {
            ImageView icon = new ImageView(ctx);
            icon.setImageDrawable(hub.getIcon(action));
            int iconSize = cellSize(ctx, false);
            root = new AppIconFrame(ctx, icon, iconSize);
            label = hub.labelOf(action);
            // Marked packages come from the host's activity, and an app in that set gets the dot
            // under its icon.
            Set folders = host != null ? ((HomeActions) host).activity.getMarkedPackages() : null;
            if (folders != null && folders.contains(action)) {
                root.showDot();
            }
            root.setOnClickListener(new ClickDispatcher(action, 15));
        } else if (isKnown) {
            ImageView icon = new ImageView(ctx);
            icon.setImageDrawable(iconFor(ctx, action));
            int iconSize = cellSize(ctx, false);
            root = new AppIconFrame(ctx, icon, iconSize);
            label = LayoutConfig.actionLabel(action);
            states = null;
            // Without a split layout all three window-mode flags are false, so @swap and @single
            // are both dimmed. With no host, nothing is dimmed.
            if (host != null) {
                HomeActivity activity = ((HomeActions) host).activity;
                states = activity.splitLayout == null
                        ? new boolean[]{false, false, false} : activity.getWindowModeStates();
            }
            if (states != null) {
                // Flag 0 controls @swap's opacity, flag 1 controls @single's, and flag 2 adds a
                // dot to @single.
                if ("@swap".equals(action) && !states[0]) {
                    icon.setAlpha(0.35f);
                }
                if ("@single".equals(action)) {
                    if (!states[1]) icon.setAlpha(0.35f);
                    if (states[2]) root.showDot();
                }
            }
            root.setOnClickListener(new QuickSettingsClickListener(2, this, action));
        } else {
            // Empty placeholder
            ImageView plus = UiStyle.createTintedImage(ctx,
                    R.drawable.ic_plus, UiStyle.disabledColor);
            plus.setBackground(UiStyle.createOutlinedDrawable(
                    ctx, UiStyle.hintColor, 12));
            int pad = UiStyle.dpToPx(ctx, 8);
            plus.setPadding(pad, pad, pad, pad);
            int iconSize = cellSize(ctx, true);
            root = new AppIconFrame(ctx, plus, iconSize);
            // ClickAction receives the panel and this slot's index.
            root.setOnClickListener(new ClickAction(this, index, 4));
            label = "空格";
        }

        // Real cells announce their label. A placeholder announces its 1-based position, so index
        // 0 reads as cell 1.
        root.setContentDescription(isApp || isKnown
                ? label
                : "第 " + (index + 1) + " 格：点这里选应用或功能");
        // compact 且設有 barEditor 時格子不設長按。
        if (!compact || barEditor == null) {
            root.setOnLongClickListener(new ItemLongClickListener(this, index, action));
        }

        // Unlabeled cells return here, and the caller sizes the frame.
        if (!showLabel) return root;

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // The frame takes all the height left over after the single-line label below it.
        col.addView(root, new LinearLayout.LayoutParams(-1, 0, 1));

        String lbl = "";
        // Placeholders keep an empty label. For other cells, a labels entry at this index replaces
        // the raw label, so shortened prefixes show.
        if (isApp || isKnown) {
            lbl = (this.labels != null && index < this.labels.size())
                    ? (String) this.labels.get(index)
                    : label.toString();
        }
        // Colors are refreshed before colorSecondary is read for the label text.
        WidgetUtils.refreshColors();
        TextView text = UiStyle.createTextView(ctx, lbl, 12,
                WidgetUtils.colorSecondary);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setGravity(Gravity.CENTER);
        col.addView(text, new LinearLayout.LayoutParams(-1, -2));
        return col;
    }

    public final boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /** 依目前設定、標記與系統狀態重排；非強制且狀態與尺寸都沒變時略過。 */
    public final void relayout(boolean domainsAffected) {
        // Nothing is built while the panel has no size; once it does, onSizeChanged posts a forced
        // relayout. A missing or not yet initialized app also skips the build.
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        YecaiApp app = YecaiApp.instance;
        if (app == null || !app.initialized) return;
        LayoutConfig d = app.ruleEngine.getRecipe();
        Context ctx = getContext();
        // The key joins the cell list, icon level, sorted marked packages, window-mode flags and
        // the W/B/P letters for Wi-Fi, Bluetooth and playback, e.g. "[com.a,
        // @wifi]|1|[com.a]|100Wbp". Copying into a TreeSet keeps the set's iteration order from
        // changing the key.
        StringBuilder k = new StringBuilder();
        k.append(d.quickCells(isPortrait())).append('|').append(d.quickIcon).append('|');
        Set folders = host != null ? ((HomeActions) host).activity.getMarkedPackages() : null;
        if (folders != null) k.append(new TreeSet(folders)).append('|');
        boolean[] states = null;
        if (host != null) {
            HomeActivity activity = ((HomeActions) host).activity;
            states = activity.splitLayout == null
                    ? new boolean[]{false, false, false} : activity.getWindowModeStates();
        }
        if (states != null) {
            for (boolean s : states) k.append(s ? '1' : '0');
        }
        k.append(LauncherUtils.isWifiEnabled(ctx) ? 'W' : 'w')
         .append(LauncherUtils.isBluetoothEnabled(ctx) ? 'B' : 'b')
         .append((YecaiApp.instance.bridge != null
                         && YecaiApp.instance.bridge.isPlayingState()) ? 'P' : 'p');
        // A non-forced call returns when both the key and the size match the last build.
        if (!domainsAffected && k.toString().equals(this.layoutKey)
                && w == lastW && h == lastH) return;
        this.layoutKey = k.toString();
        lastW = w; lastH = h;

        // Every rebuild discards all children and the cells list before creating new ones.
        removeAllViews();
        cells.clear();
        final Context ctx2 = getContext();
        ArrayList items = YecaiApp.instance.ruleEngine.getRecipe().quickCells(isPortrait());
        // Inner size excludes padding, and every layout branch below works in these values.
        int innerW = w - getPaddingLeft() - getPaddingRight();
        int innerH = h - getPaddingTop() - getPaddingBottom();
        int st = UiStyle.dpToPx(ctx2, 44);

        // The grid search runs only for compact panels with a positive icon level.
        final boolean grid = compact && YecaiApp.instance.ruleEngine.getRecipe().quickIcon > 0;

        // compact 且 quickIcon > 0：試遍每行格數，取格子最大者；同大時取空格不多於目前者。
        // 其餘情況為 0，走下面的分支。
        final int n;
        if (grid && !items.isEmpty() && innerW > 0 && innerH > 0) {
            // Example with 5 items in 300x200px: nc = 1 gives 40px cells, nc = 2 gives min(150,
            // 66) = 66, nc = 3 gives min(100, 100) = 100 with one empty slot, nc = 4 gives 75 and
            // nc = 5 gives 60, so 3 columns are picked. On an equal size, waste <= bestWaste lets
            // the later, wider choice win.
            int best = -1, bestWaste = Integer.MAX_VALUE, pick = 0;
            for (int nc = 1; nc <= items.size(); nc++) {
                int nr = (items.size() + nc - 1) / nc;
                int size = Math.min(innerW / nc, innerH / nr);
                int waste = nr * nc - items.size();
                if (size > best || (size == best && waste <= bestWaste)) {
                    best = size; bestWaste = waste; pick = nc;
                }
            }
            n = pick;
        } else {
            n = 0;
        }

        // Only a multi-row pick uses layoutRows here. A one-row pick (n equal to the item count)
        // or no pick falls through to the branches below.
        if (n > 0 && n < items.size()) {
            layoutRows(ctx2, items, n, innerH);
        } else if (compact && innerW >= innerH && items.size() * st > innerW && innerH >= st * 2) {
            // 橫條一列放不下且高度夠兩行時，改成多行
            int cols = Math.max(1, innerW / st);
            // Example: if 44dp is 88px, an innerW of 400px gives 4 columns, and 10 items then fill
            // 3 rows.
            layoutRows(ctx2, items, cols, innerH);
        } else if (!compact) {
            // Columns are as many 96dp cells as fit, at least 1 and at most the item count. If
            // 96dp is 192px, 800px fits 4, and 6 items then need 2 rows. An empty list gives cols
            // 1 and rows 0, and no rows are built.
            int cols = Math.max(1, Math.min(items.size(), innerW / UiStyle.dpToPx(ctx2, 96)));
            int rows = (items.size() + cols - 1) / cols;
            int target = UiStyle.dpToPx(ctx2, 96);
            // With a positive icon level, rows grow to share the inner height. Otherwise each row
            // stays 96dp tall and extra rows scroll.
            if (YecaiApp.instance.ruleEngine.getRecipe().quickIcon > 0 && rows > 0) {
                target = Math.max(target, innerH / rows);
            }
            LinearLayout grid2 = new LinearLayout(ctx2);
            grid2.setOrientation(LinearLayout.VERTICAL);
            attachLongPress(grid2);
            // raw holds one label per item in item order, with "" for placeholders, so its indices
            // match those createCell receives.
            ArrayList raw = new ArrayList();
            for (Object o : items) {
                String pkg = (String) o;
                AppRepository hub = YecaiApp.instance.hub;
                if (pkg != null && !pkg.isEmpty() && !LayoutConfig.isAction(pkg)
                        && hub.isInstalled(pkg)) {
                    raw.add(hub.labelOf(pkg).toString());
                } else if (LayoutConfig.isKnownAction(pkg)) {
                    raw.add(LayoutConfig.actionLabel(pkg).toString());
                } else {
                    raw.add("");
                }
            }
            // 同一前綴出現多次時，標籤只留「 · 」之後的部分
            HashMap pfx = new HashMap();
            for (String L : (ArrayList<String>) raw) {
                String p = null;
                int idx = L == null ? -1 : L.indexOf(" · ");
                if (idx > 0) p = L.substring(0, idx).trim();
                // Each prefix's count starts at 1, and later hits are combined by IntSumFunction
                // through merge. The next loop treats a value above 1 as a repeated prefix.
                if (p != null) pfx.merge(p, 1, new IntSumFunction());
            }
            ArrayList build = new ArrayList(raw.size());
            // Example: "Nav · Home" and "Nav · Work" share the prefix "Nav" and show as "Home" and
            // "Work", while a lone "Music · Jazz" stays whole. Because idx must be above 0, a
            // label that starts with the separator has no prefix.
            for (String L : (ArrayList<String>) raw) {
                String p = null;
                int idx = L == null ? -1 : L.indexOf(" · ");
                if (idx > 0) p = L.substring(0, idx).trim();
                if (p != null && ((Integer)pfx.get(p)).intValue() > 1) {
                    String b = L.substring(idx + " · ".length()).trim();
                    // An empty suffix, as in "Nav · ", falls back to the full label.
                    build.add(b.isEmpty() ? L : b);
                } else {
                    build.add(L);
                }
            }
            // Assigned before the cells are built, because createCell reads labels by index.
            labels = build;
            LinearLayout row = null;
            // Same row pattern as layoutRows, but rows are target tall and the cells carry labels.
            for (int i = 0; i < items.size(); i++) {
                if (i % cols == 0) {
                    row = new LinearLayout(ctx2);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    attachLongPress(row);
                    grid2.addView(row, new LinearLayout.LayoutParams(-1, target));
                }
                ViewGroup cell = createCell(ctx2, (String) items.get(i), i, true);
                cells.add(cell);
                row.addView(cell, new LinearLayout.LayoutParams(0, -1, 1));
            }
            if (row != null) {
                // The last row is padded with long-pressable spacers up to cols views.
                while (row.getChildCount() < cols) {
                    View sp = new View(ctx2);
                    attachLongPress(sp);
                    row.addView(sp, new LinearLayout.LayoutParams(0, -1, 1));
                }
            }
            ScrollView sv = new ScrollView(ctx2);
            sv.setVerticalScrollBarEnabled(false);
            // fillViewport：內容不滿時撐滿可視高，各列在其中垂直置中。
            sv.setOverScrollMode(OVER_SCROLL_NEVER);
            sv.setFillViewport(true);
            grid2.setGravity(Gravity.CENTER_VERTICAL);
            sv.addView(grid2, new LayoutParams(-1, -2));
            addView(sv, new LayoutParams(-1, -1));
        } else {
            // Only compact panels reach this branch. A wide panel gets one horizontally scrolling
            // row, and a tall one gets a vertical column.
            boolean horizontal = compact && (innerW >= innerH);
            LinearLayout row = new LinearLayout(ctx2);
            row.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            attachLongPress(row);
            for (int i = 0; i < items.size(); i++) {
                ViewGroup cell = createCell(ctx2, (String) items.get(i), i, false);
                cells.add(cell);
                // Each cell gets weight 1 along the row's axis, so the cells share its length
                // equally.
                row.addView(cell, horizontal
                        ? new LinearLayout.LayoutParams(0, -1, 1)
                        : new LinearLayout.LayoutParams(-1, 0, 1));
            }
            if (horizontal) {
                HorizontalScrollView sv = new HorizontalScrollView(ctx2);
                sv.setHorizontalScrollBarEnabled(false);
                sv.setOverScrollMode(OVER_SCROLL_NEVER);
                sv.setFillViewport(true);
                sv.addView(row, new LayoutParams(-2, -1));
                addView(sv, new LayoutParams(-1, -1));
            } else {
                // fillViewport 讓各格在可視高內按權重均分；超過才捲動。
                ScrollView sv = new ScrollView(ctx2);
                sv.setVerticalScrollBarEnabled(false);
                sv.setOverScrollMode(OVER_SCROLL_NEVER);
                sv.setFillViewport(true);
                sv.addView(row, new LayoutParams(-1, -2));
                addView(sv, new LayoutParams(-1, -1));
            }
        }
    }

    // host + lifecycle

    @Override
    public final void onAttachedToWindow() {
        // Listeners are registered only when the app is already initialized, while the receiver is
        // always registered. The forced relayout builds at once if the panel already has a size;
        // otherwise it returns, and the first onSizeChanged posts one.
        super.onAttachedToWindow();
        attached.add(this);
        YecaiApp app = YecaiApp.instance;
        if (app != null && app.initialized) {
            app.ruleEngine.addListener(this);
            app.hub.listeners.addIfAbsent(this);
            app.bridge.addListener(this);
        }
        IntentFilter f = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        f.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        MapLaunchHelper.registerReceiverCompat(getContext(), stateReceiver, f, false);
        relayout(true);
    }

    @Override
    public final void onDetachedFromWindow() {
        attached.remove(this);
        YecaiApp app = YecaiApp.instance;
        if (app != null && app.initialized) {
            app.ruleEngine.removeListener(this);
            app.hub.listeners.remove(this);
            app.bridge.removeListener(this);
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so a repeated detach is tolerated.
        try { getContext().unregisterReceiver(stateReceiver); } catch (IllegalArgumentException ignored) {}
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSizeChanged(int cw, int ch, int ow, int oh) {
        super.onSizeChanged(cw, ch, ow, oh);
        // Only a size different from the last build posts. The rebuild then runs as a forced
        // relayout on a later main-thread turn, not inside this layout pass.
        if (cw != lastW || ch != lastH) post(new RefreshTask(this, 0));
    }

    /** 設定條的編輯入口；見 barEditor。 */
    public void setBarEditor(Runnable r) { this.barEditor = r; }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);
        // 記下呼叫端設的長按。
        this.longClickListener = l;
    }

    /** 呼叫端最近一次設的長按。 */
    public View.OnLongClickListener longClickListener;

}
