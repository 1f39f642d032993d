/*
 * Reserves a card-sized slot on screen for a floating map window owned by the shared
 * FloatMapManager, and shows status text and action buttons whenever the map is not floating over
 * it. On attach the card registers layout and pre-draw listeners and adds its postRunnable, by
 * weak reference, to the manager's listener list. refreshState measures the card's screen rect,
 * trims it past visible split bars, and hands it to the manager through a debounced ensureTask.
 * Only one card at a time can be the manager's mapView, and other cards show an "occupied"
 * message. On detach the owning card clears mapView and hides the map.
 */
package app.engine;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.launcher.AppUtils;
import app.launcher.ClickDispatcher;
import app.launcher.HomeActions;
import app.ui.UiStyle;
import app.voice.TaskRunner;
import cn.elrerex.launcher.HomeActivity;
import launcher.ui.ActionClickListener4;
import layout.SplitLayout;
import layout.SwipeDismissView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class FloatMapCardView extends LinearLayout {
    /**
     * Supplies mapKey, the shared manager and the tile data used for the icon and labels.
     */
    public final FloatMapItem item;
    public final LinearLayout buttonRow;
    public final TextView titleView;
    public final TextView subtitleView;
    /**
     * Set by refreshState when the card is shown but the manager is not ready; it selects the
     * "collapsed" message in updateContent.
     */
    public boolean mapShown;
    /**
     * True when another card owns a visible map for a different package.
     */
    public boolean occupiedByOther;
    /**
     * Uptime at which an ancestor translation was first seen; 0 means no wait is running.
     */
    public long visibleSince = 0L;
    public final GlobalLayoutForwarder layoutListener = new GlobalLayoutForwarder(this);
    /**
     * Posted on attach and on each delayed retry, and registered in the manager's listener list.
     */
    public final TaskRunner postRunnable = new TaskRunner(this, 8);
    /**
     * Copy of screenLocation, taken before the manager adjusts the rect.
     */
    public final int[] tempLocation = new int[2];
    public final int[] offsetBuffer = new int[2];
    public final PositionWatcher preDrawListener = new PositionWatcher(this);
    /**
     * Filled by computeVisibleRect with the card's screen origin.
     */
    public final int[] screenLocation = new int[2];

    /**
     * Builds a centered vertical column of icon, title, subtitle and button row (-2 is
     * wrap_content), then fills the texts so the card is complete before it is attached.
     */
    public FloatMapCardView(FloatMapItem item, Context context) {
        super(context);
        this.item = item;
        setOrientation(1);
        setGravity(17);
        int pad = UiStyle.dpToPx(context, 16.0f);
        setPadding(pad, pad, pad, pad);
        setBackground(UiStyle.createRoundedDrawable(context, UiStyle.surfaceColor, 0.0f));

        ImageView icon = new ImageView(context);
        icon.setImageDrawable(item.tileData.getIcon(item.mapKey));
        addView(icon, new LayoutParams(UiStyle.dpToPx(context, 56.0f),
                UiStyle.dpToPx(context, 56.0f)));

        titleView = UiStyle.createBoldTextView(context, "", 17.0f, UiStyle.inactiveTextColor);
        LayoutParams titleLp = new LayoutParams(-2, -2);
        titleLp.topMargin = UiStyle.dpToPx(context, 12.0f);
        addView(titleView, titleLp);

        subtitleView = UiStyle.createTextView(context, "", 13.0f, UiStyle.disabledColor);
        LayoutParams subLp = AppUtils.gravityParams(subtitleView, 17, -2, -2);
        subLp.topMargin = UiStyle.dpToPx(context, 4.0f);
        addView(subtitleView, subLp);

        buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(0);
        LayoutParams rowLp = new LayoutParams(-2, -2);
        rowLp.topMargin = UiStyle.dpToPx(context, 14.0f);
        addView(buttonRow, rowLp);
        updateContent();
    }

    /**
     * Only attached cards take part, so a detached card never changes the manager's state.
     */
    public final void refreshState() {
        if (!isAttachedToWindow()) return;

        // The collapsed state needs the card to be shown, so a hidden card never shows the
        // collapsed message.
        boolean mapInvalid = isShown() && !item.mapController.isReadyToShow();
        boolean occupied = false;
        if (isShown()) {
            FloatMapManager manager = item.mapController;
            FloatMapCardView currentView = manager.mapView;
            if (currentView != null && currentView != this) {
                boolean isCurrentPkg = item.mapKey.equals(manager.currentPackage);
                if (!isCurrentPkg && manager.isMapVisible()) {
                    occupied = true;
                }
            }
        }
        // Rebuilds the content only when a flag flips, so layout passes don't remove and re-add
        // the buttons each time.
        if (mapInvalid != mapShown || occupied != occupiedByOther) {
            mapShown = mapInvalid;
            occupiedByOther = occupied;
            updateContent();
        }

        // A card may hide the map only when no card owns it or it owns it itself, so one card's
        // refresh can't hide another card's map.
        if (!isShown() || !item.mapController.isReadyToShow() || occupiedByOther) {
            FloatMapManager mgr = item.mapController;
            FloatMapCardView view = mgr.mapView;
            if (view == null || view == this) {
                mgr.hideMap();
                return;
            }
            return;
        }

        int w = getWidth();
        int h = getHeight();
        FloatMapManager mgr = item.mapController;
        // A zero-size card has nowhere to put the map, so it follows the same ownership rule as
        // above.
        if (w <= 0 || h <= 0) {
            FloatMapCardView view = mgr.mapView;
            if (view == null || view == this) {
                mgr.hideMap();
            }
            return;
        }

        // 检测是否有View处于滑动动画中，若有则延迟刷新
        ViewParent parent = this;
        // Walks from the card itself up through View ancestors. If one is translated, the first
        // sighting stamps visibleSince, and the refresh is reposted every 100 ms until 1000 ms
        // have passed, after which it goes on anyway. For example, a slide first seen at 5000
        // retries until 5999 and proceeds at 6000. If no ancestor is translated, the stamp is
        // reset.
        while (true) {
            if (!(parent instanceof View)) {
                visibleSince = 0L;
                break;
            }
            View parentView = (View) parent;
            if (parentView.getTranslationX() != 0f || parentView.getTranslationY() != 0f) {
                long now = SystemClock.uptimeMillis();
                if (visibleSince == 0L) {
                    visibleSince = now;
                }
                if (now - visibleSince < 1000L) {
                    removeCallbacks(postRunnable);
                    postDelayed(postRunnable, 100L);
                    return;
                }
                break;
            }
            parent = parent.getParent();
        }

        Rect cardRect = computeVisibleRect(w, h);
        // 记下卡片在屏幕上的位置
        int[] pos = tempLocation;
        pos[0] = screenLocation[0];
        pos[1] = screenLocation[1];
        // The manager may change the visible rect, so the size check below uses its result.
        Rect adjustedRect = mgr.calcAdjustedRect(this, cardRect);

        FloatMapCardView currentView = mgr.mapView;
        String pkg = item.mapKey;
        // 其他卡片占着且地图正在显示时，不覆盖
        if (currentView != null && currentView != this
                && !pkg.equals(mgr.currentPackage)) {
            boolean isVisible = mgr.isMapVisible();
            if (isVisible) {
                return;
            }
        }
        // Ownership is claimed before the size check, so an empty adjusted rect leaves this card
        // as owner without moving the map.
        mgr.mapView = this;
        if (adjustedRect.width() <= 0 || adjustedRect.height() <= 0) {
            return;
        }
        mgr.setCurrentPackage(pkg);
        // Stores a copy so later changes to adjustedRect can't move the target.
        mgr.targetRect = new Rect(adjustedRect);
        Handler handler = mgr.handler;
        // Removing the pending task before reposting it 120 ms out merges rapid layout passes into
        // one run.
        handler.removeCallbacks(mgr.ensureTask);
        handler.postDelayed(mgr.ensureTask, 120L);
    }

    /**
     * Picks the first matching state in order: occupied, collapsed, installed but not floating, or
     * not installed. Only the installed states check isInstalled. Clearing the row first keeps
     * repeated calls from stacking buttons. Only the last two states add buttons.
     */
    public final void updateContent() {
        Context context = getContext();
        LinearLayout row = buttonRow;
        row.removeAllViews();

        TextView title = titleView;
        TextView sub = subtitleView;
        if (occupiedByOther && item.mapController.isInstalled(item.mapKey)) {
            FloatMapManager mgr = item.mapController;
            String curPkg = mgr.currentPackage;
            // The other card's label is named only while the map is visible; otherwise the prefix
            // is empty.
            String curLabel = mgr.isMapVisible() ? curPkg : null;
            title.setText("同时只能显示一个悬浮地图");
            String msg = curLabel != null ? "「" + item.tileData.labelOf(curLabel) + "」已经浮在另一格上。" : "";
            msg += "这一格换成别的应用或组件，或者把那一格换掉";
            sub.setText(msg);
        } else if (mapShown && item.mapController.isInstalled(item.mapKey)) {
            FloatMapManager mgr = item.mapController;
            StringBuilder sb = new StringBuilder();
            String label = String.valueOf(item.tileData.labelOf(item.mapKey));
            // Adds the floating-version suffix only when the label doesn't already contain that
            // word.
            sb.append(label.contains("悬浮") ? label : label.concat("（悬浮版）")).append("先收起来了");
            title.setText(sb.toString());
            boolean suppressed = mgr.covered;
            String subMsg = null;
            String finalMsg;
            // A covered map slot wins over every host-activity reason below, which are checked in
            // order with the first match kept.
            if (suppressed) {
                finalMsg = "地图位被别的画面盖住了（比如倒车影像），挪开后地图会回到这里";
            } else {
                HomeActions homeActions = mgr.host;
                if (homeActions != null) {
                    HomeActivity hostActivity = homeActions.activity;
                    if (hostActivity.desktopCovered) {
                        subMsg = "桌面被别的画面盖住了（比如倒车影像），挪开后地图会回到这里";
                    } else if (hostActivity.editBarHost.editBar != null) {
                        subMsg = "正在编辑组件条，完成后地图会回到这里";
                    } else if (!hostActivity.menuSheet.isOpen()) {
                        if (hostActivity.appDrawer.isInteractive()) {
                            subMsg = "关掉全部应用后，地图会回到这里";
                        } else if (hostActivity.awayFromHome) {
                            subMsg = "回到桌面后，地图会回到这里";
                        } else if (hostActivity.starting) {
                            subMsg = "桌面还在启动，一会儿地图就会回到这里";
                        } else if (!hostActivity.resumed
                                || (hostActivity.inMultiWindow && !hostActivity.windowFocused)) {
                            subMsg = "桌面不在最前面，回到桌面后地图会回到这里";
                        }
                    } else {
                        subMsg = "关掉弹出的面板后，地图会回到这里";
                    }
                }
                // 上面没算出提示时，按弹出窗口的数量给默认提示
                finalMsg = subMsg != null ? subMsg
                        : (mgr.suppressCount > 0 ? "弹出的窗口关掉后，地图会回到这里" : "回到桌面后，地图会回到这里");
            }
            sub.setText(finalMsg);
        } else if (item.mapController.isInstalled(item.mapKey)) {
            // 已安装但地图没浮上来，给出打开和权限入口
            StringBuilder sb2 = new StringBuilder();
            String label2 = String.valueOf(item.tileData.labelOf(item.mapKey));
            sb2.append(label2.contains("悬浮") ? label2 : label2.concat("（悬浮版）")).append("显示在这里");
            title.setText(sb2.toString());
            sub.setText("看到这张卡说明它没浮上来：点「打开」拉起它（停在地图里就按小白点或主页键回来），或者去它的设置里开悬浮窗权限");

            // Each later button gets a 10 dp left margin to space it from the one before.
            TextView openBtn = UiStyle.createButton(context, "打开", true,
                    new ClickDispatcher(this, 17));
            row.addView(openBtn);

            TextView permBtn = UiStyle.createButton(context, "悬浮窗权限", false,
                    new FloatActionListener(this, context, 0));
            LayoutParams permLp = new LayoutParams(-2, -2);
            permLp.leftMargin = UiStyle.dpToPx(context, 10.0f);
            row.addView(permBtn, permLp);

            TextView testBtn = UiStyle.createButton(context, "测试悬浮", false,
                    new FloatActionListener(this, context, 1));
            LayoutParams testLp = new FloatLayoutParams(-2, -2);
            testLp.leftMargin = UiStyle.dpToPx(context, 10.0f);
            row.addView(testBtn, testLp);
        } else {
            title.setText("没装悬浮地图");
            sub.setText("普通版的地图靠「高德地图车机版 悬浮版」或「百度地图 悬浮版」自己浮在桌面上，装好后这个窗口就是地图。装的是别的悬浮改版就去「高级功能 → 窗口」指定它");
            TextView downloadBtn = UiStyle.createButton(context, "下载悬浮地图", true,
                    new ActionClickListener4(3, context));
            row.addView(downloadBtn);
            TextView pickBtn = UiStyle.createButton(context, "装好了，去指定", false,
                    new ActionClickListener4(4, context));
            LayoutParams pickLp = new FloatLayoutParams(-2, -2);
            pickLp.leftMargin = UiStyle.dpToPx(context, 10.0f);
            row.addView(pickBtn, pickLp);

            TextView howBtn = UiStyle.createButton(context, "怎么装", false,
                    new ActionClickListener4(5, context));
            LayoutParams howLp = new FloatLayoutParams(-2, -2);
            howLp.leftMargin = UiStyle.dpToPx(context, 10.0f);
            row.addView(howBtn, howLp);
        }
    }

    /**
     * Fills screenLocation and builds the card's rect in screen coordinates. It then looks up the
     * nearest SplitLayout ancestor and returns as soon as it finds one, so outer split layouts are
     * never checked. If there is no SplitLayout, the untrimmed card rect is returned.
     */
    public final Rect computeVisibleRect(int width, int height) {
        int[] myLoc = screenLocation;
        getLocationOnScreen(myLoc);
        Rect cardRect = new Rect(myLoc[0], myLoc[1], myLoc[0] + width, myLoc[1] + height);

        ViewParent parent = getParent();
        while (parent != null) {
            if (!(parent instanceof SplitLayout)) {
                 parent = parent.getParent();
                 continue;
            }
            Rect visibleRect = new Rect(cardRect);
            SplitLayout splitLayout = (SplitLayout) parent;
            ArrayList<SwipeDismissView> bars = splitLayout.splitBars;
            if (!bars.isEmpty()) {
                int[] splitLoc = new int[2];
                splitLayout.getLocationOnScreen(splitLoc);
                for (SwipeDismissView bar : bars) {
                    // Only visible bars (VISIBLE is 0) clip the rect.
                    if (bar.getVisibility() != 0) continue;
                    Rect barBounds = new Rect(bar.bounds);
                    // Moves the bar bounds into screen coordinates by adding the split layout's
                    // screen origin.
                    barBounds.offset(splitLoc[0], splitLoc[1]);
                    if (!Rect.intersects(visibleRect, barBounds)) continue;
                    boolean isHorizontal = bar.horizontal;
                    boolean isReverse = bar.reversed;
                    // Clips the side that faces the bar. A horizontal bar moves left up to its
                    // right edge, or right down to its left edge when reversed. A vertical bar
                    // does the same with top and bottom.
                    if (isHorizontal) {
                        if (isReverse) {
                            visibleRect.right = Math.min(visibleRect.right, barBounds.left);
                        } else {
                            visibleRect.left = Math.max(visibleRect.left, barBounds.right);
                        }
                    } else if (isReverse) {
                        visibleRect.bottom = Math.min(visibleRect.bottom, barBounds.top);
                    } else {
                        visibleRect.top = Math.max(visibleRect.top, barBounds.bottom);
                    }
                }
            }
            // The trimmed rect is kept only if more than half of each dimension remains. For a
            // 400x300 card at x 0, a bar ending at x 100 leaves width 300 > 200, so the trimmed
            // rect is used. A bar ending at x 250 leaves 150, so the full card rect is returned.
            if (visibleRect.width() > width / 2 && visibleRect.height() > height / 2) {
                return visibleRect;
            }
            return cardRect;
        }
        return cardRect;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        ArrayList<WeakReference<Runnable>> listeners = item.mapController.listeners;
        boolean found = false;
        // The identity check keeps a reattached card from registering the same runnable twice.
        for (WeakReference<Runnable> ref : listeners) {
            if (ref.get() == postRunnable) {
                found = true;
                break;
            }
        }
        if (!found) {
            listeners.add(new WeakReference<>(postRunnable));
        }
        // Refreshes the texts at once, then posts the runnable.
        updateContent();
        post(postRunnable);
    }

    @Override
    public final void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        TaskRunner task = postRunnable;
        removeCallbacks(task);
        ArrayList<WeakReference<Runnable>> listeners = item.mapController.listeners;
        // Iterates backward so removals don't shift unvisited indexes, and prunes cleared
        // references as well as this card's own runnable.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            Runnable ref = listeners.get(i).get();
            if (ref == null || ref == task) {
                listeners.remove(i);
            }
        }
        FloatMapManager mgr = item.mapController;
        // Only the owning card gives up the map, and the listeners are then notified.
        if (mgr.mapView == this) {
            mgr.mapView = null;
            mgr.hideMap();
            mgr.notifyListeners();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Refreshes only when the bounds changed, since the map rect depends on them.
        if (changed) {
            refreshState();
        }
    }
}
