/*
 * Switches the launcher between its desktop and a dashboard overlay, and places the floating
 * button and the all-apps menu. show() and hide() mirror each other: each flips
 * activity.overlayVisible and the dashboard flags, applies the wallpaper tint, then cross-fades
 * the desktop container, dock, dashboard and floating button. All state lives on the shared
 * activity, plus the armed flag held here. show(), hide() and cancelPending() each end by calling
 * updateParkedState(), so window-frame parking always follows the latest overlayVisible and armed
 * values.
 */
package app.launcher;

import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.qcom.R;
import app.action.MapLaunchHelper;
import app.desktop.LayoutConfig;
import app.ui.UiStyle;
import launcher.ui.DraggableButton;
import launcher.ui.TileSpec;
import launcher.ui.WindowFrame;

import java.util.Arrays;

/**
 * 浮层的显示 / 隐藏 / 动画、全部应用菜单，以及悬浮按钮的定位。
 * 直接访问 activity 字段。
 */
public final class HomeOverlay {

    /**
     * Every view, flag and handler this class touches is read and written through this activity.
     */
    public final HomeActivity activity;
    public HomeOverlay(HomeActivity activity) { this.activity = activity; }

    /** 撤销待触发的 hideTask，复位桌面面板的横向偏移并刷新停靠状态。 */
    public void cancelPending() {
        // Unless armed, this returns at once, so callers such as hide() pay nothing when no task
        // is pending.
        if (!armed) return;
        armed = false;
        activity.handler.removeCallbacks(hideTask);
        // The overlay covers the desktop while it is shown, so the container stays invisible once
        // the pending task is dropped.
        if (activity.overlayVisible) {
            activity.desktopContainer.setVisibility(View.INVISIBLE);
        }
        activity.desktopContainer.setTranslationX(0f);
        // Clearing armed can switch parking on, so this state is recomputed here.
        updateParkedState();
    }

    public void show(boolean animate, boolean sidewaysResume) {
        // Repeated calls are no-ops, and overlayVisible is set before any popups close.
        if (activity.overlayVisible) return;
        activity.overlayVisible = true;
        YecaiApp.instance.running = true;
        activity.folderPopup.hide();
        activity.appDrawer.dismiss();
        activity.menuSheet.hide();
        // A slot of -1 leaves slot-editing mode.
        if (activity.editingSlot() >= 0) activity.setEditingSlot(-1);
        for (WindowFrame frame : activity.windowFrames) if (frame != null) frame.hideToolbar();
        LayoutConfig config = activity.recipeStore.getRecipe();
        activity.dashboard.applyConfig(config); activity.dashboard.setLive(true);
        activity.dashboard.setVisibility(View.VISIBLE);   // 关抽屉时它被设为 GONE，开遮罩前要恢复
        // 悬浮按钮与遮罩同在根布局下：把它重新提到顶。
        if (activity.floatingButton != null && activity.floatingButton.getParent() == activity.rootLayout) activity.floatingButton.bringToFront();
        if(activity.iconLayer != null) activity.iconLayer.setVisibility(View.GONE);  // 隐藏图标层
        // Animation runs only when the caller asks for it and the system animator scale is not
        // zero.
        boolean animated = animate && ValueAnimator.areAnimatorsEnabled();
        // The three flags are set together, and the tint uses the same animated choice as the
        // views.
        activity.dashboardMode = activity.dashboardShown = activity.gardenShown = true; activity.wallpaper.applyTint(config, animated);

        // Cancelling the running animations stops an unfinished hide() fade from fighting this
        // one.
        activity.desktopContainer.animate().cancel();
        activity.dashboard.animate().cancel();
        activity.floatingButton.animateToState(1, animated);
        if (animated) {
            activity.desktopContainer.animate().alpha(0f).setStartDelay(0).setDuration(200).start();
            activity.dock.reveal(false,true, new HomeRunnable(this,4));
            // 遮罩从透明平滑淡入，避免“弹出来”的突兀感。
            activity.dashboard.setAlpha(0f);
            if (sidewaysResume) {
                activity.dashboard.setTranslationY(0f);
                // With a root width of 1080 px, the dashboard starts at -270 px and slides to 0
                // over 260 ms after a 60 ms delay.
                activity.dashboard.setTranslationX(-activity.rootLayout.getWidth()/4f);
                activity.dashboard.animate().alpha(1f).translationX(0f).setStartDelay(60)
                        .setDuration(260).setInterpolator(new DecelerateInterpolator(1.6f)).start();
            } else {
                activity.dashboard.setTranslationX(0f);
                // The dashboard starts 8 dp low, which is 24 px at density 3, and rises after a
                // 160 ms delay so the desktop fade gets a head start.
                activity.dashboard.setTranslationY(UiStyle.dpToPx(activity,8f));
                activity.dashboard.animate().alpha(1f).translationY(0f).setStartDelay(160)
                        .setDuration(280).setInterpolator(new DecelerateInterpolator()).start();
            }
        } else {
            // Without animation, each view is set straight to its final state.
            activity.desktopContainer.setAlpha(0f); activity.dock.reveal(false,false,null);
            activity.desktopContainer.setVisibility(View.INVISIBLE);
            activity.dashboard.setAlpha(1f); activity.dashboard.setTranslationX(0f); activity.dashboard.setTranslationY(0f);
        }
        // Called after overlayVisible is set, so frames can be parked if nothing is armed.
        updateParkedState();
    }

    public void hide(boolean sidewaysDismiss) {
        if (!activity.overlayVisible) return;
        activity.overlayVisible = false;
        YecaiApp.instance.running = false;
        // overlayVisible is already false here, so cancelPending() leaves the desktop container's
        // visibility alone.
        cancelPending();   // 清掉可能在途的待触发任务。
        // Unlike show(), hide() has no caller flag; only the system setting decides whether to
        // animate.
        boolean animate = ValueAnimator.areAnimatorsEnabled();
        LayoutConfig config = activity.recipeStore.getRecipe();
        activity.dashboardMode = activity.dashboardShown = activity.gardenShown = false; activity.wallpaper.applyTint(config, animate);
        activity.dashboard.setLive(false);
        // The dashboard fades out from whatever alpha an unfinished show() left.
        activity.dashboard.animate().cancel();            // 取消可能在途的开动画
        if (animate) {
            // sidewaysDismiss 时横向退出 1/4 宽度。
            activity.dashboard.animate().alpha(0f).translationY(0f)
                    .translationX(sidewaysDismiss ? -activity.rootLayout.getWidth()/4f : 0f).setStartDelay(0)
                    .setDuration(sidewaysDismiss ? 220 : 180).setInterpolator(null)
                    .withEndAction(new HomeRunnable(this,2)).start();
        } else { activity.dashboard.setTranslationX(0f); activity.dashboard.setVisibility(View.GONE); }
        if(activity.iconLayer != null) activity.iconLayer.setVisibility(View.VISIBLE);   // 恢复图标层
        // The desktop is made visible before parking is recomputed, and the fade below then
        // restarts it from alpha 0.
        activity.desktopContainer.setAlpha(1f); activity.desktopContainer.setVisibility(View.VISIBLE);
        // With overlayVisible false, parked is false and every frame is unparked.
        updateParkedState();

        activity.desktopContainer.animate().cancel();
        if (animate) {
            activity.desktopContainer.setAlpha(0f);
            // The 80 ms delay and 240 ms fade overlap the dashboard's 180 or 220 ms fade-out.
            activity.desktopContainer.animate().alpha(1f).setStartDelay(80).setDuration(240).start();
        } else activity.desktopContainer.setAlpha(1f);
        activity.dock.reveal(true,animate,null);
        activity.floatingButton.animateToState(0, animate);
    }

    /** 侧边面板可交互时收起它，否则打开全部应用菜单。 */
    public void handleBack() {
        // While the drawer is interactive, Back closes it; otherwise Back opens the all-apps menu.
        if (activity.appDrawer.isInteractive()) activity.appDrawer.animateOut();
        else showMenu(false);
    }

    /** 待命标记：cancelPending() 会清除它；为 true 时不停靠窗口。 */
    public boolean armed;

    public long lastShownAt;

    /** cancelPending() 撤销的延迟任务。 */
    public final HomeRunnable hideTask = new HomeRunnable(this,1);

    /** 打开全部应用菜单；非边缘打开且悬浮按钮可见时，从按钮中心展开，并以桌面面板区域作为来源矩形。 */
    public void showMenu(boolean fromEdge) {
        // The reveal centre is the button's centre; with x = 100 and a size of 56 it is 128. A
        // value of -1 means no origin, as when the menu opens from the edge or the button is
        // hidden.
        View button=activity.floatingButton; if(!fromEdge&&button!=null&&button.getVisibility()==View.VISIBLE){activity.appDrawer.revealX=Math.round(activity.floatingButtonSize/2f+button.getX());activity.appDrawer.revealY=Math.round(activity.floatingButtonSize/2f+button.getY());}else{activity.appDrawer.revealX=-1;activity.appDrawer.revealY=-1;}
        View panel=activity.desktopContainer; Rect rect=null;
        // The rect stays null until the container has a width, that is, before layout.
        if(panel!=null&&activity.desktopContainer!=null&&panel.getWidth()!=0){int left=activity.desktopContainer.getLeft()+panel.getLeft();int top=activity.desktopContainer.getTop()+panel.getTop();rect=new Rect(left,top,left+panel.getWidth(),top+panel.getHeight());}
        // The reveal fields are set before openPageFull so the drawer can read them when it opens.
        activity.appDrawer.revealRequested=true;activity.appDrawer.revealSourceRect=rect;activity.appDrawer.animateFromEdge=fromEdge;activity.appDrawer.openPageFull("全部应用",false,new SidebarPanelListener(this),Arrays.asList(new TileSpec(R.drawable.ic_tune,"野菜设置",new HomeRunnable(this,3)),new TileSpec(R.drawable.ic_fn_syshome,"返回系统桌面",new HomeActionTask(activity,17)),new TileSpec(R.drawable.ic_refresh,"重启桌面",new HomeActionTask(activity,18)),new TileSpec(R.drawable.ic_fn_layouts,"切换布局",activity.menus::showLayoutMenu)),true);
        // The drawer is now on top, so the floating button is raised above it again.
        if(activity.floatingButton!=null&&activity.floatingButton.getParent()==activity.rootLayout)activity.floatingButton.bringToFront();
        // leafHinted is written once, so the delayed task is posted only on the first menu open.
        SharedPreferences p=activity.getSharedPreferences("shell",0);if(!p.getBoolean("leafHinted",false)){p.edit().putBoolean("leafHinted",true).apply();activity.handler.postDelayed(new HomeRunnable(this,5),700);}
    }

    /** 定位悬浮按钮：有可拖动按钮时按保存的相对位置（或默认角落）摆放并重置自动隐藏计时；
     *  否则把悬浮按钮对齐到锚点图标中心。 */
    public void updateAnchor() {
        DraggableButton button = activity.dragButton;
        if (button != null) {
            final View anchor = button.anchor;
            final int pw = anchor.getWidth(), ph = anchor.getHeight();
            final View v = button.view;
            // The explicit layout width is preferred because getWidth() is 0 before the first
            // layout.
            int sz = (v.getLayoutParams() != null && v.getLayoutParams().width > 0) ? v.getLayoutParams().width : v.getWidth();
            // Before layout the method returns, leaving the button where it was.
            if (pw == 0 || ph == 0 || sz == 0) return;
            final float r = sz / 2f;
            final SharedPreferences prefs = button.prefs;
            // The saved values are the button centre as fractions of the anchor size; -1 means
            // nothing is saved.
            final float fx = prefs.getFloat(button.keyX, -1f), fy = prefs.getFloat(button.keyY, -1f);
            final float x, y;
            // The default corner is bottom-left, inset by slot: with ph 1920, sz 120 and slot 24,
            // the button sits at (24, 1776).
            if (fx < 0 || fy < 0) { x = button.slot; y = ph - sz - button.slot; }
            else { x = fx * pw - r; y = fy * ph - r; }
            // Clamps into [0, pw - sz]; the inner max keeps the upper bound at least 0 when the
            // button is wider than the anchor.
            final float cx = Math.max(0, Math.min(Math.max(0, pw - sz), x));
            final float cy = Math.max(0, Math.min(Math.max(0, ph - sz), y));
            UiStyle.setViewPosition(v, cx, cy);
            v.setVisibility(View.VISIBLE);
            // The pending hide is removed before a new one is posted, so only one runs, 3000 ms
            // after the latest call.
            button.mainHandler.removeCallbacks(button.hideTask);
            v.animate().cancel();
            v.setAlpha(1f);
            button.mainHandler.postDelayed(button.hideTask, 3000);
            return;
        }
        // Nothing is placed until the dock has been laid out.
        if (activity.dock == null || activity.floatingButton == null || activity.dock.getWidth() == 0) return;
        final RectF vb = activity.wallpaper.getViewBoundsInWindow(activity.dock);
        final View icon = activity.dock.indicatorHolder;
        // Window-space dock bounds plus the icon's offset give the icon centre, and half the
        // button size is subtracted to centre the button on it.
        UiStyle.setViewPosition(activity.floatingButton,
                vb.left + icon.getLeft() + icon.getWidth() / 2f - activity.floatingButtonSize / 2f,
                vb.top + icon.getTop() + icon.getHeight() / 2f - activity.floatingButtonSize / 2f);
        activity.floatingButton.setVisibility(View.VISIBLE);
    }

    /** Parks the window frames while the overlay is shown and nothing is pending,
     *  on Spreadtrum chips outside SDK 27/28. */
    public void updateParkedState() {
        // Parking needs the overlay shown, nothing armed, and the chip and SDK checks to pass.
        boolean parked=activity.overlayVisible&&!armed&&MapLaunchHelper.isSpreadtrumChip()&&!MapLaunchHelper.isSdk27Or28();
        for(WindowFrame frame:activity.windowFrames) if(frame!=null)frame.setParked(parked);
    }
}
