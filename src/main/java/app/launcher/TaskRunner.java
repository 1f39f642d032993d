/*
 * Single Runnable that dispatches on an integer kind to many deferred UI, session and layout
 * tasks. For each kind, the untyped target is cast to the one type that kind expects, so pairing a
 * kind with a different target type throws ClassCastException when run() is called. Most cases act
 * only on the target, its linked objects and static registries. Kind 21 also calls the reflection
 * helper, which asks the window manager for a configuration update. Any kind outside 0–28 is
 * treated as a MediaBrowser to disconnect.
 */
package app.launcher;

import android.app.Activity;
import android.app.KeyguardManager;
import android.graphics.Rect;
import android.media.browse.MediaBrowser;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.action.AmapRouteReceiver;
import app.action.AppRepository;
import app.action.CacheEntry;
import app.action.CountdownState;
import app.action.FloatMapRetry;
import app.action.KeyLogHelper;
import app.action.LayoutWatcher;
import app.action.MapLaunchHelper;
import app.action.MediaSessionHub;
import app.action.NavLog;
import app.action.ToolInfo;
import app.action.ToolRegistry;
import app.action.TriggerSpec;
import app.desktop.RecipeStore;
import app.net.AccountStore;
import app.net.AppExecutors;
import app.net.PayCallback;
import app.net.PaySession;
import app.net.QrLoginCallback;
import app.net.QrSession;
import app.pet.ClockView;
import app.settings.ConfirmClickListener3;
import app.settings.DialogClickListener3;
import app.settings.DockSettingsPage;
import app.settings.KeyEventCollector;
import app.settings.SettingsRowBuilder;
import app.settings.SettingsUiBuilder;
import app.settings.ToolsSettingsPage;
import app.ui.ColorPickerView;
import app.ui.ImeLayoutListener;
import app.ui.ThemeColors;
import app.ui.UiStyle;
import app.voice.VoiceController;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.system.VolumeConfirmService;
import layout.Box;
import layout.CanvasLayout;
import layout.ResizeHandleView;
import layout.SelectionState;
import layout.SplitLayout;
import layout.SplitNode;
import layout.SplitNodeAction;
import layout.SplitSlot;
import launcher.ui.ArrangeLayout;
import launcher.ui.BottomSheet;
import launcher.ui.DashboardView;
import launcher.ui.PetFloatController;
import launcher.ui.DragTouchListener;
import launcher.ui.FloatingViewTouchListener;
import launcher.ui.NetworkStateCallback;
import launcher.ui.ResizeOverlay;
import launcher.ui.StatusBarView;
import launcher.ui.WindowFrame;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class TaskRunner implements Runnable {
    /**
     * Picks the branch in run(). It must agree with the runtime type of target, as set out in the
     * overview.
     */
    public final int kind;
    public final Object target;

    public TaskRunner(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Activity act = (Activity) target;
                // The activity leaves the pending set before the finishing check, so it is removed
                // even when the recreate itself is skipped.
                HomeActivity.pendingRecreates.remove(act);
                if (act.isFinishing() || act.isDestroyed()) {
                    return;
                }
                act.recreate();
                return;
            }
            case 1: {
                AccountStore s = (AccountStore) target;
                // Clears the cached ticket, notifies listeners, then calls refreshToken(false) and
                // schedules the next refresh run.
                s.ticketCache = null;
                s.notifyListeners();
                s.refreshToken(false);
                s.scheduleRefresh();
                return;
            }
            case 2: {
                PaySession s = (PaySession) target;
                // Polling stops silently when the session is cancelled or has an empty trade
                // number. An expiresAt of 0 or less disables the expiry check.
                if (!s.cancelled && !s.outTradeNo.isEmpty()) {
                    if (s.expiresAt > 0 && System.currentTimeMillis() > s.expiresAt) {
                        s.fail("二维码已过期，请重新获取");
                        return;
                    }
                    // The generation read here is passed to both PayCallbacks along with the
                    // session.
                    int g = s.generation;
                    AppExecutors.runOnDownloadThread(
                        new MultiCallback(s, 4),
                        new PayCallback(s, g, 2),
                        new PayCallback(s, g, 3));
                }
                return;
            }
            case 3: {
                QrSession s = (QrSession) target;
                // The cast assumes scene is a String. The poll runs only while the session is live
                // and has a non-empty scene.
                if (!s.cancelled && !((String) s.scene).isEmpty()) {
                    AppExecutors.runOnDownloadThread(
                        new QrLoginCallback(s, 3), new QrLoginCallback(s, 4), new QrLoginCallback(s, 5));
                }
                return;
            }
            case 4: {
                ResizeHandleView v = (ResizeHandleView) target;
                // The handle leaves its pressed state first, so it redraws as released even when
                // one of the checks below returns early.
                v.cancelled = true;
                v.pressed = false;
                v.invalidate();
                SplitLayout p = v.owner;
                CanvasLayout preview = p.layoutTarget;
                CanvasLayout anchor = p.layoutState;
                if (anchor == null || preview == null) {
                    return;
                }
                // The preview is committed only when it has the same grid size as the current
                // layout and exactly the same set of slots, compared as sets, so order and
                // duplicates don't matter.
                if (preview.cols != anchor.cols || preview.rows != anchor.rows) {
                    return;
                }
                ArrayList<?> ns = preview.slotList();
                HashSet<Object> setA = new HashSet<>(ns);
                ArrayList<?> os = p.layoutState.slotList();
                HashSet<Object> setB = new HashSet<>(os);
                if (!setA.equals(setB)) {
                    return;
                }
                p.performHapticFeedback(0);
                // Positions are snapshotted from the old root before rootNode is replaced further
                // down.
                p.snapshotPositions(p.rootNode);
                Iterator<?> iterator = p.splitLeaves.iterator();
                while (iterator.hasNext()) {
                    SplitSlot leaf = (SplitSlot) iterator.next();
                    p.markSlot(leaf);
                }
                p.splitLeaves.clear();
                p.previewState = null;
                p.layoutState.boxes.clear();
                Iterator<?> iterator1 = preview.boxes.iterator();
                while (iterator1.hasNext()) {
                    Box pb = (Box) iterator1.next();
                    // Each box is copied into a new Box, so layoutState never shares Box objects
                    // with the preview.
                    p.layoutState.boxes.add(new Box(pb.id, pb.x, pb.y, pb.width, pb.height));
                }
                p.layoutState.mainSlot = preview.mainSlot;
                // Cleared before getKey and getTree read the state, so both are derived from the
                // boxes just copied in.
                p.layoutState.cachedTree = null;
                p.layoutKey = p.layoutState.getKey();
                p.rootNode = p.layoutState.getTree();
                p.rebuildHandles();
                p.rebuildBars();
                p.refreshVisibility();
                p.requestLayout();
                p.host.refreshIconStates();
                return;
            }
            case 5: {
                SplitNodeAction a = (SplitNodeAction) target;
                a.applied = true;
                SplitLayout p = a.layout;
                SplitNode n = a.node;
                // Positions are snapshotted before the weights change. Any saved SelectionState
                // for this node is removed and passed to recordHidden.
                p.snapshotPositions(n);
                SelectionState prev = (SelectionState) p.nodeLayouts.remove(n);
                if (prev != null) {
                    p.recordHidden(n, prev);
                }
                // Copies n.weights.length entries, so baseWeights must be at least as long as
                // weights.
                System.arraycopy(n.baseWeights, 0, n.weights, 0, n.weights.length);
                p.performHapticFeedback(0);
                p.rebuildBars();
                p.refreshVisibility();
                p.requestLayout();
                p.host.refreshIconStates();
                return;
            }
            case 6: {
                ClockView cv = (ClockView) target;
                cv.invalidate();
                return;
            }
            case 7: {
                View row = (LinearLayout) target;
                // Asks ancestors to bring the whole row into view. Passing false as the immediate
                // flag allows a smooth scroll.
                row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), false);
                return;
            }
            case 8: {
                DockSettingsPage dp = (DockSettingsPage) target;
                dp.refreshPage();
                return;
            }
            case 9: {
                ToolsSettingsPage tp = (ToolsSettingsPage) target;
                boolean changed = false;
                // Reads the first ten entries of ToolRegistry.tools, so that array must hold at
                // least ten. Any entry still marked installPending is reset and given a failure
                // message.
                for (int i = 0; i < 10; i++) {
                    ToolInfo tool = ToolRegistry.tools[i];
                    CacheEntry entry = ToolRegistry.getState(tool.packageName);
                    if (entry.installPending) {
                        entry.installPending = false;
                        entry.name = "没装上（在系统安装器里取消了？）要装的话再点「立即安装」";
                        changed = true;
                    }
                }
                // The page refreshes only if some entry changed and the host's current title is
                // "market".
                if (changed && "market".equals(((SettingsActivity) tp.host).currentTitle)) {
                    tp.refreshActivity();
                    return;
                }
                return;
            }
            case 10: {
                SettingsRowBuilder pc = (SettingsRowBuilder) target;
                pc.refreshActivity();
                return;
            }
            case 11: {
                DockSettingsPage dp = (DockSettingsPage) target;
                int seed = dp.pendingGroup.getRecipe().accent;
                // An accent of 0 is treated as unset and replaced by the first preset color.
                if (seed == 0) {
                    seed = ThemeColors.PRESET_COLORS[0];
                }
                // A one-element array acts as a shared mutable holder. The picker callback, the
                // refresh task and the positive-button listener all read and write the same
                // pending color through it.
                final int[] pending = new int[] { seed };

                SettingsActivity context = dp.activity;
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                SettingsUiBuilder builder = dp.viewBuilder;

                LinearLayout row = builder.newRow();
                row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                TextView preview = UiStyle.createButton(context, "按钮长这样", true, null);
                preview.setEnabled(false);
                row.addView(preview, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                View swatch = new View(context);
                row.addView(swatch, builder.leftMarginParams(14));
                swatch.getLayoutParams().width = UiStyle.dpToPx(context, 34f);
                swatch.getLayoutParams().height = UiStyle.dpToPx(context, 34f);
                TextView label = UiStyle.createTextView(context, "", 13f, UiStyle.disabledColor);
                row.addView(label, builder.leftMarginParams(12));
                layout.addView(dp.wrapInCard(row), builder.topMarginParams(0));

                ColorPickerView picker = new ColorPickerView(context);
                picker.setColor(seed);
                layout.addView(picker, builder.topMarginParams(14));

                UiUpdateTask refresh = new UiUpdateTask(dp, pending, preview, swatch, label);
                // Run once before any pick, so the preview, swatch and label already show the seed
                // color when the dialog opens.
                refresh.run();
                picker.setOnPick(new TaskCallback(26, pending, refresh));

                // The positive button applies pending, the neutral button is handled by
                // ConfirmClickListener3 with code 2, and the negative button has a null listener,
                // so it only dismisses.
                builder.createDialog()
                    .setTitle("自定义主题色")
                    .setView(dp.wrapWithPadding(layout))
                    .setPositiveButton("用这个", new DialogClickListener3(17, dp, pending))
                    .setNeutralButton("恢复叶绿", new ConfirmClickListener3(dp, 2))
                    .setNegativeButton("取消", null)
                    .show();
                return;
            }
            case 12: {
                BottomSheet s = (BottomSheet) target;
                s.hide();
                return;
            }
            case 13: {
                HomeActions c = (HomeActions) target;
                c.clearDragOverlay();
                return;
            }
            case 14: {
                // Copies the view's scales and writes them into the current recipe through
                // applyPlacements, then applies the recipe state.
                DashboardView v = ((DragTouchListener) target).mapView;
                v.refreshGuarded();
                HashMap sc = DashboardView.copyScales(v);
                HomeActions c = v.actions;
                RecipeStore recipeStore = c.activity.recipeStore;
                c.applyPlacements(recipeStore.getRecipe(), sc);
                AppUtils.applyState(recipeStore, recipeStore.recipe);
                return;
            }
            case 15: {
                DashboardView v = ((ArrangeLayout) target).state;
                v.refreshGuarded();
                // Unlike kind 14, this skips saving when the layout is dirty or not custom.
                if (v.layoutDirty || !v.customLayout) {
                    return;
                }
                HashMap sc = DashboardView.copyScales(v);
                HomeActions c = v.actions;
                RecipeStore recipeStore = c.activity.recipeStore;
                c.applyPlacements(recipeStore.getRecipe(), sc);
                AppUtils.applyState(recipeStore, recipeStore.recipe);
                return;
            }
            case 16: {
                ResizeOverlay o = (ResizeOverlay) target;
                o.syncBounds();
                return;
            }
            case 17: {
                FloatingViewTouchListener h = (FloatingViewTouchListener) target;
                // Does nothing if the finger has moved.
                if (h.moved) {
                    return;
                }
                View v = h.view;
                v.performHapticFeedback(0);
                HomeActions c = h.controller;
                HomeActivity a = c.activity;
                // While an edit overlay is open and not closing, the press is only armed.
                // Otherwise the press is cancelled and the status menu opens.
                boolean okEd = a.editOverlay != null && !a.editOverlayClosing;
                if (okEd) {
                    h.pressArmed = true;
                } else {
                    h.cancelled = true;
                    v.setPressed(false);
                    c.showStatusMenu();
                }
                return;
            }
            case 18: {
                PetFloatController dl = (PetFloatController) target;
                dl.placeFloat();
                return;
            }
            case 19: {
                WindowFrame wf =
                    (WindowFrame) ((ScheduledTask) target).target;
                // 8 is View.GONE. Alpha is reset to 1 so the snapshot starts fully opaque when it
                // is next shown.
                wf.snapshot.setVisibility(8);
                wf.snapshot.setAlpha(1.0f);
                return;
            }
            case 20: {
                NetworkStateCallback vc = (NetworkStateCallback) target;
                StatusBarView.applyWifi(vc.service, false);
                return;
            }
            case 21: {
                LayoutWatcher w = (LayoutWatcher) target;
                HomeActivity a = w.activity;
                PowerManager pm = a.getSystemService(PowerManager.class);
                KeyguardManager km = a.getSystemService(KeyguardManager.class);
                boolean ready =
                    !a.isFinishing()
                        && !a.isDestroyed()
                        && w.decorView.isAttachedToWindow()
                        && w.callback.getAsBoolean();
                boolean interactive = pm != null && pm.isInteractive();
                // A missing KeyguardManager counts as locked, which blocks requests.
                boolean locked =
                    km == null
                        || km.isKeyguardLocked()
                        || km.isDeviceLocked();
                long now = SystemClock.elapsedRealtime();
                boolean viewEmpty = w.isViewEmpty();
                boolean shouldRequest =
                    ready && interactive && !locked && viewEmpty;
                CountdownState state = w.throttle;
                // While throttling is active and the deadline has passed, each run counts one
                // retry and pushes the deadline 1000 ms ahead. Example: count 0 → 1 with a new
                // deadline, then 1 → 2, which also deactivates, so each activation makes at most
                // two attempts. If the conditions stop holding, it deactivates at once.
                if (state.active) {
                    if (!shouldRequest) {
                        state.active = false;
                    } else if (now >= state.deadline) {
                        state.count++;
                        state.deadline = now + 1000;
                        if (state.count >= 2) {
                            state.active = false;
                        }
                        boolean requested =
                            MapLaunchHelper.isOreoMr1()
                                && requestPlatformConfigurationUpdate();
                        android.util.Log.w(
                            "YecaiLayout",
                            "API 27 zero-size Home layout retry="
                                + state.count
                                + " requested="
                                + requested);
                    }
                }
                // Reached on every path through this case, so the check is always scheduled again.
                w.scheduleCheck();
                return;
            }
            case 22: {
                AppRepository ar = (AppRepository) target;
                ar.invalidate(null);
                return;
            }
            case 23: {
                MultiCallback oc = (MultiCallback) target;
                // The MultiCallback wraps the media hub. The hub re-reads the active session and
                // then notifies its listeners.
                MediaSessionHub cc = (MediaSessionHub) oc.target;
                cc.refreshActiveSession();
                cc.notifyListeners();
                return;
            }
            case 24: {
                TriggerSpec sf = (TriggerSpec) target;
                MultiCallback l = KeyLogHelper.logListener;
                // The event is delivered only while a key-log listener is registered, and that
                // listener's target must be a KeyEventCollector.
                if (l != null) {
                    KeyEventCollector collector = (KeyEventCollector) l.target;
                    collector.accept(sf);
                }
                return;
            }
            case 25: {
                FloatMapRetry r = (FloatMapRetry) target;
                r.runAndWatch();
                return;
            }
            case 26: {
                AmapRouteReceiver c = (AmapRouteReceiver) target;
                // A receiver that is already released is ignored.
                if (c.released) {
                    return;
                }
                // Both flags are read before unregister(). A warning is spoken and logged only if
                // a retry was scheduled but navigation never started.
                boolean warn = c.retryScheduled && !c.navigationStarted;
                c.unregister();
                if (warn) {
                    // keepAlive chooses which of the two destination labels goes into the log line
                    // and the notice.
                    String k = c.keepAlive ? "家" : "公司";
                    NavLog.append("  高德像是没设" + k + "，提示了一句");
                    VoiceController.getInstance(c.context).showNotice("高德里还没设" + k + "，先在高德里设一下" + k + "的地址");
                }
                return;
            }
            case 27: {
                VolumeConfirmService s = (VolumeConfirmService) target;
                VolumeConfirmService.scanWindows(s);
                return;
            }
            case 28: {
                ImeLayoutListener listener = (ImeLayoutListener) target;
                View focused = listener.settingsActivity.getCurrentFocus();
                if (focused == null) return;

                ScrollView ancestor = listener.scrollView;
                boolean inPage = false;
                android.view.ViewParent parent = focused.getParent();
                // Walks the parent chain so that only a focused view inside this page's scroll
                // view gets adjusted.
                while (parent != null) {
                    if (parent == ancestor) { inPage = true; break; }
                    parent = parent.getParent();
                }
                if (!inPage) return;

                View lifter = focused;
                // Climbs from the focused view to the nearest ancestor tagged "imeLiftBlock",
                // stopping at the scroll view or at a non-View parent. If no such ancestor exists,
                // lifter ends up null.
                while (lifter != null && !"imeLiftBlock".equals(lifter.getTag())) {
                    ViewParent vp = lifter.getParent();
                    lifter = (vp instanceof View && vp != ancestor) ? (View) vp : null;
                }
                if (lifter != null) {
                    // The tagged block is requested first and the focused view last, so the final
                    // scroll keeps the focused view visible.
                    lifter.requestRectangleOnScreen(
                        new Rect(0, 0, lifter.getWidth(), lifter.getHeight()), true);
                }
                focused.requestRectangleOnScreen(
                    new Rect(0, 0, focused.getWidth(), focused.getHeight()), true);
                return;
            }
            // Any kind without a case, not only 29, lands here. The target is taken as a
            // MediaBrowser, and any Throwable from disconnect is swallowed.
            default: {
                MediaBrowser b = (MediaBrowser) target;
                try {
                    b.disconnect();
                } catch (Throwable t) {
                }
                return;
            }
        }
    }

    /** Asks the window manager service to update rotation, which forces a new layout configuration. */
    private static boolean requestPlatformConfigurationUpdate() {
        // Looks up WindowManagerGlobal.getWindowManagerService by name and invokes it with a null
        // receiver, since it is a static method.
        try {
            Object service = Class.forName("android.view.WindowManagerGlobal")
                .getMethod("getWindowManagerService").invoke(null);
            if (service == null) {
                return false;
            }
            // The method is resolved on the IWindowManager interface and invoked on the service
            // object with true for both boolean arguments.
            Method updateRotation = Class.forName("android.view.IWindowManager")
                .getMethod("updateRotation", boolean.class, boolean.class);
            updateRotation.invoke(service, Boolean.TRUE, Boolean.TRUE);
            return true;
        } catch (Throwable e) {
            AppUtils.logWarning("API 27 layout configuration request failed: ", e, "YecaiLayout");
            return false;
        }
    }
}
