/*
 * Builds the settings screens for one of two lists in the recipe held by pendingGroup: key
 * mappings when mode is 0, automation tasks for any other mode. Each list has a list page and an
 * editor page. The list builders draw one card per stored entry, with toggle, edit and delete
 * buttons. Opening an editor puts a copy of the entry in pendingEdit, a second copy in
 * originalEdit, and the position in editIndex. onItemClick then draws the editor from pendingEdit,
 * and the save methods validate the draft and write a copy back. handleAction compares the draft's
 * JSON with the snapshot to decide whether leaving the editor first needs a save-or-discard
 * prompt.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.action.ActionCatalog;
import app.action.ActionInfo;
import app.action.AppOpenTracker;
import app.action.AppRepository;
import app.action.TriggerSpec;
import app.action.DeviceHelper;
import app.action.KeyLogHelper;
import app.action.MapLaunchHelper;
import app.launcher.AppUtils;
import app.launcher.ClickDispatcher2;
import app.launcher.DialogClickListener;
import app.launcher.MultiCallback;
import app.launcher.SwitchClickListener;
import app.launcher.SwitchClickListener2;
import app.launcher.UiTask;
import app.launcher.UiUpdateTask;
import app.ui.UiStyle;
import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.system.KeyMapService;
import app.desktop.KeyBinding;
import app.desktop.LayoutConfig;
import app.desktop.NamedValue;
import app.desktop.RecipeStore;
import app.desktop.Rule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONException;

/**
 * Settings pages for key mappings (mode 0) and automation tasks (mode 1),
 * each with a list page and an editor page.
 */
public final class KeymapTaskPage extends SettingsRowBuilder {
    /** Search entry for the key mapping page: title, page key, keywords. */
    public static final String[][] keymapLabels = {
            {"按键映射", "keymap", "新建映射 哪个设备 怎么按 原来的键 方向盘 按键 键盘 快捷键 keymapper 映射 长按 音量键 连接 断开 WIFI 蓝牙设备"},
    };

    /** Search entry for the automation task page: title, page key, keywords. */
    public static final String[][] taskLabels = {
            {"自动化任务", "tasks", "新建任务 触发条件 延迟秒数 计划任务 定时 自动 触发 开机 启动 蓝牙 锁屏 亮屏 息屏 热点 导航 充电 画中画 连接 断开 WIFI 蓝牙设备 约束条件 前提 时间段 星期 媒体音量 音量 听力 usb u盘 外接设备 耳机 插入 拔出 充电器"},
    };

    /** Index of the entry being edited, or negative for a new one. */
    public int editIndex;
    /** The working copy shown in the editor (a KeyBinding or a Rule). */
    public Object pendingEdit;
    /** Snapshot taken when the editor opened, to detect unsaved changes. */
    public Object originalEdit;
    /**
     * Fixed at construction. Every override below switches on it, with case 0 serving key mappings
     * and the default branch serving tasks.
     */
    private final int mode;

    public KeymapTaskPage(ActivityContext ctx, int mode) {
        super(ctx);
        this.mode = mode;
    }

    /**
     * With no actParam, "bt_connect" shows a prompt to pick a device and every other action reads
     * as any device. Otherwise the stored display name wins, falling back to the raw actParam when
     * the name is empty. Both fields are dereferenced directly, so they must be non-null.
     */
    public static String taskDeviceLabel(Rule r) {
        if (r.actParam.isEmpty()) return "bt_connect".equals(r.action) ? "（还没选设备）" : "任意设备";
        return r.actParamName.isEmpty() ? r.actParam : r.actParamName;
    }

    /**
     * Mirror of taskDeviceLabel for a KeyBinding, reading param and paramName instead of actParam
     * and actParamName.
     */
    public static String keyDeviceLabel(KeyBinding m) {
        if (m.param.isEmpty()) return "bt_connect".equals(m.action) ? "（还没选设备）" : "任意设备";
        return m.paramName.isEmpty() ? m.param : m.paramName;
    }

    /**
     * Whether a recorded key is a media key, which the head unit may hand
     * straight to the player so that the regular build cannot intercept it.
     */
    public static boolean isMediaKey(KeyBinding m) {
        // The early return makes three cases count as not media: mappings without a recorded
        // trigger, builds where isSystemUid() is true, and sources other than "key". For example,
        // a "key" mapping on KEYCODE_MEDIA_NEXT in a build that is not system uid returns true.
        if (!m.hasTrigger() || MapLaunchHelper.isSystemUid() || !"key".equals(m.src)) return false;
        // Only the headset hook and the media transport codes listed here match; every other key
        // code falls to default and returns false.
        switch (m.keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                return true;
            default: return false;
        }
    }

    /** Builds the key mapping list page. */
    public void buildKeymapPage() {
        // The recipe is fetched on every build, so the cards always reflect the current keyMaps
        // list, including entries just saved or deleted.
        LayoutConfig r = pendingGroup.getRecipe();
        addSettingRow("按键映射", "把方向盘、外接键盘、耳机上的按键改成野菜里的操作：先录一下那个键，再选做什么。");
        SettingsActivity ctx = activity;

        // The headline has three states: not enabled, enabled and connected, and enabled but still
        // connecting. Only the not-enabled state adds the second hint line.
        boolean enabled = KeyMapService.isServiceEnabled(ctx);
        LinearLayout statusCard = createCardLayout();
        ViewGroup statusText = AppUtils.createLayout(LinearLayout.VERTICAL, ctx);
        statusText.addView(UiStyle.createBoldTextView(ctx, enabled
                ? (KeyMapService.isConnected() ? "映射服务已开启" : "映射服务已启用，正在连接…") : "映射服务未开启",
                15, enabled ? UiStyle.highlightColor : UiStyle.inactiveTextColor));
        if (!enabled) statusText.addView(UiStyle.createTextView(ctx,
                "开不了就点右边去系统设置里手动开。", 12, UiStyle.hintColor));
        // Zero width with weight 1 lets the text column take all space left after the toggle
        // button, which keeps its natural width.
        statusCard.addView(statusText, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        String toggleLabel = enabled ? "关闭" : "开启";
        // The listener receives the current enabled flag, and the button label names the opposite
        // action ("关闭" when enabled, "开启" when not).
        SwitchClickListener2 toggle = new SwitchClickListener2(this, enabled, 4);
        LinearLayout.LayoutParams statusParams = AppUtils.addViewWithParams(viewBuilder, 6, statusCard,
                viewBuilder.addButton(toggleLabel, toggle), 4);
        container.addView(statusCard, statusParams);
        // Side paths that can record keys without the mapping service
        ArrayList<String> keyModes = KeyLogHelper.buildModeLabels();
        // When KeyLogHelper reports side capture modes, their labels are joined with "、" into one
        // hint. The fallback hint appears only when no such mode exists and
        // MapLaunchHelper.hasShizuku() is true; otherwise no hint is shown.
        if (!keyModes.isEmpty()) {
            showHint("方向盘的键认不出来时，录键会同时在" + String.join("、", keyModes) + "里找，这几路不用上面的服务。");
        } else if (MapLaunchHelper.hasShizuku()) {
            showHint("方向盘的键认不出来时，连上 Shizuku 后录键还能从系统日志里找。");
        }

        LinearLayout addRow = viewBuilder.newRow();
        addRow.addView(UiStyle.createButton(ctx, "新建映射", true, new NavClickListener(this, 0)));
        container.addView(wrapInCard(addRow), viewBuilder.topMarginParams(12));

        // An empty list adds an example hint, but unlike the task page the method does not return,
        // so the zero-iteration loop is skipped and the limit note still appears.
        if (r.keyMaps.isEmpty()) showHint("还没有映射。比如「方向盘的下一曲键 · 长按 → 回到野菜桌面并放大地图」。");
        for (int i = 0; i < r.keyMaps.size(); i++) {
            // The cast assumes keyMaps holds only KeyBinding objects; any other element would
            // throw ClassCastException here.
            KeyBinding m = (KeyBinding) r.keyMaps.get(i);

            LinearLayout card = createCardLayout();
            ViewGroup row = AppUtils.createLayout(LinearLayout.VERTICAL, ctx);

            // The headline is built left to right: key description, press type, arrow, action
            // label, then argument suffixes. Internal sources get no press type. A key described
            // as "X", long press, and an action labelled "Y" gives "X · 长按 → Y".
            String head = KeyLogHelper.describeKeyItem(m);
            head += m.isInternalSource() ? "" : (m.longPress ? " · 长按" : " · 短按");
            // Action ids missing from the catalog still render, showing the raw id instead of a
            // label.
            ActionInfo to = ActionCatalog.findAction(m.action);
            head += " → " + (to != null ? to.label : m.action);
            // Each suffix is guarded on its own, so an action matching several predicates gets
            // several "：" parts appended in this order.
            if (m.isAppOrShortcutAction() && !m.pkg.isEmpty()) head += "：" + targetKey.labelOf(m.pkg);
            if (m.isSwitchAction()) head += "：" + KeyMapService.keyCodeLabel(m.toKey);
            if (m.isPageAction()) head += "：" + keyDeviceLabel(m);
            // When isMediaAction() is true and param is empty, "wifi_connect" shows a not-chosen
            // prompt and other such actions read as the network currently connected. A non-empty
            // param is shown as is.
            if (m.isMediaAction()) head += "：" + (m.param.isEmpty()
                    ? ("wifi_connect".equals(m.action) ? "（还没选网络）" : "现在连着的那个") : m.param);
            // Arg kinds 6 and 9 render the parsed param with a "%" or " 格" unit. The editor limits
            // these values to 0–100 and 1–20.
            if (ActionCatalog.getArgKind(m.action) == 6) head += "：" + ActionCatalog.parsePercent(m.param) + "%";
            if (ActionCatalog.getArgKind(m.action) == 9) head += "：" + ActionCatalog.parseCount(m.param) + " 格";
            // Disabled entries use the hint color in both text lines, so they stand out from
            // enabled ones.
            TextView headView = UiStyle.createBoldTextView(ctx, head, 15,
                    m.enabled ? UiStyle.inactiveTextColor : UiStyle.hintColor);
            row.addView(headView);

            // Each extra segment is optional and begins with " · ": a non-"key" source names where
            // the key was recognized, a bound device, pass-through, and the media-key warning. A
            // plain "key" mapping with none of these shows only its enabled state.
            String device = "key".equals(m.src) ? "" : " · 从" + KeyLogHelper.tagLabel(m.src) + "认";
            String devBind = m.device.isEmpty() ? "" : " · 只认 " + m.device;
            String pass = m.pass ? " · 原键放行" : "";
            String media = isMediaKey(m) ? " · 媒体键，普通版可能截不到" : "";
            TextView sub = UiStyle.createTextView(ctx, (m.enabled ? "已启用" : "已停用") + device + devBind + pass + media, 12,
                    m.enabled ? UiStyle.highlightColor : UiStyle.hintColor);
            row.addView(sub);

            card.addView(row, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The three buttons share the row index i and differ only in the listener's last
            // argument. The index is a list position captured at build time, so the page must be
            // rebuilt after the list changes for it to keep pointing at the same entry.
            card.addView(viewBuilder.addButton(m.enabled ? "停用" : "启用", new ListItemClickListener(this, i, 0)), viewBuilder.leftMarginParams(6));
            card.addView(viewBuilder.addButton("编辑", new ListItemClickListener(this, i, 1)), viewBuilder.leftMarginParams(6));
            container.addView(card, AppUtils.addViewWithParams(viewBuilder, 6, card, createTextButton("删除", new ListItemClickListener(this, i, 2)), 8));
        }
        // The 20-entry cap is enforced in saveKeymap, which stops appending once the list holds 20
        // mappings.
        showHint("最多 20 条。");
    }

    /** Builds the automation task list page. */
    public void buildTaskPage() {
        // Same pattern as the key mapping page, reading the recipe's tasks list instead.
        LayoutConfig r = pendingGroup.getRecipe();
        addSettingRow("自动化任务", "满足某个条件就自动做一件事。");
        SettingsActivity ctx = activity;

        LinearLayout addRow = viewBuilder.newRow();
        addRow.addView(UiStyle.createButton(ctx, "新建任务", true, new SettingsClickListener3(this, 3)));
        container.addView(wrapInCard(addRow), viewBuilder.topMarginParams(4));

        // An empty list returns right after the example hint, so the overlay check, the cards and
        // the limit note are all skipped.
        if (r.tasks.isEmpty()) {
            showHint("还没有任务。比如「桌面启动 → 延迟 5 秒 → 在画中画打开高德地图」，或者「连接到车机蓝牙 → 亮屏」「断开车机蓝牙 → 延迟 30 秒 → 锁屏」。");
            return;
        }

        // Enabled tasks that bring an app or the launcher to the front need the overlay permission
        boolean needsOverlay = false;
        // Only enabled tasks with a non-null action are checked. A single match in the action list
        // sets the flag, and the same list appears again in the task editor.
        for (Rule task : r.tasks) {
            if (!task.enabled || task.action == null) continue;
            switch (task.action) {
                case "open_app": case "drawer": case "garden_off": case "garden_on":
                case "immerse": case "open_window": case "windows_open": case "home":
                case "home_nav": case "home_plain": case "app_background":
                    needsOverlay = true;
                    break;
            }
        }
        // The hint and the settings button appear only when some enabled task needs them and
        // DeviceHelper reports the permission still missing.
        if (needsOverlay && DeviceHelper.needsOverlayPermission(ctx)) {
            showHint("在别的应用里触发时，系统不让普通版在后台打开应用（打开应用、后台启动应用、回到野菜桌面这类），要先开「显示在其他应用上层」；开了野菜的无障碍也行。");
            container.addView(viewBuilder.addButton("去开「显示在其他应用上层」",
                    new SettingsClickListener3(this, 2)), viewBuilder.topMarginParams(4));
        }

        for (int i = 0; i < r.tasks.size(); i++) {
            Rule t = (Rule) r.tasks.get(i);

            LinearLayout card = createCardLayout();
            ViewGroup row = AppUtils.createLayout(LinearLayout.VERTICAL, ctx);

            // Trigger and action ids go through Rule.translate with the paired name and label
            // tables. The argument suffixes follow the key mapping list but read actParam, and pkg
            // for apps.
            String head = Rule.translate(t.trigger, Rule.triggerNames, Rule.triggerLabels);
            // hasLaunchTrigger() shows the trigger device, preferring paramName over param.
            // isLaunchTrigger() shows the app label of param, or a not-chosen prompt when param is
            // empty.
            if (t.hasLaunchTrigger()) head += "：" + (t.param.isEmpty() ? "任意设备" : (t.paramName.isEmpty() ? t.param : t.paramName));
            if (t.isLaunchTrigger()) head += "：" + (t.param.isEmpty() ? "（还没选应用）" : targetKey.labelOf(t.param));
            // Only a positive delay is shown. For example, delaySec 5 appends " · 延迟 5 秒", while 0
            // adds nothing.
            if (t.delaySec > 0) head += " · 延迟 " + t.delaySec + " 秒";
            head += " → " + Rule.translate(t.action, Rule.actionNames, Rule.actionLabels);
            // An app action with an empty pkg shows a not-chosen prompt only when isLaunchAction()
            // is true. Other app actions show nothing here, and the editor labels them as using
            // the default app.
            if (t.isAppOrShortcutAction()) {
                if (!t.pkg.isEmpty()) head += "：" + targetKey.labelOf(t.pkg);
                else if (t.isLaunchAction()) head += "：（还没选应用）";
            }
            if (t.isPageAction()) head += "：" + taskDeviceLabel(t);
            if (t.isMediaAction()) head += "：" + (t.actParam.isEmpty()
                    ? ("wifi_connect".equals(t.action) ? "（还没选网络）" : "现在连着的那个") : t.actParam);
            if (ActionCatalog.getArgKind(t.action) == 6) head += "：" + ActionCatalog.parsePercent(t.actParam) + "%";
            if (ActionCatalog.getArgKind(t.action) == 9) head += "：" + ActionCatalog.parseCount(t.actParam) + " 格";
            TextView headView = UiStyle.createBoldTextView(ctx, head, 15,
                    t.enabled ? UiStyle.inactiveTextColor : UiStyle.hintColor);
            row.addView(headView);

            String cons = "";
            // Conditions are joined with "、" after a " · 约束：" prefix. Two conditions rendering as
            // A and B give " · 约束：A、B". With none, the second line is just the enabled state.
            if (!t.conds.isEmpty()) {
                StringBuilder sb = new StringBuilder(" · 约束：");
                for (int ci = 0; ci < t.conds.size(); ci++) {
                    if (ci > 0) sb.append("、");
                    sb.append(DeviceHelper.buildScheduleText((NamedValue) t.conds.get(ci)));
                }
                cons = sb.toString();
            }
            TextView consView = UiStyle.createTextView(ctx, (t.enabled ? "已启用" : "已停用") + cons, 12,
                    t.enabled ? UiStyle.highlightColor : UiStyle.hintColor);
            row.addView(consView);

            // Latest log entry for this task, skipping system entries
            ArrayList<String[]> log = MapLaunchHelper.readLog(ctx);
            String key = MapLaunchHelper.describeRoute(t);
            String[] hit = null;
            // Walking from the end finds the newest matching entry first and stops there. Entries
            // with status "sys" are skipped even when their key matches.
            for (int li = log.size() - 1; li >= 0; li--) {
                String[] entry = log.get(li);
                if (!"sys".equals(entry[1]) && key.equals(entry[2])) { hit = entry; break; }
            }
            String last;
            if (hit == null) last = "还没触发过";
            else {
                // hit[0] is parsed as a long, so a non-numeric timestamp would throw
                // NumberFormatException. Locale.CHINA keeps the month/day pattern rendering the
                // same on every device locale.
                String when = new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA)
                        .format(new Date(Long.parseLong(hit[0])));
                // "ok" and "skip" have their own wording; any other status is shown as an error.
                String st = "ok".equals(hit[1]) ? "已执行" : ("skip".equals(hit[1]) ? "没做" : "出错");
                // For non-"ok" entries, only the text after the first full-width colon '：' is
                // shown in brackets. A reason "A：B" yields "（B）", and a reason with no colon adds
                // nothing.
                String reason = hit[3]; int cm = reason.indexOf('：');
                last = "上次触发：" + when + "，" + st
                        + ((cm >= 0 && !"ok".equals(hit[1])) ? "（" + reason.substring(cm + 1) + "）" : "");
            }
            TextView lastView = UiStyle.createTextView(ctx, last, 12, UiStyle.hintColor);
            row.addView(lastView);

            card.addView(row, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Same index-plus-code scheme as the key mapping cards, with codes 0, 1 and 2 for the
            // toggle, edit and delete buttons.
            card.addView(viewBuilder.addButton(t.enabled ? "停用" : "启用", new ItemActionListener(this, i, 0)), viewBuilder.leftMarginParams(6));
            card.addView(viewBuilder.addButton("编辑", new ItemActionListener(this, i, 1)), viewBuilder.leftMarginParams(6));
            container.addView(card, AppUtils.addViewWithParams(viewBuilder, 6, card, createTextButton("删除", new ItemActionListener(this, i, 2)), 8));
        }
        // The 20-task cap is enforced in saveTask.
        showHint("最多 20 条。任务没反应时，在「关于桌面 → 建议与反馈」勾上诊断发给我们，会带上最近的触发记录。");
    }

    /** Validates and stores the edited key mapping. */
    public boolean saveKeymap(KeyBinding m) {
        // Checks run in this order, and the first failure shows its message and returns false.
        // Nothing is written and pendingEdit is kept, so the editor stays open with the draft. A
        // switch action needs a positive toKey, so a value of 0 counts as not recorded.
        if (!m.hasTrigger()) { showMessage("先录一个按键"); return false; }
        if ("bt_connect".equals(m.action) && m.param.isEmpty()) { showMessage("先选一个蓝牙设备"); return false; }
        if ("wifi_connect".equals(m.action) && m.param.isEmpty()) { showMessage("先选一个 WIFI"); return false; }
        if (m.isLaunchAction() && m.pkg.isEmpty()) { showMessage("先选一个应用"); return false; }
        if (m.isSwitchAction() && m.toKey <= 0) { showMessage("先录要改成的键"); return false; }
        int i = editIndex;
        RecipeStore d = pendingGroup; LayoutConfig r = d.getRecipe();
        // A copy is stored so later edits to the draft cannot change the saved entry. An editIndex
        // inside the list replaces that entry. Otherwise the draft is appended only while fewer
        // than 20 entries exist; at 20 nothing is added, yet the method still returns true.
        if (i >= 0 && i < r.keyMaps.size()) r.keyMaps.set(i, m.copy());
        else if (r.keyMaps.size() < 20) r.keyMaps.add(m.copy());
        // Clearing pendingEdit after applying means a later handleAction for the editor finds no
        // draft and lets the user leave without a prompt.
        AppUtils.applyState(d, d.recipe);
        pendingEdit = null;
        return true;
    }

    /** Validates and stores the edited task. */
    public boolean saveTask(Rule t) {
        // Same flow as saveKeymap. The app check for a launch trigger reads param, while the
        // device and network checks read actParam instead of param.
        if (t.isLaunchTrigger() && t.param.isEmpty()) { showMessage("先选是哪个应用打开时"); return false; }
        if (t.isLaunchAction() && t.pkg.isEmpty()) { showMessage("先选一个应用"); return false; }
        if ("bt_connect".equals(t.action) && t.actParam.isEmpty()) { showMessage("先选一个蓝牙设备"); return false; }
        if ("wifi_connect".equals(t.action) && t.actParam.isEmpty()) { showMessage("先选一个 WIFI"); return false; }
        int i = editIndex;
        RecipeStore d = pendingGroup; LayoutConfig r = d.getRecipe();
        if (i >= 0 && i < r.tasks.size()) r.tasks.set(i, t.copy());
        else if (r.tasks.size() < 20) r.tasks.add(t.copy());
        AppUtils.applyState(d, d.recipe);
        pendingEdit = null;
        return true;
    }

    /** Opens the key mapping editor for an index (-1 = create new). */
    public void openKeymapEditor(int idx) {
        // The editor always works on a copy, so cancelling leaves the stored entry untouched. A
        // negative idx starts from a fresh KeyBinding, and an idx past the end would throw from
        // get.
        KeyBinding m = idx >= 0 ? ((KeyBinding) pendingGroup.getRecipe().keyMaps.get(idx)).copy() : new KeyBinding();
        // originalEdit is a separate copy, so edits to the draft never change the snapshot
        // handleAction compares against.
        pendingEdit = m; originalEdit = m.copy(); editIndex = idx;
        openPage("keymap_edit");
        // Only new mappings post a DeferredAction; it runs on the UI handler after the current
        // message, so after openPage has finished.
        if (idx < 0) uiHandler.post(new DeferredAction(this, 1));
    }

    /** Opens the editor for a task condition, or runs onDone when the kind has nothing to edit. */
    public void editConstraint(NamedValue c, Runnable onDone) {
        // A key not found in the conditions catalog gets kind 0 and falls to the default branch.
        // Kinds 3, 7 and 8 open pickers, and onDone runs only through their confirm paths.
        ActionInfo def = ActionCatalog.findIn(c.key, ActionCatalog.conditions);
        int kind = def == null ? 0 : def.kind;
        String val = c.value;
        switch (kind) {
            // The picker title depends on whether the key is "bt_dev_on"; every other kind-3 key
            // gets the "not connected" wording.
            case 3:
                ImagePicker.showBluetoothDevicePicker(
                        this, "bt_dev_on".equals(c.key) ? "连着哪个蓝牙设备" : "没连哪个蓝牙设备",
                        true, new PairConsumer(1, c, onDone));
                break;
            case 7: {
                TextSetConsumer done = new TextSetConsumer(c, onDone, 0);
                // A value parseTimeRange cannot read falls back to 480 and 1200 minutes after
                // midnight, that is 480/60 = 8:00 and 1200/60 = 20:00.
                int[] r = DeviceHelper.parseTimeRange(val);
                if (r == null) r = new int[]{480, 1200};     // 默认 8:00-20:00
                AlertDialog.Builder b = viewBuilder.createDialog().setTitle("在哪个时间段内");
                // Views are built from the builder's context, so they take the dialog's theme
                // rather than the activity's.
                Context bc = b.getContext();
                LinearLayout box = new LinearLayout(bc);
                box.setOrientation(LinearLayout.VERTICAL);
                SettingsActivity ctx = activity;
                int pad = UiStyle.dpToPx(ctx, 20);
                box.setPadding(pad, UiStyle.dpToPx(ctx, 8), pad, 0);
                // Each call returns the pickers for one end of the range, and both arrays go to
                // the confirm listener. The cancel button has no listener, so cancelling leaves
                // the value unchanged and never runs onDone.
                NumberPicker[] fh = ImagePicker.addTimePicker(bc, box, "从", r[0]);
                NumberPicker[] th = ImagePicker.addTimePicker(bc, box, "到", r[1]);
                TextView hint = new TextView(bc);
                hint.setText("结束比开始早就是跨午夜（比如 22:00 到 06:00）；开始和结束一样就是全天。");
                hint.setTextSize(13); hint.setAlpha(0.7f);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                lp.topMargin = UiStyle.dpToPx(ctx, 8);
                box.addView(hint, lp);
                b.setView(box).setPositiveButton("确定", new DialogClickListener(fh, th, done, 11))
                        .setNegativeButton("取消", null).show();
                break;
            }
            case 8: {
                TextSetConsumer done = new TextSetConsumer(c, onDone, 1);
                String[] names = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
                // A null or empty value starts from "12345". Day wi is ticked when the digit
                // '1'+wi appears anywhere in the value, so "12345" ticks Monday to Friday and "67"
                // ticks the weekend; digit order does not matter.
                if (val == null || val.isEmpty()) val = "12345";
                boolean[] sel = new boolean[7];
                for (int wi = 0; wi < 7; wi++) sel[wi] = val.indexOf((char) ('1' + wi)) >= 0;
                // The same sel array is handed to the checkbox listener and to the confirm
                // listener.
                viewBuilder.createDialog().setTitle("在星期几")
                        .setMultiChoiceItems(names, sel, new CheckedItemsListener(sel))
                        .setPositiveButton("确定", new DialogClickListener(sel, this, done, 10))
                        .setNegativeButton("取消", null).show();
                break;
            }
            // Kinds with nothing to edit complete at once by running onDone synchronously.
            default:
                onDone.run();
        }
    }

    /** Opens the task editor for an index (-1 = create new). */
    public void openTaskEditor(int idx) {
        // Same copy-and-snapshot setup as openKeymapEditor, but no deferred action is posted for a
        // new task.
        Rule t = idx >= 0 ? ((Rule) pendingGroup.getRecipe().tasks.get(idx)).copy() : new Rule();
        pendingEdit = t; originalEdit = t.copy(); editIndex = idx;
        openPage("tasks_edit");
    }

    /** Shows the dialog that records a key for the given mapping. */
    public void captureKeyDialog(KeyBinding m) {
        // onCaptured is handed to the positive button along with the captured slot, so the mapping
        // receives the recorded trigger only when "用这个" is pressed.
        StateConsumer onCaptured = new StateConsumer(this, m, 1);
        SettingsActivity ctx = activity;
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = UiStyle.dpToPx(ctx, 20);
        box.setPadding(pad, UiStyle.dpToPx(ctx, 12), pad, 0);

        TextView prompt = UiStyle.createBoldTextView(ctx, "请按一下那个键…", 20, UiStyle.inactiveTextColor);
        box.addView(prompt, AppUtils.gravityParams(prompt, Gravity.CENTER, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ArrayList<String> cap = KeyLogHelper.buildModeLabels();
        // hybrid decides whether the hint lists the side capture modes. The warning about the
        // mapping service is added only when the service is not connected and the build is not
        // system uid.
        boolean hybrid = !cap.isEmpty();
        boolean shownHint = KeyMapService.isConnected() || MapLaunchHelper.isSystemUid();
        TextView hint = UiStyle.createTextView(ctx,
                (hybrid ? "方向盘、外接键盘、耳机上的键都可以。野菜会同时在普通按键、" + String.join("、", cap) + "里找。"
                        : "方向盘、外接键盘、耳机上的键都可以。")
                        + (shownHint ? "" : "\n按键映射服务还没开启，普通按键现在只录得到音量这类会送到当前窗口的键。"),
                13, UiStyle.hintColor);
        LinearLayout.LayoutParams hlp = AppUtils.gravityParams(hint, Gravity.CENTER, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.topMargin = UiStyle.dpToPx(ctx, 10);
        box.addView(hint, hlp);

        // Single-element arrays let the listener objects below share mutable state. captured stays
        // null until a key is seen and then holds the latest TriggerSpec.
        final long[] guard = {0};
        final TriggerSpec[] captured = {null};
        // Labels of the keys seen so far while the dialog is open
        final LinkedHashSet<String> seenLabels = new LinkedHashSet<>();
        AlertDialog.Builder dlgBuilder = viewBuilder.createDialog()
                .setTitle("录一个按键").setView(box)
                .setPositiveButton("用这个", new DialogClickListener3(15, captured, onCaptured))
                .setNegativeButton("取消", null);
        // The neutral button is added only when side modes exist and is registered here without a
        // listener.
        if (!cap.isEmpty()) dlgBuilder.setNeutralButton("认不到？发诊断", null);
        // The dialog is created before the listeners because the update task, the timeout and the
        // show/dismiss listeners all take the dialog itself.
        AlertDialog dlg = dlgBuilder.create();

        // pickUpdate gets the captured slot, the prompt, the seen labels, the hint and the dialog,
        // and tap forwards what it collects into it.
        final UiUpdateTask pickUpdate = new UiUpdateTask(captured, prompt, seenLabels, hint, dlg, 5);
        KeyEventCollector tap = new KeyEventCollector(guard, captured, seenLabels, pickUpdate);
        // Side-path key log events reach tap through the MultiCallback; keys delivered to the
        // dialog window go through KeyDialogListener.
        KeyLogHelper.setLogListener(ctx, new MultiCallback(tap, 8));
        // Runs if nothing has been recorded after 10 seconds
        final UiTask pickTimeout = new UiTask(captured, dlg, hint, cap, 7);
        // The timeout is posted on the hint view 10000 ms ahead. The dismiss listener receives
        // that same view and runnable.
        hint.postDelayed(pickTimeout, 10000);
        dlg.setOnKeyListener(new KeyDialogListener(captured));
        dlg.setOnDismissListener(new KeyRecordDismissListener(hint, pickTimeout, this));
        dlg.setOnShowListener(new ButtonSetupOnShowListener(dlg, this));
        dlg.show();
    }

    /**
     * Page keys for this mode, with the list page first and the editor second.
     */
    @Override
    public final String[] getOptions() {
        switch (mode) {
            case 0: return new String[]{"keymap", "keymap_edit"};
            default: return new String[]{"tasks", "tasks_edit"};
        }
    }

    /**
     * Only the editor page gets a subtitle, chosen by whether editIndex is negative. The list page
     * and unknown keys get null.
     */
    @Override
    public final String getSubtitle(String option) {
        switch (mode) {
            case 0: return "keymap_edit".equals(option) ? (editIndex < 0 ? "新建映射" : "编辑映射") : null;
            default: return "tasks_edit".equals(option) ? (editIndex < 0 ? "新建任务" : "编辑任务") : null;
        }
    }

    /**
     * For the editor key, this always returns true so the caller does no default handling. If
     * handleAction shows no prompt, the draft is cleared and the go-back runnable runs right away;
     * otherwise the prompt's buttons receive that runnable. Any other key returns false.
     */
    @Override
    public final boolean isHandled(String optionName) {
        switch (mode) {
            case 0:
                if ("keymap_edit".equals(optionName)) {
                    Runnable keymBack = new DeferredAction(this, 0);
                    if (!handleAction(optionName, keymBack)) { pendingEdit = null; keymBack.run(); }
                    return true;
                }
                return false;
            default:
                if ("tasks_edit".equals(optionName)) {
                    Runnable taskBack = new TaskRunnable(this, 0);
                    if (!handleAction(optionName, taskBack)) { pendingEdit = null; taskBack.run(); }
                    return true;
                }
                return false;
        }
    }

    /**
     * Draws the page named by pageKey. For this mode's editor key it renders the draft in
     * pendingEdit, and every other key, or a missing draft, draws the list page.
     */
    @Override
    public final void onItemClick(String pageKey) {
        SettingsActivity ctx = activity;
        AppRepository pk = targetKey;
        SettingsUiBuilder uiB = viewBuilder;
        ViewGroup _host = container;
        switch (mode) {
            case 0:
                if ("keymap_edit".equals(pageKey)) {
                    KeyBinding m = (KeyBinding) pendingEdit;
                    // A missing draft, for example after a save or a discard cleared it, falls
                    // back to the list page even under the editor key.
                    if (m == null) { buildKeymapPage(); break; }
                    addSettingRow(editIndex < 0 ? "新建映射" : "编辑映射", null);

                    // 1. The key to listen for
                    String keyLabel = m.hasTrigger()
                            ? (m.isInternalSource() ? KeyLogHelper.describeKeyItem(m)
                                : KeyLogHelper.describeKeyItem(m) + "（" + (m.device.isEmpty() ? "键码 " + m.keyCode : m.device) + "）")
                            : KeyMapService.keyCodeLabel(0);
                    addLabeledButtonRow("按键", keyLabel, "录键", new ItemActionClick(this, m, 4));
                    // The recognized-source hint and the media-key warning appear only after a key
                    // has been recorded, because isMediaKey also needs hasTrigger().
                    if (m.hasTrigger()) showHint("从「" + KeyLogHelper.tagLabel(m.src) + "」认到的。");
                    if (isMediaKey(m)) showHint("这是媒体键（上一曲、下一曲、播放这类）。车机在放歌时常把它直接交给播放器，野菜收不到，映射就不生效、还是原来的功能。普通版拦不住媒体键，建议换一个别的键（比如模式键、语音键）。");

                    // 2. Device binding, offered only when the recording saw a device name
                    if ("key".equals(m.src) && !m.device.isEmpty()) addToggleRow("哪个设备", new String[]{"任何设备", "只认录到的那个"},
                            m.device.isEmpty() ? 0 : 1, new SwitchToggleConsumer(this, m, 1));

                    // 3. Short or long press
                    if (!m.isInternalSource()) addToggleRow("怎么按", new String[]{"短按", "长按"},
                            m.longPress ? 1 : 0, new SwitchToggleConsumer(this, m, 2));

                    // 4. The action and its arguments
                    ActionInfo cur = ActionCatalog.findAction(m.action);
                    // The action label falls back to the raw id when the catalog has no entry, and
                    // the row's button reopens the action choice.
                    addLabeledButtonRow("执行操作", cur != null ? cur.label : m.action, "选择", new ItemActionClick(this, m, 6));

                    if (m.isAppOrShortcutAction()) {
                        // Non-launch app actions treat an empty pkg as the default music app in
                        // the archive; launch actions show it as not chosen, which saveKeymap
                        // rejects.
                        boolean dflt = !m.isLaunchAction();
                        String appT = m.pkg.isEmpty() ? (dflt ? "默认（存档里的音乐应用）" : "还没选") : pk.labelOf(m.pkg).toString();
                        addLabeledButtonRow("应用", appT, "选应用", new ItemActionClick(this, m, 0));
                    }
                    if (m.isSwitchAction()) {
                        String toT = KeyMapService.keyCodeLabel(m.toKey);
                        addLabeledButtonRow("改成", toT, "录键", new ItemActionClick(this, m, 1));
                    }
                    if (m.isPageAction()) addLabeledButtonRow("蓝牙设备", keyDeviceLabel(m), "选设备", new ItemActionClick(this, m, 2));
                    if (m.isMediaAction()) addLabeledButtonRow("WIFI", m.param.isEmpty()
                            ? ("wifi_connect".equals(m.action) ? "（还没选网络）" : "现在连着的那个") : m.param, "选网络", new ItemActionClick(this, m, 3));
                    // Volume percent / step count sliders
                    if (ActionCatalog.getArgKind(m.action) == 6)
                        ImagePicker.addSliderRow(this, "音量", ActionCatalog.parsePercent(m.param),
                                0, 100, "%", new StringValueSetter2(m, 0));
                    if (ActionCatalog.getArgKind(m.action) == 9)
                        ImagePicker.addSliderRow(this, "调几格", ActionCatalog.parseCount(m.param),
                                1, 20, " 格", new StringValueSetter2(m, 1));
                    // These helpers decide from the action id alone whether to add a network
                    // helper row or a volume warning.
                    addWifiHelperRow(m.action);
                    maybeShowVolumeWarning(m.action);
                    if (cur != null && cur.hint != null) showHint(cur.hint);
                    String unavailable = ActionCatalog.getUnavailableHint(m.action);
                    if (unavailable != null) showHint(unavailable);
                    // Keys heard through a side path can't be long-pressed or held back
                    if (m.isInternalSource()) {
                        showHint(KeyLogHelper.tagLabel(m.src) + "这一路只能「听到」按键：按一下就做，分不出长按；也拦不住车机原来的反应（比如方控下一曲照样切歌）。");
                    }

                    // 5. Whether the original key still reaches the system
                    if (!m.isInternalSource()) addToggleRow("原来的键", new String[]{"吃掉", "照常放行"},
                            m.pass ? 1 : 0, new SwitchToggleConsumer(this, m, 0));
                    if (!m.isInternalSource()) showHint(m.pass ? "做完动作，原来的键照常交给系统（比如音量键还是会调音量）。" : "被映射的键系统不会再收到。");

                    LinearLayout bottom = uiB.newRow();
                    // The save listener holds the draft m directly instead of reading pendingEdit
                    // again when clicked.
                    bottom.addView(UiStyle.createButton(ctx, "保存", true, new ItemActionClick(this, m, 5)));
                    bottom.addView(UiStyle.createButton(ctx, "取消", false, new NavClickListener(this, 1)), createSpacingParams());
                    _host.addView(wrapInCard(bottom), uiB.topMarginParams(12));
                } else buildKeymapPage();
                break;
            default:
                if ("tasks_edit".equals(pageKey)) {
                    // A missing draft and any non-editor key both lead to the task list page.
                    Rule t = (Rule) pendingEdit;
                    if (t != null) {
                    addSettingRow(editIndex < 0 ? "新建任务" : "编辑任务", null);
                    // Triggers are looked up in ActionCatalog.systemActions; an id not found there
                    // is shown raw and gets no hint.
                    ActionInfo ct = ActionCatalog.findIn(t.trigger, ActionCatalog.systemActions);
                    addLabeledButtonRow("触发条件", ct != null ? ct.label : t.trigger, "选择", new ClickHandler2(this, t, 9));
                    if (t.hasLaunchTrigger()) addLabeledButtonRow("蓝牙设备", t.param.isEmpty() ? "任意设备" : (t.paramName.isEmpty() ? t.param : t.paramName), "选设备", new ClickHandler2(this, t, 1));
                    if (t.isLaunchTrigger()) {
                        String appT = t.param.isEmpty() ? "还没选" : pk.labelOf(t.param).toString();
                        addLabeledButtonRow("应用", appT, "选应用", new ClickHandler2(this, t, 2));
                        // Without usage access the regular build can't see which app opened
                        if (!MapLaunchHelper.isSystemUid() && !AppOpenTracker.hasUsageStatsPermission(ctx)) {
                            showHint("普通版要先开「使用情况访问」，野菜才知道哪个应用打开了；没开这条任务不会触发。");
                            _host.addView(uiB.addButton("去开「使用情况访问」", new SettingsClickListener3(this, 1)), uiB.topMarginParams(4));
                        }
                    }
                    if (ct != null && ct.hint != null) showHint(ct.hint);
                    // The delay slider spans 0 to 120 seconds and writes the value back into t.
                    ImagePicker.addSliderRow(this, "延迟秒数", t.delaySec, 0, 120, " 秒", new IntStringConsumer(t, 0));
                    ActionInfo _cur = ActionCatalog.findAction(t.action);
                    addLabeledButtonRow("执行操作", _cur != null ? _cur.label : t.action, "选择", new ClickHandler2(this, t, 3));
                    if (t.isAppOrShortcutAction()) {
                        // The app row is built by hand so it can add a "用默认" button, shown only
                        // when a non-launch action already has a pkg. A launch action without an
                        // app gets the hint color.
                        boolean needsApp = t.isLaunchAction();
                        String appT = !t.pkg.isEmpty() ? pk.labelOf(t.pkg).toString()
                                : (!needsApp ? "默认（存档里的音乐应用）" : "还没选");
                        LinearLayout aRow = uiB.newRow();
                        aRow.addView(UiStyle.createTextView(ctx, "应用", 15, UiStyle.secondaryColor), uiB.labelParams());
                        aRow.addView(UiStyle.createTextView(ctx, appT, 15, t.pkg.isEmpty() && needsApp ? UiStyle.hintColor : UiStyle.inactiveTextColor), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        if (!needsApp && !t.pkg.isEmpty()) aRow.addView(uiB.addButton("用默认", new ClickHandler2(this, t, 4)), uiB.leftMarginParams(6));
                        _host.addView(aRow, AppUtils.addViewWithParams(uiB, 6, aRow, uiB.addButton("选应用", new ClickHandler2(this, t, 5)), 4));
                    }
                    if (t.isPageAction()) addLabeledButtonRow("蓝牙设备", taskDeviceLabel(t), "选设备", new ClickHandler2(this, t, 6));
                    if (t.isMediaAction()) addLabeledButtonRow("WIFI", t.actParam.isEmpty()
                            ? ("wifi_connect".equals(t.action) ? "（还没选网络）" : "现在连着的那个") : t.actParam, "选网络", new ClickHandler2(this, t, 7));
                    if (ActionCatalog.getArgKind(t.action) == 6)
                        ImagePicker.addSliderRow(this, "音量", ActionCatalog.parsePercent(t.actParam),
                                0, 100, "%", new IntStringConsumer(t, 1));
                    if (ActionCatalog.getArgKind(t.action) == 9)
                        ImagePicker.addSliderRow(this, "调几格", ActionCatalog.parseCount(t.actParam),
                                1, 20, " 格", new IntStringConsumer(t, 2));
                    // The null check is needed because a switch on a null String throws
                    // NullPointerException. The action list matches the one in buildTaskPage, but
                    // here the hint appears whatever the task's enabled state.
                    if (t.action != null) {
                        switch (t.action) {
                            case "open_app": case "drawer": case "garden_off": case "garden_on":
                            case "immerse": case "open_window": case "windows_open": case "home":
                            case "home_nav": case "home_plain": case "app_background":
                                if (DeviceHelper.needsOverlayPermission(ctx)) {
                                    showHint("在别的应用里触发时，系统不让普通版在后台打开应用（打开应用、后台启动应用、回到野菜桌面这类），要先开「显示在其他应用上层」；开了野菜的无障碍也行。");
                                    _host.addView(uiB.addButton("去开「显示在其他应用上层」", new SettingsClickListener3(this, 2)), uiB.topMarginParams(4));
                                }
                                break;
                        }
                    }
                    addWifiHelperRow(t.action);
                    maybeShowVolumeWarning(t.action);
                    if (_cur != null && _cur.hint != null) showHint(_cur.hint);
                    { String un = ActionCatalog.getUnavailableHint(t.action);
                      if (un != null) showHint(un); }

                    addSettingRow("约束条件", "要做之前看一眼，下面这些全部满足才做；一条都不加就不管。比如「连接到车机蓝牙 → 播放音乐」加一条「屏幕亮着」。");
                    // Each condition row shows its schedule text and a delete button. "修改" is
                    // added only when the catalog gives a nonzero kind, so conditions that
                    // editConstraint would complete at once get no edit button.
                    for (int ci = 0; ci < t.conds.size(); ci++) {
                        NamedValue c = (NamedValue) t.conds.get(ci);
                        LinearLayout cond = uiB.newRow();
                        cond.addView(UiStyle.createBoldTextView(ctx, DeviceHelper.buildScheduleText(c), 15, UiStyle.inactiveTextColor), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        ActionInfo cdef = ActionCatalog.findIn(c.key, ActionCatalog.conditions);
                        if ((cdef == null ? 0 : cdef.kind) != 0)
                            cond.addView(uiB.addButton("修改", new ClickDispatcher2(20, this, c)), uiB.leftMarginParams(6));
                        _host.addView(cond, AppUtils.addViewWithParams(uiB, 6, cond, createTextButton("删除", new SwitchClickListener(this, t, c, 8)), 6));
                        ActionInfo _cm = ActionCatalog.findIn(c.key, ActionCatalog.conditions);
                        if (_cm != null && _cm.hint != null) showHint(_cm.hint);
                    }
                    // The six-condition cap is enforced only by hiding the add button here;
                    // saveTask does not count conditions.
                    if (t.conds.size() < 6) {
                        LinearLayout addC = uiB.newRow();
                        addC.addView(UiStyle.createButton(ctx, "加约束", false, new ClickHandler2(this, t, 8)));
                        _host.addView(wrapInCard(addC), uiB.topMarginParams(4));
                    } else showHint("一条任务最多 6 条约束。");

                    LinearLayout bottom = uiB.newRow();
                    // As in the key mapping editor, the save listener holds the draft t itself.
                    bottom.addView(UiStyle.createButton(ctx, "保存", true, new ClickHandler2(this, t, 0)));
                    bottom.addView(UiStyle.createButton(ctx, "取消", false, new SettingsClickListener3(this, 0)), createSpacingParams());
                    _host.addView(wrapInCard(bottom), uiB.topMarginParams(12));
                    } else buildTaskPage();
                } else buildTaskPage();
                break;
        }
    }

    /**
     * Returns true only when it has shown an unsaved-changes prompt, so the caller should wait for
     * its buttons. Returning false means the caller may leave at once, including when there is no
     * draft or the key is not this mode's editor.
     */
    @Override
    public final boolean handleAction(String optionName, Runnable goBack) {
        switch (mode) {
            case 0:
                if ("keymap_edit".equals(optionName)) {
                    KeyBinding m = (KeyBinding) pendingEdit;
                    if (m == null) return false;
                    // An unreadable snapshot counts as a change
                    boolean unchanged = false;
                    KeyBinding orig = (KeyBinding) originalEdit;
                    if (orig != null) {
                        try {
                            unchanged = m.toJson().toString().equals(orig.toJson().toString());
                        } catch (JSONException e) {
                            unchanged = false;
                        }
                    }
                    if (!unchanged) {
                        KeyBinding n = (KeyBinding) pendingEdit;
                        // Saving goes through DialogClickListener with the draft and goBack, and
                        // discarding through DialogClickListener3. "接着改" has no listener, so it
                        // only closes the prompt and keeps the draft and the editor.
                        viewBuilder.createDialog()
                                .setTitle(editIndex < 0 ? "新映射还没保存" : "这条映射改了还没保存")
                                .setMessage("要保存吗？")
                                .setPositiveButton("保存", new DialogClickListener(this, n, goBack, 3))
                                .setNegativeButton("放弃", new DialogClickListener3(4, this, goBack))
                                .setNeutralButton("接着改", null).show();
                        return true;
                    }
                    // With no change, the draft is cleared before returning false, so the caller
                    // leaves without a prompt and a later redraw under the editor key shows the
                    // list page.
                    pendingEdit = null;
                }
                return false;
            default:
                if ("tasks_edit".equals(optionName)) {
                    Rule t = (Rule) pendingEdit;
                    if (t == null) return false;
                    // Same comparison as the key mapping branch, using the Rule draft and
                    // snapshot.
                    boolean unchanged = false;
                    Rule orig = (Rule) originalEdit;
                    if (orig != null) {
                        try {
                            unchanged = t.toJson().toString().equals(orig.toJson().toString());
                        } catch (JSONException e) {
                            unchanged = false;
                        }
                    }
                    // Same three-button prompt as the key mapping branch; only the listener codes
                    // and the title wording differ.
                    if (!unchanged) {
                        Rule n = (Rule) pendingEdit;
                        viewBuilder.createDialog()
                                .setTitle(editIndex < 0 ? "新任务还没保存" : "这条任务改了还没保存")
                                .setMessage("要保存吗？")
                                .setPositiveButton("保存", new DialogClickListener(this, n, goBack, 12))
                                .setNegativeButton("放弃", new DialogClickListener3(16, this, goBack))
                                .setNeutralButton("接着改", null).show();
                        return true;
                    }
                    // As in the key mapping branch, clearing the draft lets the caller leave
                    // directly.
                    pendingEdit = null;
                }
                return false;
        }
    }
}
