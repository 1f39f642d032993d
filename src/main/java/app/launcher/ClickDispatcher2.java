/*
 * Routes a View click to one of many handlers, picked by the integer caseId given at construction.
 * Each case casts target to the page, panel or view it works on and arg to the value it needs, so
 * a caseId must always be paired with matching object types or the cast throws ClassCastException.
 * Several cases build an AlertDialog whose buttons pass on to DialogClickListener or
 * DialogClickListener3 under their own case numbers. Others start background work through
 * AppExecutors.runOnDownloadThread, given a task plus two follow-up objects, or change the layout
 * recipe held by a RecipeStore and then save and notify. Any caseId without its own case goes to
 * the default branch, which expects a WindowFrame and a CardEngine.
 */
package app.launcher;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.action.KeyLogHelper;
import app.action.LabelledText;
import app.action.LauncherUtils;
import app.action.MapLaunchHelper;
import app.dalrovo.DalroVoUtil;
import app.desktop.LayoutConfig;
import app.desktop.NamedValue;
import app.desktop.PermissionWizard;
import app.desktop.RecipeStore;
import app.desktop.WidgetSpec;
import app.engine.Card;
import app.engine.CardEngine;
import app.engine.EngineTask;
import app.net.AppExecutors;
import app.settings.AccountSection;
import app.settings.DalroVoPage;
import app.settings.DeferredAction2;
import app.settings.DialogClickListener3;
import app.settings.DockSettingsPage;
import app.settings.FontSettingsPage;
import app.settings.InviteBindCallback;
import app.settings.InviteProductsLoader;
import app.settings.KeymapTaskPage;
import app.settings.ImagePicker;
import app.settings.LyricStyleSection;
import app.settings.LyricsSettingsPage;
import app.settings.PaymentChannelPanel;
import app.settings.PetSettingsPanel;
import app.settings.ResultHandler2;
import app.settings.AboutSettingsPage;
import app.settings.HelpPage;
import app.settings.VoiceSettingsPage;
import app.settings.SettingsRowBuilder;
import app.settings.TaskRunnable;
import app.settings.ToolsSettingsPage;
import app.sysinfo.SystemReport;
import app.ui.FontManager;
import launcher.ui.ActionItem;
import launcher.ui.AppPickerPanel;
import launcher.ui.BottomSheet;
import launcher.ui.GuideOverlay;
import launcher.ui.HighlightRunnable;
import launcher.ui.ImmersiveView;
import launcher.ui.ItemPopup;
import launcher.ui.PanelListener;
import launcher.ui.StatusListener;
import launcher.ui.WindowFrame;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.SettingsActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.function.Consumer;

// 按 caseId 分发各界面的点击处理
public final class ClickDispatcher2 implements android.view.View.OnClickListener {
    /**
     * Chooses the branch in onClick. Values with no case of their own, including negative ones,
     * run the default branch.
     */
    public final int caseId;
    public final Object target; // 点击所作用的对象
    public final Object arg;    // 附带参数

    /**
     * Stores all three values as given. Nothing is checked until onClick casts target and arg for
     * the chosen case.
     */
    public ClickDispatcher2(int caseId, Object target, Object arg) {
        this.caseId = caseId;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public void onClick(android.view.View input) {
        // Every branch returns right after its work, so cases never fall through into each other.
        switch (this.caseId) {
            // Builds the system report from the page's activity and the passed list, and copies it
            // to the clipboard under a fixed label.
            case 2: {
                final SettingsRowBuilder _t = (AboutSettingsPage) this.target;
                final ArrayList candidates = (ArrayList) this.arg;
                _t.copyToClipboard("野菜桌面体检报告", SystemReport.buildReport(_t.activity, candidates));
                return;
            }
            // arg is a two-element array: index 0 is the key to look up and index 1 is the text
            // passed on with it.
            case 9: {
                final SettingsRowBuilder _t = (HelpPage) this.target;
                final String[] data = (java.lang.String[]) this.arg;
                String value = data[0];
                String text = data[1];
                final SettingsActivity act = (SettingsActivity) _t.host;
                final String resolved = SettingsActivity.resolveKey(value);
                // A null resolution means the key is not known to SettingsActivity, so only a
                // message is shown and no task is queued.
                if (resolved == null) {
                    _t.showMessage("这一版没有这一项");
                } else {
                    // The task gets both the resolved key and the raw key, and is run later
                    // through the activity rather than inline.
                    SettingsTask2 find = new SettingsTask2(act, resolved, value, text, 1);
                    act.runLater(find);
                }
                return;
            }
            // Asks for confirmation before a redraw. Only the positive button continues, through
            // DialogClickListener3 case 11 with the selected pet state. The null negative listener
            // just closes the dialog.
            case 17: {
                final SettingsRowBuilder _t = (PetSettingsPanel) this.target;
                final app.pet.PetState sel = (app.pet.PetState) this.arg;
                final android.app.AlertDialog.Builder b = _t.viewBuilder.createDialog();
                b.setTitle("免费重画一次？");
                b.setMessage("这三辆就不要了。要重新传一张照片（照片还是只用这一次、不保存）；车头侧前方、整辆车入镜、车大一点画得最像。每辆车只能免费重画一次。");
                b.setPositiveButton("重画", new DialogClickListener3(11, _t, sel));
                b.setNegativeButton("取消", null);
                b.show();
                return;
            }
            // Sets the chosen car key on the current recipe and reapplies it. Saving comes before
            // notifying listeners, and the page refreshes last so it redraws from the stored
            // state.
            case 18: {
                final SettingsRowBuilder _t = (PetSettingsPanel) this.target;
                final String carKey = (java.lang.String) this.arg;
                final RecipeStore rs = _t.pendingGroup;
                LayoutConfig recipe = rs.getRecipe();
                recipe.petCar = carKey;
                rs.applyRecipe(rs.recipe);
                rs.save();
                rs.notifyListeners();
                _t.refreshActivity();
                return;
            }
            // items and labels are parallel lists, and a dialog position indexes both. Position 0
            // is the empty key, meaning automatic choice. It is marked as current when the saved
            // key is empty.
            case 21: {
                final SettingsRowBuilder _t = (VoiceSettingsPage) this.target;
                final java.util.ArrayList items = new java.util.ArrayList();
                final java.util.ArrayList labels = new java.util.ArrayList();
                items.add("");
                final String current = (java.lang.String) this.arg;
                labels.add("自动".concat(current.isEmpty() ? "　← 现在用的" : ""));
                java.util.ArrayList apps = _t.targetKey.snapshot();
                Iterator iter;
                // Keeps only apps whose key has no user id and that MapLaunchHelper accepts as
                // navigation apps. The entry whose key equals the current value gets the "now in
                // use" suffix.
                for (iter = apps.iterator(); iter.hasNext();) {
                    Object _it = iter.next();
                    if (!LauncherUtils.hasUserId(((LabelledText) _it).key)) {
                        SettingsActivity act = _t.activity;
                        String key = ((LabelledText) _it).key;
                        if (MapLaunchHelper.isNavApp(act, key)) {
                            items.add(key);
                            labels.add(new StringBuilder().append((Object) ((LabelledText) _it).title)
                                    .append(key.equals(current) ? "　← 现在用的" : "").toString());
                        }
                    }
                }
                final String[] options = new String[0];
                final String[] options2 = (String[]) labels.toArray(options);
                android.app.AlertDialog.Builder pickers = _t.viewBuilder.createDialog();
                pickers.setTitle("导航用的地图");
                // The listener gets the items list, not the labels, so the tapped position maps
                // back to an app key. For example, position 0 gives "".
                pickers.setItems(options2, new DialogClickListener3(18, _t, items));
                pickers.setNegativeButton("取消", null);
                final android.app.AlertDialog showDialog = pickers.show();
                return;
            }
            // Forwards arg as a message to the popup's listener. When no listener is set, the
            // click does nothing.
            case 25: {
                final ItemPopup _t = (ItemPopup) this.target;
                final String stateAction = (java.lang.String) this.arg;
                StatusListener listener = _t.listener;
                if (listener != null) {
                    listener.onMessage(stateAction);
                }
                return;
            }
            // Hands the Runnable from arg to the music picker unchanged.
            case 0: {
                final HomeMenus _t = (HomeMenus) this.target;
                final Runnable r = (Runnable) this.arg;
                _t.showMusicPicker(r);
                return;
            }
            // Reads the id from the input with surrounding spaces removed, and reads the stored
            // token from membership. The menu sheet is hidden before the export job is handed to
            // the download thread.
            case 1: {
                final HomeMenus _t = (HomeMenus) this.target;
                final EditText editInput = (EditText) this.arg;
                String savedId = editInput.getText().toString().trim();
                final HomeActivity aTask = _t.activity;
                final String token = aTask.membership.readSecret("token");
                aTask.menuSheet.hide();
                MultiTask exportTask = new MultiTask((Object) _t, (Object) savedId, (Object) token, 0);
                // The two CloudSaveCallback objects differ only in their mode number, 0 and 1, and
                // both are bound to the same menus object.
                AppExecutors.runOnDownloadThread(exportTask, new CloudSaveCallback(_t, 0), new CloudSaveCallback(_t, 1));
                return;
            }
            // Copies the user's own invite code to the clipboard under a fixed label.
            case 3: {
                final AccountSection _t = (AccountSection) this.target;
                final String myCode = (java.lang.String) this.arg;
                _t.copyToClipboard("野菜邀请码", myCode);
                return;
            }
            // The code is trimmed first, so input of only spaces counts as empty and stops with a
            // prompt before any network work starts.
            case 4: {
                final AccountSection _t = (AccountSection) this.target;
                final EditText editInput = (EditText) this.arg;
                String code = editInput.getText().toString().trim();
                if (code.isEmpty()) {
                    _t.showMessage("先填好友的邀请码");
                    return;
                }
                // Mode 1 carries the friend's code and mode 3 carries the text shown once binding
                // is done. The products loader is passed as the third object.
                InviteBindCallback bindTask = new InviteBindCallback(_t, code, 1);
                InviteBindCallback afterBind = new InviteBindCallback(_t, "绑好了", 3);
                InviteProductsLoader rewards = new InviteProductsLoader(_t, 6);
                AppExecutors.runOnDownloadThread(bindTask, afterBind, rewards);
                return;
            }
            // Opens an app chooser on the wizard's ctx. It must be a SettingsRowBuilder for the
            // cast to hold. The selection goes to an ActionConsumer in mode 2 together with the
            // rules function.
            case 5: {
                final java.util.function.Function applyRules = (java.util.function.Function) this.arg;
                final PermissionWizard _t = (PermissionWizard) this.target;
                Object obj = _t.ctx;
                ActionConsumer consumer = new ActionConsumer(_t, applyRules, 2);
                ImagePicker.loadItems((SettingsRowBuilder) obj, "选一个应用", consumer);
                return;
            }
            // Builds calibration upload parameters from the clicked JSON job. optString returns an
            // empty string when "id" is absent, so profileId is never null here.
            case 6: {
                final DalroVoPage _t = (DalroVoPage) this.target;
                final org.json.JSONObject job = (org.json.JSONObject) this.arg;
                app.dalrovo.UploadJobParams params = new app.dalrovo.UploadJobParams();
                params.calibrate = true;
                params.profileId = job.optString("id");
                params.outputId = _t.outputId;
                params.effectName = "校准动画";
                String activeTab = _t.eventBus.readSecret("token");
                // The session is started with the stored token, and the page then refreshes.
                DalroVoUtil.startSession(_t.activity, activeTab, params);
                _t.refreshActivity();
                return;
            }
            // values holds the slot chosen for each row: -1 for automatic, -2 for fullscreen, or a
            // slot index. The same position in items holds its label.
            case 7: {
                final DockSettingsPage _t = (DockSettingsPage) this.target;
                LayoutConfig recipe = _t.pendingGroup.getRecipe();
                final String tab = (java.lang.String) this.arg;
                int slot = recipe.homeSlotOf(tab);
                final java.util.ArrayList items = new java.util.ArrayList();
                final java.util.ArrayList values = new java.util.ArrayList();
                items.add("自动（挑一个空的或最久没用的窗口）");
                values.add(-1);
                items.add("全屏打开（不进画中画）");
                values.add(-2);
                java.util.ArrayList leaves = recipe.currentTree(false).slotList();
                Iterator iter;
                // Walks the slots of the current layout tree and skips widget and bar slots.
                // Labels are one-based, so index 0 shows as "1 号窗口" while the stored value stays
                // 0.
                for (iter = leaves.iterator(); iter.hasNext();) {
                    int idx = ((Integer) iter.next()).intValue();
                    if (!recipe.slots[idx].isWidget()) {
                        if (recipe.slots[idx].isBar()) continue;
                        items.add((idx + 1) + " 号窗口");
                        values.add(idx);
                    }
                }
                // indexOf boxes slot and compares by equals. If the saved slot is not offered, for
                // example a slot that is now a widget, it returns -1, and Math.max below
                // preselects row 0, the automatic choice.
                int index = values.indexOf(slot);
                String[] options = new String[0];
                String[] options2 = (String[]) items.toArray(options);
                // The listener gets values and the tab key, so the chosen row maps back to a slot
                // number for that tab.
                DialogClickListener listener = new DialogClickListener(_t, values, tab, 1);
                android.app.AlertDialog.Builder builder = _t.viewBuilder.createDialog();
                String str = _t.targetKey.labelOf(tab);
                builder.setTitle(str + " 默认开在哪");
                builder.setSingleChoiceItems(options2, Math.max(0, index), listener);
                builder.setNegativeButton("取消", null);
                builder.show();
                return;
            }
            // Confirms removal of the font used by the clicked lyric style. The label comes from
            // FontManager, and the positive button passes the style's font key to
            // DialogClickListener3 case 5.
            case 11: {
                final LyricStyleSection _t = (LyricStyleSection) this.target;
                final app.desktop.LyricStyle key = (app.desktop.LyricStyle) this.arg;
                String style = key.font;
                final String name = FontManager.getFontLabel(_t.activity, style);
                android.app.AlertDialog.Builder builder = _t.viewBuilder.createDialog();
                builder.setTitle("删掉「" + name + "」？");
                builder.setMessage("用这个字体的地方回到默认黑体。");
                String positiveLabel = "删掉";
                int what = 5;
                DialogClickListener3 dialogListener = new DialogClickListener3(what, _t, style);
                builder.setPositiveButton(positiveLabel, dialogListener);
                builder.setNegativeButton("取消", null);
                builder.show();
                return;
            }
            // Chains three objects on the download thread. The middle one holds the rule store and
            // the version callback, and the last one wraps the same callback with mode 15.
            case 13: {
                final LyricsSettingsPage _t = (LyricsSettingsPage) this.target;
                final app.settings.VersionSwitchCallback task = new app.settings.VersionSwitchCallback(_t, 1);
                final app.action.LyricRuleStore lyricRules = (app.action.LyricRuleStore) this.arg;
                app.settings.MultiCallback fetchRules = new app.settings.MultiCallback(11);
                app.action.MultiCallback saveRules = new app.action.MultiCallback(0, lyricRules, task);
                MultiCallback refreshAfter = new MultiCallback(task, 15);
                AppExecutors.runOnDownloadThread(fetchRules, saveRules, refreshAfter);
                return;
            }
            // Only turning a segment on needs multi-PiP. Turning it off is always allowed.
            case 10: {
                final DockSettingsPage _t = (DockSettingsPage) this.target;
                final layout.SegmentInfo seg = (layout.SegmentInfo) this.arg;
                if (seg.enabled && !_t.eventBus.hasMultiPip()) {
                    _t.showMessage("台前调度是会员功能，开通会员后可用");
                    return;
                }
                // The change goes through pendingGroup.load with TaskCallback case 16, and the
                // page refreshes right after load is called.
                TaskCallback update = new TaskCallback(16, _t, seg);
                _t.pendingGroup.load(update);
                _t.refreshActivity();
                return;
            }
            // Toggles the tool's package name in a static set, so the expanded state is shared by
            // every instance of the page. If remove returns false the name was absent, so it is
            // added; otherwise it has just been removed.
            case 14: {
                final ToolsSettingsPage _t = (ToolsSettingsPage) this.target;
                HashSet hashSet = ToolsSettingsPage.expandedTools;
                final app.action.ToolInfo toolInfo = (app.action.ToolInfo) this.arg;
                String toolName = toolInfo.packageName;
                if (!hashSet.remove(toolName)) {
                    hashSet.add(toolName);
                }
                _t.refreshActivity();
                return;
            }
            // Collects the pending log lines and the queued key log lines while holding the
            // logQueue lock, so both lists and floodCount are read in one step.
            case 19: {
                final KeymapTaskPage _t = (KeymapTaskPage) this.target;
                final android.widget.Button sendBtn = (android.widget.Button) this.arg;
                Handler h = KeyLogHelper.mainHandler;
                StringBuilder report = new StringBuilder("【录键诊断】\n");
                StringBuilder keyLogs = new StringBuilder();
                ArrayDeque logQueue = KeyLogHelper.logQueue;
                synchronized (logQueue) {
                    java.util.ArrayList pendingLogs = KeyLogHelper.pendingLogs;
                    Iterator iter;
                    for (iter = pendingLogs.iterator(); iter.hasNext();) {
                        String _it = (String) iter.next();
                        report.append(_it);
                        report.append('\n');
                    }
                    ArrayDeque logQueue2 = KeyLogHelper.logQueue;
                    for (iter = logQueue2.iterator(); iter.hasNext();) {
                        String _it = (String) iter.next();
                        keyLogs.append(_it);
                        keyLogs.append('\n');
                    }
                    int floodCount = KeyLogHelper.floodCount;
                    if (floodCount > 0) {
                        keyLogs.append("（同一来源反复出现、认不出键的日志另有 ");
                        keyLogs.append(KeyLogHelper.floodCount);
                        keyLogs.append(" 行没写）\n");
                    }
                }
                // Caps the report at about 12000 characters but keeps at least 2000 for key logs.
                // With a 500-character header the limit is 11500. With an 11000-character header
                // it is raised from 1000 to 2000, so the total can then exceed 12000.
                int limit = 12000 - report.length();
                if (limit < 2000) {
                    limit = 2000;
                }
                // Drops the oldest characters and puts a marker in their place. For example, 15000
                // characters with limit 11500 lose the first 3500 and keep the newest 11500.
                if (keyLogs.length() > limit) {
                    keyLogs.replace(0, keyLogs.length() - limit, "…前面截掉了\n");
                }
                report.append(keyLogs);
                String finalReport = report.toString();
                // 日志里是否已经认到过键
                boolean contains = false;
                // The queue is locked again for this scan, so lines added since the copy above are
                // also checked.
                ArrayDeque keyRegistry = KeyLogHelper.logQueue;
                synchronized (keyRegistry) {
                    for (Iterator iter2 = keyRegistry.iterator(); iter2.hasNext();) {
                        String _it = (String) iter2.next();
                        if (_it.contains(" 认到 ") || _it.contains(" 新广播 ") || _it.contains(" 日志 ")) {
                            contains = true;
                            break;
                        }
                    }
                }
                boolean isEmpty = !contains;
                // The button is disabled and relabelled before the send starts, which blocks
                // repeated sends while one is running. TaskCallback 24 gets the button for the
                // final step.
                sendBtn.setEnabled(false);
                sendBtn.setText("发送中…");
                TaskCallback sendDiag = new TaskCallback(23, finalReport, _t);
                ResultHandler2 afterSend = new ResultHandler2(1, sendBtn, _t, isEmpty);
                TaskCallback restoreBtn = new TaskCallback(24, sendBtn, _t);
                AppExecutors.runOnDownloadThread(sendDiag, afterSend, restoreBtn);
                return;
            }
            // Opens the editor for the clicked constraint. TaskRunnable mode 1 on the same page is
            // passed along as the follow-up.
            case 20: {
                final KeymapTaskPage _t = (KeymapTaskPage) this.target;
                final TaskRunnable refresh = new TaskRunnable(_t, 1);
                final NamedValue nv = (NamedValue) this.arg;
                _t.editConstraint(nv, refresh);
                return;
            }
            // pageCallback is read before dismiss, so whatever dismiss does to that field does not
            // change the callback given to the Consumer. If it is null, arg is never run.
            case 24: {
                final AppPickerPanel _t = (AppPickerPanel) this.target;
                final PanelListener origCallback = _t.pageCallback;
                _t.dismiss();
                if (origCallback != null) {
                    Object obj = this.arg;
                    ((java.util.function.Consumer) obj).accept(origCallback);
                }
                return;
            }
            // Closes the guide first and then runs the highlight action from arg.
            case 26: {
                final GuideOverlay _t = (GuideOverlay) this.target;
                _t.dismiss();
                ((HighlightRunnable) this.arg).run();
                return;
            }
            // Hides the menu, then opens the style page with the "immerse" theme on the Context
            // from arg.
            case 27: {
                final ImmersiveView _t = (ImmersiveView) this.target;
                _t.hideMenu();
                LyricStyleSection.openWithTheme((Context) this.arg, "immerse");
                return;
            }
            // Hides the sheet before running the item's action, so anything the action opens is
            // not covered by the sheet.
            case 28: {
                final BottomSheet _t = (BottomSheet) this.target;
                _t.hide();
                ((ActionItem) this.arg).action.run();
                return;
            }
            // The file name is taken from the entry before the dialog is built. The listener (mode
            // 2) gets both the entry and that name.
            case 8: {
                final SettingsRowBuilder _t = (FontSettingsPage) this.target;
                final app.action.FontEntry entry = (app.action.FontEntry) this.arg;
                final String fileName = entry.fileName();
                android.app.AlertDialog.Builder dlgBuilder = _t.viewBuilder.createDialog();
                dlgBuilder.setTitle("删除「" + entry.name + "」？");
                dlgBuilder.setMessage("用到它的地方改回默认字体。以后还能再下载。");
                DialogClickListener delListener = new DialogClickListener(_t, entry, fileName, 2);
                dlgBuilder.setPositiveButton("删除", delListener);
                dlgBuilder.setNegativeButton("取消", null);
                dlgBuilder.show();
                return;
            }
            // Removes the lyric mode from the recipe in place, then applies the store's recipe
            // through AppUtils.applyState. Removing a mode that is not present leaves the list
            // unchanged.
            case 12: {
                RecipeStore _t = ((LyricsSettingsPage) this.target).pendingGroup;
                String str = (String) this.arg;
                _t.getRecipe().lyricModes.remove(str);
                LayoutConfig newRecipe = _t.recipe;
                AppUtils.applyState(_t, newRecipe);
                return;
            }
            // Passes the selected channel string straight to the panel's onSelect consumer.
            case 15: {
                ((Consumer) ((PaymentChannelPanel) this.target).onSelect).accept((java.lang.String) this.arg);
                return;
            }
            // Opens the payment-wait dialog for a single generation, using the plan's SKU and
            // single price. DeferredAction2 mode 0 is what runs once payment is reported.
            case 16: {
                final PetSettingsPanel _t = (PetSettingsPanel) this.target;
                final app.pet.PetPlan order = (app.pet.PetPlan) this.arg;
                DeferredAction2 onPaid = new DeferredAction2(_t, 0);
                _t.showLoadingDialog(order.genSku, "萌伴生成 · 买一次", "萌伴生成 · 1 次", order.singlePrice, "等待付款…付完回到这里点「＋」生成", "买好了，点「＋」生成吧", onPaid);
                return;
            }
            // Mode 0 is a private preferences file. apply writes asynchronously, and visibility 8
            // is View.GONE, so the banner disappears at once and also stays off later.
            case 22: {
                final android.app.Activity _t = (Activity) this.target;
                _t.getSharedPreferences("shell", 0).edit().putBoolean("autoSortBannerOff", true).apply();
                ((LinearLayout) this.arg).setVisibility(8);
                return;
            }
            // Fills the field with the history entry and puts the cursor after its last character.
            case 23: {
                final android.widget.EditText _t = (EditText) this.target;
                final String histArg = (java.lang.String) this.arg;
                _t.setText(histArg);
                _t.setSelection(histArg.length());
                return;
            }
            // Every guard returns quietly. The frame must show a package app, that package must
            // still be waiting in the engine's queue, the removal must succeed, and the package
            // must have a card and be in the allowed set.
            default: {
                final WindowFrame _t = (WindowFrame) this.target;
                WidgetSpec spec = _t.appInfo;
                if (spec == null) return;
                if (!spec.isPackage()) return;
                String pkg = _t.appInfo.pkg;
                final app.engine.CardEngine engine = (CardEngine) this.arg;
                boolean taken = engine.waitQueue.contains(pkg);
                if (!taken) return;
                String takePkg = _t.appInfo.pkg;
                // By this point the package has left the wait queue, so a later missing card or
                // disallowed package also leaves it out of the queue.
                boolean removed = engine.waitQueue.remove(takePkg);
                if (!removed) return;
                Card taken2 = (Card) engine.cards.get(takePkg);
                if (taken2 == null) return;
                boolean allowed = engine.allowed.contains(takePkg);
                if (!allowed) return;
                // The package becomes current and its switch time is recorded before the card
                // starts.
                engine.currentPkg = takePkg;
                engine.switchTime = SystemClock.uptimeMillis();
                taken2.start();
                engine.scheduleRefresh();
                Handler handler = engine.handler;
                EngineTask checkTaskCtx = engine.checkTask;
                // Removing the pending check before posting it again keeps exactly one delayed
                // check, timed from this switch.
                handler.removeCallbacks(checkTaskCtx);
                handler.postDelayed(checkTaskCtx, engine.shortDelay);
                return;
            }
        }
    }
}
