/*
 * Holds the floating pet image and handles its touches itself. A down outside the drawn image
 * returns false, so the rest of that gesture goes to the views beneath. While pressed is set, a
 * move past the scaled touch slop becomes a drag, which moves this frame and keeps it inside the
 * controller's parent. Releasing after a drag stores the view's center as fractions of the parent
 * size under the controller's keys, the same keys placeFloat reads. Releasing without a drag
 * builds the pet menu and opens it on the home activity's menu sheet.
 */
package launcher.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.desktop.LayoutConfig;
import app.launcher.ActionTask;
import app.launcher.ActivityTask;
import app.launcher.AppUtils;
import app.launcher.HomeActionTask;
import app.launcher.LongClickDispatcher;
import app.launcher.ViewUpdateTask;
import app.pet.CardImage;
import app.pet.PetRegistry;
import app.ui.UiStyle;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.qcom.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 悬浮萌伴的可拖层：{@code petView} 显示当前宠伴。
 * 按下须落在图像范围内；按住后移动超过触摸阈值即拖动，松手按中心点记下位置；未拖动抬手则弹出萌伴菜单。
 */
public final class DragFloatLayout extends FrameLayout {
    /**
     * These are raw screen coordinates, so the offset stays correct while the view itself moves
     * under the finger.
     */
    public float downRawX, downRawY;
    /**
     * This is the view position at the down; a drag places the view at this start plus the raw
     * offset.
     */
    public float startX, startY;
    public boolean dragging;
    /**
     * Must be true for a move to start a drag and for a release to open the menu; every accepted
     * down clears it.
     */
    public boolean pressed;
    public final int touchSlop;
    public final CardImage petView;
    public final PetFloatController controller;

    public DragFloatLayout(PetFloatController pet, android.content.Context context, String petId) {
        super(context);
        controller = pet;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        petView = new CardImage(context, petId);
        petView.setFloating(true);
        addView(petView, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setLongClickable(true);
        setOnLongClickListener(new LongClickDispatcher(this, 3));
        // Lets the child draw beyond this frame's bounds.
        setClipChildren(false);
    }

    // 只接落在图像范围（四周外扩 6%）内的按下；拖动时先给子视图发取消。
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int act = ev.getActionMasked();
        if (act == MotionEvent.ACTION_DOWN) {
            float x = ev.getX(), y = ev.getY();
            // With no bitmap or an empty drawn rect there is nothing to hit, so the whole gesture
            // is refused.
            if (petView.bitmap == null) return false;
            android.graphics.RectF drawn = petView.drawnRect;
            if (drawn.isEmpty()) return false;
            // The pad is 6% of the longer side; a 200×100 drawn rect gets 12 px on every side.
            float pad = Math.max(drawn.width(), drawn.height()) * 0.06f;
            if (x < drawn.left - pad || x > drawn.right + pad
                    || y < drawn.top - pad || y > drawn.bottom + pad) return false;
            pressed = false;
            dragging = false;
            downRawX = ev.getRawX();
            downRawY = ev.getRawY();
            startX = getX();
            startY = getY();
        } else if (act == MotionEvent.ACTION_MOVE) {
            float dx = ev.getRawX() - downRawX, dy = ev.getRawY() - downRawY;
            if (pressed && !dragging) {
                // hypot gives the straight-line distance, so a move of 6 px across and 8 px down
                // counts as 10 px.
                if (Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    // A copy of the move is sent as ACTION_CANCEL so children drop any press they
                    // were tracking.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
            }
            if (dragging) {
                int size = getWidth();
                float minX = 0, minY = 0;
                // The max keeps the bound at 0 when the parent is smaller than the view, so the
                // range never inverts. Width is used for both axes because the view is square.
                float maxX = Math.max(minX, controller.parent.getWidth() - size);
                float maxY = Math.max(minY, controller.parent.getHeight() - size);
                // Example: parent width 1080, view width 300, start x 900 and dx +200 give 1100,
                // which is clamped to 780.
                float nx = Math.max(minX, Math.min(maxX, startX + dx));
                float ny = Math.max(minY, Math.min(maxY, startY + dy));
                UiStyle.setViewPosition(this, nx, ny);
                // Returning true without calling super keeps move events away from the children
                // for the rest of the drag.
                return true;
            }
            return super.dispatchTouchEvent(ev);
        } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
            if (pressed) {
                animate().scaleX(1f).scaleY(1f).setDuration(120).start();
            }
            if (dragging) {
                dragging = false;
                pressed = false;
                // 以中心点占容器宽高的比例保存位置
                View host = controller.parent;
                int width = host.getWidth();
                int height = host.getHeight();
                View floatView = controller.floatView;
                // Nothing is saved when there is no float view or the parent is unmeasured, which
                // avoids an infinite or NaN fraction.
                if (floatView != null && width != 0 && height != 0) {
                    int size = floatView.getWidth();
                    SharedPreferences.Editor editor = controller.prefs.edit();
                    float half = size / 2f;
                    // Example: parent 1080×1920 with a 200 px view at (780, 1600) stores 880/1080
                    // ≈ 0.815 and 1700/1920 ≈ 0.885.
                    editor.putFloat(controller.xKey, (controller.floatView.getX() + half) / width)
                            .putFloat(controller.yKey, (controller.floatView.getY() + half) / height).apply();
                }
                return true;
            }
            if (pressed) {
                pressed = false;
                super.dispatchTouchEvent(ev); // 先把抬手交给子视图，再弹菜单
                // Only ACTION_UP opens the menu; a cancelled press just clears the flag.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    HomeActivity home = controller.callbacks.home;
                    LayoutConfig layoutCfg = home.recipeStore.getRecipe();
                    String currentId = layoutCfg.floatId;
                    String currentName = PetRegistry.findPet(currentId).name;
                    int currentSize = layoutCfg.floatSize;
                    // The stored size is clamped between 90 and the cap, so a stored 400 with a
                    // cap of 300 is treated as 300.
                    int effective = Math.max(90, Math.min(PetFloatController.sizeFor(home, currentId), currentSize));
                    int cap = PetFloatController.sizeFor(home, currentId);

                    List<ActionItem> items = new ArrayList<>();
                    items.add(new ActionItem(R.drawable.ic_pet,
                            new ActivityTask(home, currentId, 0),
                            AppUtils.concat("\u6362\u4e00\u4f4d\uff08\u73b0\u5728\uff1a", currentName, "\uff09"), false));   // 换一位（现在：）
                    // The enlarge entry is added only below the cap and the shrink entry only
                    // above 90, so at either limit the matching entry is missing.
                    if (effective < cap) {
                        items.add(new ActionItem(R.drawable.ic_plus,
                                new ViewUpdateTask(home, cap, effective, 0), "\u653e\u5927\u4e00\u70b9", false)); // 放大一点
                    }
                    if (effective > 90) {
                        items.add(new ActionItem(R.drawable.ic_minus,
                                new ActionTask(home, effective, 0), "\u7f29\u5c0f\u4e00\u70b9", false)); // 缩小一点
                    }
                    items.add(new ActionItem(R.drawable.ic_close, new HomeActionTask(home, 15), "\u6536\u8d77\u60ac\u6d6e\u840c\u4f34", false)); // 收起悬浮萌伴
                    items.add(new ActionItem(R.drawable.ic_tune, new HomeActionTask(home, 16), "\u840c\u4f34\u8bbe\u7f6e", false)); // 萌伴设置

                    // The subtitle gets an extra note once effective has reached the cap.
                    home.menuSheet.addActions("\u60ac\u6d6e\u840c\u4f34",
                            effective >= cap   ? "\u957f\u6309\u62d6\u7740\u80fd\u632a\u4f4d\u7f6e\uff1b\u5df2\u7ecf\u662f\u6700\u5927\uff08\u518d\u5927\u4f1a\u53d1\u865a\uff09" : "\u957f\u6309\u62d6\u7740\u80fd\u632a\u4f4d\u7f6e", items); // 长按拖着能挪位置/已经是最大（再大会发虚）
                 }
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
