/*
 * Shows a row of tiles in a weighted split layout and lets the user edit them: reorder by
 * dragging, resize by dragging the gap between neighbours, delete, and replace picture-in-picture
 * tiles. The tile ids in tabs and their weights in weights are kept as parallel lists, and both
 * stay in step with the children of tileRow. In edit mode, onInterceptTouchEvent takes every touch
 * so that onTouchEvent can drive a small state machine (idle, reorder, resize). The editOverlay
 * layer holds the badges, labels, handles and drag ghost, and onLayout places them over the tiles.
 * Outside edit mode, the touch methods only schedule and cancel a long-press task. Any change that
 * is kept goes through commitOrder, which hands a fresh bar spec to the host activity.
 */
package app.widget;

import app.launcher.ClickDispatcher;
import app.launcher.HomeActions;
import app.launcher.LyricCache;
import app.launcher.MultiCallback;
import app.launcher.ActionTask2;
import app.action.AppRepository;
import app.dalrovo.OrientationHelper;
import app.desktop.WidgetSpec;
import app.engine.CardEngine;
import app.engine.FloatMapManager;
import app.ui.StatusBarPaddingLayout;
import app.ui.UiStyle;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.qcom.R;
import launcher.ui.SlotSplit;
import launcher.ui.CardLongClickListener;
import launcher.ui.SplitHandle;
import launcher.ui.HomeTask;
import launcher.ui.WindowFrame;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/** 可调比例的分格容器：编辑态下可拖动排序、拖分割条调比例（双击恢复等分）、删除格子和替换小窗格。 */
public final class ShortcutEditor extends FrameLayout {

    /**
     * Ratios a resize snaps to; each one is tried both as left:right and as its inverse, so six
     * targets in all.
     */
    public static final float[] SPLIT_RATIOS = {1f, 1.5f, 2f};

    /**
     * Pixel sizes fixed at construction: the gap between tiles, the system touch slop, the
     * distance within which a touch picks a split handle, and the smallest size a resize may leave
     * for a tile.
     */
    public final int gapPx, touchSlopPx, handleSlopPx, minSizePx;
    /**
     * Holds one child per entry in tabs, in the same order; index i here is index i in tabs and
     * weights.
     */
    public final SplitLayout tileRow;
    /**
     * Drawn above tileRow and shown only while editing; it holds the delete badges, swap labels,
     * split handles and the drag ghost.
     */
    public final FrameLayout editOverlay;

    // 格子 id 与比例权重
    public final ArrayList<String> tabs = new ArrayList<>();
    /**
     * Parallel to tabs; the constructor pads missing entries with 1, so the two lists always start
     * out the same length.
     */
    public final ArrayList<Float> weights = new ArrayList<>();

    // 小窗格：第 N 个小窗格在 tileRow 中的索引及其小窗 id
    public final ArrayList<Integer> slotIndexes = new ArrayList<>(); // 小窗格序号 → tileRow 索引
    /**
     * Both lists grow together, one entry per picture-in-picture tile in tile order, so index i in
     * one matches index i in the other.
     */
    public final ArrayList<String> tabIds = new ArrayList<>();       // 小窗格序号 → 小窗 id

    /**
     * When null, edits change only the local lists and nothing is persisted or sent to the
     * activity.
     */
    public final LyricCache host;
    // 格子 id → 传给 WidgetHost 的数值
    public final HashMap<String, Integer> labelMap = new HashMap<>();
    // 非空时编辑栏显示“更多”
    public final CardLongClickListener moreHandler;
    /**
     * Touch-down point in this view's coordinates; both the slop checks and the drag offsets are
     * measured from it.
     */
    public float downX, downY;
    // 小窗格的真实视图：编辑态半透明，不刷新背景，可见性跟随本视图
    public final ArrayList<View> fixedViews = new ArrayList<>();
    /**
     * Reset to false on every down and cleared on up or cancel; the value of onInterceptTouchEvent
     * is this flag.
     */
    public boolean intercepting;
    // 格子背景透明度 0~100
    public int transparency = 60;
    // true：描边背景；false：纯填充背景
    public boolean edgeStyle = true;
    /**
     * Set to 1 or 2 only after the finger passes the touch slop in ACTION_MOVE, and set back to 0
     * on up, cancel or resetDrag.
     */
    public int dragState = 0; // 0 idle, 1 reorder, 2 resize
    /**
     * Index of the tile under the finger at down; -1 when the touch started on a handle or in a
     * gap.
     */
    public int dragFrom = -1;
    /**
     * Insert position in the list without the dragged tile, so 0 means first and tabs.size()-1
     * means last.
     */
    public int dropIndex = -1;
    /**
     * A hit on handle i means the handle between tile i and tile i+1, so it is always less than
     * childCount-1.
     */
    public int resizeHandle = -1; // 按下时命中的分割条（其前一格的索引）
    public LinearLayout dragView;
    /**
     * Weights copied when a resize starts; each move is computed from these and not from the live
     * values, so errors do not pile up frame after frame.
     */
    public float[] weightSnapshot;
    /**
     * Last snap target hit, from 0 to 5, or -1; a tick plays only when the snap target changes.
     */
    public int lastSnapIndex = -1;
    // 编辑态浮层：删除徽章 / 换瓷片标签
    public final ArrayList<View> deleteBadges = new ArrayList<>();
    public final ArrayList<TextView> swapLabels = new ArrayList<>();
    // 分割条手柄：相邻两格之间各一个
    public final ArrayList<HandleView> edgeHandles = new ArrayList<>();
    public boolean editing;
    // 编辑栏里的操作提示
    public TextView hintView;

    /**
     * Keeps trans within 0 to 100 and builds one child per id. A picture-in-picture id gets either
     * the live card view from the engine or a placeholder. The n-th picture-in-picture tile reads
     * states[n]; it is indexed by picture-in-picture ordinal, not by tile index, and counts as 0
     * past the end of the array. Any other id gets a WidgetHost with its label from labelMap, or 0
     * when the id has none.
     */
    public ShortcutEditor(Context ctx, ArrayList<String> ids, ArrayList<Float> ws,
                          TreeMap<String, Integer> labels, CardLongClickListener mh,
                          CardEngine engine, AppRepository apps, int[] states,
                          HomeTask onEmpty, LyricCache slotHost, boolean editing, int trans) {
        super(ctx);
        host = slotHost;
        if (labels != null) labelMap.putAll(labels);
        transparency = Math.max(0, Math.min(100, trans));
        moreHandler = mh;
        gapPx = UiStyle.dpToPx(ctx, 10);
        touchSlopPx = ViewConfiguration.get(ctx).getScaledTouchSlop();
        handleSlopPx = UiStyle.dpToPx(ctx, 14);
        minSizePx = UiStyle.dpToPx(ctx, 64);

        tabs.addAll(ids);
        // Missing weights, or a null ws, become 1. For example, ids a,b,c with ws [2] give weights
        // [2,1,1].
        for (int i = 0; i < ids.size(); i++) weights.add(ws != null && i < ws.size() ? ws.get(i) : 1f);

        // ── 子控件 ──
        tileRow = new SplitLayout(this, ctx);
        addView(tileRow, new LayoutParams(-1, -1));

        editOverlay = new FrameLayout(ctx);
        editOverlay.setVisibility(GONE);
        addView(editOverlay, new LayoutParams(-1, -1));

        // 构建子瓷片
        tileRow.removeAllViews();
        slotIndexes.clear();
        tabIds.clear();
        fixedViews.clear();
        for (int i = 0; i < tabs.size(); i++) {
            View v;
            String id = tabs.get(i);
            String pipId = WidgetUtils.pipIdOf(id);
            if (pipId != null) {
                // 小窗格：状态为 0 且有引擎时放真实视图，否则放带提示的占位
                int ps = slotIndexes.size() < states.length ? states[slotIndexes.size()] : 0;
                // Any non-zero state, or a null engine, gives a placeholder with a dimmed icon and
                // a caption chosen by the state. Only states 1 and 3 make the placeholder
                // clickable.
                if (ps != 0 || engine == null) {
                    LinearLayout w = new LinearLayout(ctx);
                    w.setOrientation(LinearLayout.VERTICAL);
                    w.setGravity(Gravity.CENTER);
                    w.setBackground(createItemBackground(ctx));
                    w.setClipToOutline(true);
                    ImageView icon = new ImageView(ctx);
                    if (apps != null) icon.setImageDrawable(apps.getIcon(pipId));
                    icon.setAlpha(0.45f);
                    w.addView(icon, new LinearLayout.LayoutParams(UiStyle.dpToPx(ctx, 26), UiStyle.dpToPx(ctx, 26)));
                    LinearLayout.LayoutParams cap = new LinearLayout.LayoutParams(-2, -2);
                    cap.topMargin = UiStyle.dpToPx(ctx, 6);
                    w.addView(UiStyle.createTextView(ctx, ps == 1 ? "登录后可用"
                            : ps == 3 ? "画中画停着" : "会员到期", 12, UiStyle.disabledColor), cap);
                    if (ps == 1 || ps == 3) w.setOnClickListener(new ClickDispatcher(onEmpty, 16));
                    v = w;
                } else {
                    v = engine.getOrCreateCard(pipId).createView(ctx);
                    // Only live card views go in fixedViews, so refreshBackgrounds leaves their
                    // backgrounds alone, setEditing dims them, and setVisibility mirrors onto
                    // them.
                    fixedViews.add(v);
                }
                slotIndexes.add(i);
                tabIds.add(pipId);
            } else {
                // 普通格子
                Integer lab = labelMap.get(id);
                WidgetHost wh = new WidgetHost(ctx, id, lab != null ? lab : 0, false, new MultiCallback(this, 23));
                wh.setBackground(createItemBackground(ctx));
                wh.setClipToOutline(true);
                v = wh;
            }
            tileRow.addView(v, new LinearLayout.LayoutParams(0, -1, weights.get(i)));
        }
        tileRow.updateChildLayouts();
        // The editing flag still starts false here, so setEditing does not return early and builds
        // the overlay and edit bar.
        if (editing) setEditing(true);
    }

    /**
     * Hit test with an 8dp margin on every side. It uses getX/getY, which include translation, so
     * it matches where overlay items are drawn. Views that are hidden or gone never match.
     */
    public static boolean isPointInView(View v, float x, float y) {
        if (v == null || v.getVisibility() != View.VISIBLE) return false;
        float s = UiStyle.dpToPx(v.getContext(), 8);
        return x >= v.getX() - s && x <= v.getX() + v.getWidth() + s
                && y >= v.getY() - s && y <= v.getY() + v.getHeight() + s;
    }

    // 结束拖动并还原各格子
    public final void resetDrag() {
        WidgetHost.setLayoutPaused(false);
        if (dragView != null) { editOverlay.removeView(dragView); dragView = null; }
        for (int i = 0; i < tileRow.getChildCount(); i++) {
            View v = tileRow.getChildAt(i);
            v.animate().cancel();
            v.setTranslationX(0); v.setTranslationY(0);
            if (v.getVisibility() == INVISIBLE) v.setVisibility(VISIBLE);
        }
        dragState = 0; dragFrom = -1; resizeHandle = -1;
    }

    // 长按等待
    public ActionTask2 longPressTask;

    /**
     * Removes the pending long-press task from this view's message queue and forgets it; it does
     * nothing when none is pending.
     */
    public final void cancelLongPress() { if (longPressTask != null) { removeCallbacks(longPressTask); longPressTask = null; } }

    // 刷新非小窗格的背景
    public final void refreshBackgrounds() {
        for (int i = 0; i < tileRow.getChildCount(); i++) {
            View v = tileRow.getChildAt(i);
            // Picture-in-picture live views are skipped, so only placeholders and WidgetHost tiles
            // get the new transparency or edge style.
            if (!fixedViews.contains(v)) v.setBackground(createItemBackground(getContext()));
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // Layout pausing is switched through a static WidgetHost call, so a view detached in the
        // middle of a resize must resume it itself or it would stay paused.
        if (dragState == 2) WidgetHost.setLayoutPaused(false);
        super.onDetachedFromWindow();
    }

    /**
     * Builds a fresh drawable on each call, so tiles never share one. The surface colour keeps its
     * RGB and gets an alpha from transparency. For example, 60 gives round(255*40/100) = 102, and
     * 0 gives 255, which is opaque.
     */
    public final GradientDrawable createItemBackground(Context ctx) {
        // surface 底色，alpha 为 (100-t)%
        int a = Math.round(255f * (100 - transparency) / 100f);
        int c = (UiStyle.surfaceColor & 0xFFFFFF) | (a << 24);
        return edgeStyle ? UiStyle.createStrokedDrawable(ctx, c, 14, UiStyle.trackColor, 1)
                : UiStyle.createRoundedDrawable(ctx, c, 14);
    }

    /**
     * The value is clamped first, so 150 and 100 act the same. Backgrounds are rebuilt only when
     * the clamped value changes.
     */
    public void setTransparency(int t) {
        int v = Math.max(0, Math.min(100, t));
        if (v == transparency) return;
        transparency = v;
        refreshBackgrounds();
    }

    // 切换格子背景：描边或纯填充
    public void setEdge(boolean e) {
        if (edgeStyle == e) return;
        edgeStyle = e;
        refreshBackgrounds();
    }

    // 编辑栏按钮：primary 为填充样式，否则为描边样式
    public static TextView createActionButton(Context ctx, String text, boolean primary, View.OnClickListener listener) {
        TextView btn = UiStyle.createBoldTextView(ctx, text, 14, primary ? UiStyle.activeTextColor : UiStyle.inactiveTextColor);
        btn.setGravity(Gravity.CENTER);
        btn.setMinHeight(UiStyle.dpToPx(ctx, 36));
        btn.setMinWidth(UiStyle.dpToPx(ctx, 72));
        btn.setPadding(UiStyle.dpToPx(ctx, 16), 0, UiStyle.dpToPx(ctx, 16), 0);
        btn.setBackground(primary ? UiStyle.createRipple(ctx, UiStyle.createFilledDrawable(ctx, 18, false), 18) :
                UiStyle.createRipple(ctx, UiStyle.createStrokedDrawable(ctx, UiStyle.strokeColor, 18, UiStyle.trackColor, 1), 18));
        btn.setElevation(UiStyle.dpToPx(ctx, 3));
        btn.setOnClickListener(listener);
        return btn;
    }

    /**
     * Copies weights into the children's layout params by index, stopping at the shorter of the
     * two, then asks for one layout pass.
     */
    public final void applyWeights() {
        for (int i = 0; i < tileRow.getChildCount() && i < weights.size(); i++) {
            ((LinearLayout.LayoutParams) tileRow.getChildAt(i).getLayoutParams()).weight = weights.get(i);
        }
        tileRow.requestLayout();
    }

    /**
     * Uses the children's layout bounds, which are in tileRow's coordinates and ignore translation
     * and scale; it returns the first child that contains the point, or -1 for a gap.
     */
    public final int indexAt(float x, float y) {
        for (int i = 0; i < tileRow.getChildCount(); i++) {
            View v = tileRow.getChildAt(i);
            if (x >= v.getLeft() && x <= v.getRight() && y >= v.getTop() && y <= v.getBottom()) return i;
        }
        return -1;
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The overlay is placed only while editing, and only once there is one badge per tile.
        // This keeps the index lookups below in range while the children and the overlay are out
        // of step.
        if (!editing || deleteBadges.size() != tileRow.getChildCount()) return;
        boolean horizontal = tileRow.isHorizontal();
        // 分割条手柄放在相邻两格间隙的中点
        for (int i = 0; i < edgeHandles.size() && i + 1 < tileRow.getChildCount(); i++) {
            View v = tileRow.getChildAt(i);
            HandleView h = edgeHandles.get(i);
            if (horizontal != h.horizontal) { h.horizontal = horizontal; h.invalidate(); }
            // Half the handle's width is used for both axes, which centres the square 44dp handle
            // on the point.
            float hs = h.getLayoutParams().width / 2f;
            // The horizontal case puts the handle at the middle of the gap after tile i, at the
            // tile's vertical centre. For example, right=300 with a 30px gap gives x=315.
            float x = horizontal ? v.getRight() + gapPx / 2f : v.getLeft() + v.getWidth() / 2f;
            float y = horizontal ? v.getTop() + v.getHeight() / 2f : v.getBottom() + gapPx / 2f;
            h.setX(x - hs);
            h.setY(y - hs);
        }
        int inset = UiStyle.dpToPx(getContext(), 16);
        for (int i = 0; i < deleteBadges.size(); i++) {
            View v = tileRow.getChildAt(i);
            View b2 = deleteBadges.get(i);
            int bw = b2.getLayoutParams().width, bh = b2.getLayoutParams().height;
            // The inset is 16dp unless the tile is too small for it, in which case the badge is
            // centred. For example, a 100px tile with a 54px badge and a 48px inset gives min(48,
            // 23) = 23.
            int insX = Math.min(inset, Math.max(0, (v.getWidth() - bw) / 2));
            int insY = Math.min(inset, Math.max(0, (v.getHeight() - bh) / 2));
            b2.setX(v.getRight() - bw - insX);
            b2.setY(v.getTop() + insY);
        }
        // 换瓷片标签居中显示在瓷片中央
        for (int i = 0; i < swapLabels.size() && i < slotIndexes.size(); i++) {
            int slot = slotIndexes.get(i);
            // Skips slot indexes that no longer point at a child, which can happen after a delete
            // and before a rebuild.
            if (slot >= tileRow.getChildCount()) continue;
            View v = tileRow.getChildAt(slot);
            TextView btn = swapLabels.get(i);
            btn.setX(v.getLeft() + (v.getWidth() - btn.getWidth()) / 2f);
            btn.setY(v.getTop() + (v.getHeight() - btn.getHeight()) / 2f);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // In edit mode every gesture belongs to this view, so children never see edit-mode
        // touches.
        if (editing) return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                intercepting = false;
                downX = event.getX();
                downY = event.getY();
                cancelLongPress();
                // 长按目标：按在面板上时取命中的非空格子
                final int pipSlot;
                // The long-press target is found once, at down. A tile that hosts a ShortcutPanel
                // is searched for the quick cell under the finger.
                int hit = indexAt(downX, downY);
                View t = hit >= 0 ? tileRow.getChildAt(hit) : null;
                final float hitScale = t instanceof WidgetHost ? ((WidgetHost) t).scale : 1f;
                View hitRaw = t instanceof WidgetHost ? ((WidgetHost) t).content : t;
                final ShortcutPanel pager = hitRaw instanceof ShortcutPanel ? (ShortcutPanel) hitRaw : null;
                if (pager != null) {
                    // 换算到面板自身（未缩放）的坐标
                    float ix = (downX - tileRow.getLeft() - t.getLeft()) / hitScale;
                    float iy = (downY - tileRow.getTop() - t.getTop()) / hitScale;
                    ArrayList<String> ap = YecaiApp.instance.ruleEngine.getRecipe().quickCells(pager.isPortrait());
                    int foundSlot = -1;
                    // The search stops at the first visible cell that contains the point. A cell
                    // whose quick-cell entry is the empty string gives -1 even though it was hit.
                    for (int i = 0; i < pager.cells.size() && i < ap.size(); i++) {
                        View c = pager.cells.get(i);
                        if (c.isShown()) {
                            int cw = c.getWidth(), ch = c.getHeight();
                            pager.bounds.set(0, 0, cw, ch);
                            pager.offsetDescendantRectToMyCoords(c, pager.bounds);
                            if (pager.bounds.contains(Math.round(ix), Math.round(iy))) {
                                if (ap.get(i).isEmpty()) { foundSlot = -1; }
                                else { foundSlot = i; }
                                break;
                            }
                        }
                    }
                    pipSlot = foundSlot;
                } else {
                    pipSlot = -1;
                }
                // The long press is scheduled over a panel, or where no visible long-clickable
                // descendant lies under the finger, so a child's own long press is not doubled.
                if (pager != null || !hitTestLongClickable(this, downX, downY)) {
                    longPressTask = new ActionTask2(this, pager, pipSlot, 17);
                    postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving farther than the touch slop, measured as straight-line distance from the
                // down point, means this is not a long press.
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlopPx) cancelLongPress();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancelLongPress();
                break;
        }
        return intercepting;
    }

    /**
     * Searches the children topmost first, mapping the point into each child with its scroll and
     * undoing any scale about its pivot. It returns true as soon as a visible long-clickable view,
     * or one of its descendants, covers the point.
     */
    public static boolean hitTestLongClickable(ViewGroup p, float x, float y) {
        for (int i = p.getChildCount() - 1; i >= 0; i--) {
            View c = p.getChildAt(i);
            if (c.getVisibility() != VISIBLE) continue;
            float lx = x - c.getLeft() + c.getScrollX();
            float ly = y - c.getTop() + c.getScrollY();
            // A scale of 0 or below is left as is, so the division cannot blow up.
            if (c.getScaleX() != 1f && c.getScaleX() > 0f) lx = (lx - c.getPivotX()) / c.getScaleX() + c.getPivotX();
            if (c.getScaleY() != 1f && c.getScaleY() > 0f) ly = (ly - c.getPivotY()) / c.getScaleY() + c.getPivotY();
            if (lx < 0 || ly < 0 || lx > c.getWidth() || ly > c.getHeight()) continue;
            if (c.isLongClickable()) return true;
            if (c instanceof ViewGroup && hitTestLongClickable((ViewGroup) c, lx, ly)) return true;
        }
        return false;
    }

    // 非编辑态：抬起、取消或移出触摸阈值时取消长按
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (editing) {
            return super.dispatchTouchEvent(ev);
        }
        // This runs on every event before any child or intercept step. Once no child has taken the
        // down, later events skip onInterceptTouchEvent, and a child may also disallow
        // interception, so the cancel checks are repeated here.
        if (longPressTask != null) {
            int ma = ev.getActionMasked();
            if (ma == MotionEvent.ACTION_UP || ma == MotionEvent.ACTION_CANCEL
                    || (ma == MotionEvent.ACTION_MOVE && Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlopPx)) cancelLongPress();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editing) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (!intercepting && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlopPx)
                        cancelLongPress();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (intercepting) intercepting = false;
                    else cancelLongPress();
                    break;
            }
            // 非编辑态：消费全部事件
            return true;
        }
        float x = event.getX(), y = event.getY();
        int gap = gapPx;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = x; downY = y;
                dragState = 0; dragFrom = -1;
                boolean horizontal = tileRow.isHorizontal();
                int target = -1;

                // 查找点到的分隔条
                for (int i = 0; i < tileRow.getChildCount() - 1; i++) {
                    View child = tileRow.getChildAt(i);
                    float edge = horizontal ? child.getRight() + gap / 2f : child.getBottom() + gap / 2f;
                    float axis = horizontal ? x : y;
                    if (Math.abs(axis - edge) <= handleSlopPx) { target = i; break; }
                }
                resizeHandle = target;

                // 没点到分隔条时记下按下的格子
                if (target < 0) dragFrom = indexAt(x, y);
                // Down is always consumed so that the moves and the up arrive here; nothing
                // changes until the slop is passed.
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                // The mode is chosen once, on the first move past the slop. A handle hit means
                // resize, a tile hit with more than one tile means reorder, and anything else
                // stays idle until up.
                if (dragState == 0 && Math.hypot(x - downX, y - downY) > touchSlopPx) {
                    if (resizeHandle >= 0) {
                        // --- resize ---
                        dragState = 2;
                        // Pauses WidgetHost layout while weights change on every move; up, cancel,
                        // resetDrag and detach each resume it.
                        WidgetHost.setLayoutPaused(true);
                        lastSnapIndex = -1;
                        weightSnapshot = new float[weights.size()];
                        for (int i = 0; i < weights.size(); i++) weightSnapshot[i] = weights.get(i);
                    } else if (dragFrom >= 0 && tabs.size() > 1) {
                        // --- reorder ---
                        dragState = 1;
                        dropIndex = dragFrom;
                        View child = tileRow.getChildAt(dragFrom);
                        child.setVisibility(INVISIBLE);
                        ImageView iv = UiStyle.createTintedImage(getContext(), WidgetUtils.cardIconRes(tabs.get(dragFrom)), UiStyle.highlightColor);
                        LinearLayout dv = new LinearLayout(getContext());
                        dv.setOrientation(LinearLayout.VERTICAL);
                        dv.setGravity(Gravity.CENTER);
                        dv.setBackground(UiStyle.createStrokedDrawable(getContext(), UiStyle.accentColor, 14, UiStyle.highlightColor, 2));
                        dv.addView(iv, new LinearLayout.LayoutParams(UiStyle.dpToPx(getContext(), 22), UiStyle.dpToPx(getContext(), 22)));
                        // The title is shown below the icon only when the tile is taller than
                        // 56dp, so small tiles show just the icon.
                        if (child.getHeight() > UiStyle.dpToPx(getContext(), 56)) {
                            LinearLayout.LayoutParams cap = new LinearLayout.LayoutParams(-2, -2);
                            cap.topMargin = UiStyle.dpToPx(getContext(), 4);
                            TextView label = UiStyle.createTextView(getContext(), WidgetUtils.titleFor(tabs.get(dragFrom)), 11, UiStyle.disabledColor);
                            label.setSingleLine(true);
                            label.setEllipsize(TextUtils.TruncateAt.END);
                            dv.addView(label, cap);
                        }
                        dragView = dv;

                            // The ghost starts at the hidden tile's spot in the overlay, and both
                            // share this view's coordinate space.
                            editOverlay.addView(dragView, new FrameLayout.LayoutParams(child.getWidth(), child.getHeight()));
                            dragView.setX(child.getLeft());
                            dragView.setY(child.getTop());
                            dragView.setScaleX(1.04f);
                            dragView.setScaleY(1.04f);
                            dragView.setAlpha(0.9f);

                        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    }
                }

                if (dragState == 2) {
                    // --- resize ---
                    boolean horizontal = tileRow.isHorizontal();
                    float dragDistance = horizontal ? (x - downX) : (y - downY);
                    float containerSize = horizontal ? getWidth() : getHeight();
                    // Pixels actually split among the tiles, with gaps left out. A layout this
                    // small gives no usable ratio, so the move is ignored.
                    float availableSize = containerSize - (tabs.size() - 1) * gap;
                    if (availableSize <= 0) return true;
                    float totalWeight = 0f;
                    for (float w : weightSnapshot) totalWeight += w;
                    int handleIndex = resizeHandle;
                    // Turns pixels into weight, and the pair always keeps its sum. With weights
                    // 1,1,1, width 1000 and gap 30: available is 940, total is 3, and a 94px drag
                    // gives left 1.3 and right 0.7.
                    float leftWeight = weightSnapshot[handleIndex] + dragDistance / availableSize * totalWeight;
                    float rightWeight = weightSnapshot[handleIndex + 1] - dragDistance / availableSize * totalWeight;
                    float minWeight = (float) minSizePx / availableSize * totalWeight;
                    // Clamps the left weight so that neither tile in the pair drops below
                    // minSizePx. With 192px minimum, 940px available and total 3, the minimum
                    // weight is about 0.613, so left stays within 0.613 to 1.387 when the pair
                    // sums to 2.
                    leftWeight = Math.max(minWeight, Math.min(leftWeight, weightSnapshot[handleIndex] + weightSnapshot[handleIndex + 1] - minWeight));
                    rightWeight = weightSnapshot[handleIndex] + weightSnapshot[handleIndex + 1] - leftWeight;

                    // 靠近 1:1、1.5:1、2:1（及其倒数）时吸附
                    int snapIndex = -1;
                    float pairSum = weightSnapshot[handleIndex] + weightSnapshot[handleIndex + 1];
                    // A match is any target within 5% of the pair's sum. Later matches overwrite
                    // earlier ones. For example, a pair of 2 and left 1.3 matches 2:1 at 1.333
                    // (snapIndex 4) but not 1.5:1 at 1.2, which is exactly 0.1 away.
                    for (int i = 0; i < 3; i++) {
                        for (int pos = 0; pos < 2; pos++) {
                            float ratio = pos == 0 ? SPLIT_RATIOS[i] : 1f / SPLIT_RATIOS[i];
                            float target = pairSum * ratio / (ratio + 1f);
                            if (Math.abs(leftWeight - target) < pairSum * 0.05f) {
                                leftWeight = target;
                                rightWeight = pairSum - target;
                                snapIndex = i * 2 + pos;
                            }
                        }
                    }
                    if (snapIndex >= 0 && snapIndex != lastSnapIndex)
                        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                    lastSnapIndex = snapIndex;
                    // Only the two tiles around the handle change, and the other tiles keep their
                    // weights.
                    weights.set(handleIndex, leftWeight);
                    weights.set(handleIndex + 1, rightWeight);
                    applyWeights();
                } else if (dragState == 1 && dragView != null) {
                    // --- reorder ---
                    boolean horizontal = tileRow.isHorizontal();
                    View oldMap = tileRow.getChildAt(dragFrom);
                    if (horizontal) {
                        // The ghost moves only along the split axis and stays lined up with the
                        // row.
                        dragView.setX(oldMap.getLeft() + (x - downX));
                        dragView.setY(oldMap.getTop());
                    } else {
                        dragView.setX(oldMap.getLeft());
                        dragView.setY(oldMap.getTop() + (y - downY));
                    }
                    float dragCenter = horizontal ? dragView.getX() + dragView.getWidth() / 2f : dragView.getY() + dragView.getHeight() / 2f;
                    // The drop index counts the other tiles whose midpoints lie before the dragged
                    // tile's centre, so it ranges from 0 to childCount−1 and is 0 when the
                    // centre is before every midpoint.
                    int newIndex = 0;
                    for (int i = 0; i < tileRow.getChildCount(); i++) {
                        View child = tileRow.getChildAt(i);
                        int start = horizontal ? child.getLeft() : child.getTop();
                        int size = horizontal ? child.getWidth() : child.getHeight();
                        if (i != dragFrom && dragCenter > start + size / 2f) newIndex++;
                    }
                    // Neighbours are re-animated only when the insert slot changes, not on every
                    // move.
                    if (newIndex != dropIndex) {
                        dropIndex = newIndex;
                        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                        boolean hflag = tileRow.isHorizontal();
                        ArrayList<Integer> order = new ArrayList<>();
                        for (int i = 0; i < tileRow.getChildCount(); i++) if (i != dragFrom) order.add(i);
                        // The dragged tile is put back into the order at the drop slot, which
                        // gives the layout the row would have after the drop.
                        order.add(Math.min(dropIndex, order.size()), dragFrom);
                        // Each other tile slides from its real position to where it would sit in
                        // that order. For example, widths 100, gap 10 and lefts 0,110,220 with
                        // tile 0 dropped at 2 give order 1,2,0 and moves of -110 for both tile 1
                        // and tile 2.
                        float cursor = hflag ? tileRow.getChildAt(0).getLeft() : tileRow.getChildAt(0).getTop();
                        for (int idx : order) {
                            View child = tileRow.getChildAt(idx);
                            int size = hflag ? child.getWidth() : child.getHeight();
                            if (idx != dragFrom) {
                                float delta = cursor - (hflag ? child.getLeft() : child.getTop());
                                if (hflag) child.animate().translationX(delta).setDuration(140).start();
                                else child.animate().translationY(delta).setDuration(140).start();
                            }
                            // The dragged tile's size still moves the cursor on, so tiles after
                            // its new slot leave room for it.
                            cursor += size + gap;
                        }
                    }
                }
                return true;
            }

            case MotionEvent.ACTION_UP: {
                if (dragState == 2) {
                    WidgetHost.setLayoutPaused(false);
                    // The weights are already applied live, so up only needs to persist them.
                    commitOrder();
                } else if (dragState == 1) {
                    if (dragView == null) { resetDrag(); return true; }
                    // dropIndex was counted without the dragged tile, so it indexes the list right
                    // after the removal; the clamp keeps it within 0 to size.
                    String moved = tabs.remove(dragFrom);
                    float w = weights.remove(dragFrom);
                    int to = Math.max(0, Math.min(tabs.size(), dropIndex));
                    tabs.add(to, moved);
                    weights.add(to, w);
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    commitOrder();
                } else {
                    // With no drag, the up is a tap. Swap labels are tested first, then delete
                    // badges, then a handle double-tap, and the first hit ends the gesture.
                    for (int i = 0; i < swapLabels.size() && i < tabIds.size(); i++) {
                        if (isPointInView(swapLabels.get(i), x, y)) {
                            if (host != null) {
                                WindowFrame frame = (WindowFrame) host.state;
                                HomeActions actions = frame.callbacks;
                                int slot = frame.slot;
                                // Swap label i matches tabIds entry i, so the activity is asked to
                                // replace that picture-in-picture id in this bar's slot.
                                actions.activity.showReplace(tabIds.get(i), slot);
                            }
                            dragState = 0; return true;
                        }
                    }
                    for (int i = 0; i < deleteBadges.size(); i++) {
                        if (isPointInView(deleteBadges.get(i), x, y)) {
                            // Badge i matches tile i. Only the lists change here, and commitOrder
                            // then sends the new spec out.
                            tabs.remove(i);
                            weights.remove(i);
                            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                            commitOrder();
                            dragState = 0; return true;
                        }
                    }
                    // 双击分割条：全部恢复等分
                    if (resizeHandle >= 0) {
                        long now = SystemClock.uptimeMillis();
                        // A second tap on the same handle within 400ms resets every weight to 1.
                        // Any other tap only records the handle and the time.
                        if (resizeHandle == lastTapIndex && now - lastTapTime <= 400) {
                            lastTapIndex = -1;
                            boolean changed = false;
                            for (int i = 0; i < weights.size(); i++) {
                                if (weights.get(i) != 1f) { weights.set(i, 1f); changed = true; }
                            }
                            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                            // Nothing is applied or saved when all weights were 1 already, but the
                            // tick still plays.
                            if (changed) { applyWeights(); commitOrder(); }
                        } else {
                            lastTapIndex = resizeHandle;
                            lastTapTime = now;
                        }
                    }
                }
                dragState = 0;
                return true;
            }

            case MotionEvent.ACTION_CANCEL:
                // A cancel undoes the visible drag state but saves nothing.
                resetDrag();
                return true;
        }
        return true;
    }

    public int lastTapIndex = -1;
    public long lastTapTime;

    /**
     * Does nothing if the mode is unchanged. Otherwise it stops any drag first, toggles the
     * overlay, and scales every tile to 94% while editing, with live picture-in-picture views also
     * at 35% alpha. When host is set, it also swaps the activity's edit bar.
     */
    public void setEditing(boolean enabled) {
        if (editing == enabled) return;
        editing = enabled;
        resetDrag();
        editOverlay.setVisibility(enabled ? VISIBLE : GONE);
        for (int i = 0; i < tileRow.getChildCount(); i++) {
            View v = tileRow.getChildAt(i);
            v.setScaleX(enabled ? 0.94f : 1f);
            v.setScaleY(enabled ? 0.94f : 1f);
            if (fixedViews.contains(v)) v.setAlpha(enabled ? 0.35f : 1f);
        }
        if (enabled) {
            Context ctx = getContext();
            // The overlay is rebuilt from scratch each time edit mode starts, so its items match
            // the current tiles.
            editOverlay.removeAllViews();

            // 删除徽章：每格一个，只剩一格时隐藏
            deleteBadges.clear();
            for (int i = 0; i < tabs.size(); i++) {
                ImageView del = UiStyle.createTintedImage(ctx, R.drawable.ic_minus, UiStyle.primaryColor);
                del.setBackground(UiStyle.createRoundedDrawable(ctx, UiStyle.dangerColor, 9));
                int dp = UiStyle.dpToPx(ctx, 3);
                del.setPadding(dp, dp, dp, dp);
                // A single tile cannot be deleted, so its badge is gone; it is still created, so
                // onLayout's count check passes.
                del.setVisibility(tabs.size() > 1 ? VISIBLE : GONE);
                editOverlay.addView(del, new FrameLayout.LayoutParams(UiStyle.dpToPx(ctx, 18), UiStyle.dpToPx(ctx, 18)));
                deleteBadges.add(del);
            }

            int dp8 = UiStyle.dpToPx(ctx, 8);

            // 换瓷片标签：每个小窗格一个
            swapLabels.clear();
            for (int i = 0; i < slotIndexes.size(); i++) {
                TextView btn = UiStyle.createBoldTextView(ctx, "换", 12, UiStyle.activeTextColor);
                btn.setBackground(UiStyle.createFilledDrawable(ctx, 10, false));
                btn.setGravity(Gravity.CENTER);
                btn.setPadding(dp8, UiStyle.dpToPx(ctx, 2), dp8, UiStyle.dpToPx(ctx, 2));
                TextView v = btn;
                editOverlay.addView(v, new FrameLayout.LayoutParams(-2, UiStyle.dpToPx(ctx, 20)));
                swapLabels.add(v);
            }

            // 分割条手柄：相邻两格之间各一个
            edgeHandles.clear();
            int handlePx = UiStyle.dpToPx(ctx, 44);
            // One handle per neighbouring pair, which is tabs.size()-1 in all, in the same order
            // as the handle indexes used in onTouchEvent.
            for (int e = 1; e < tabs.size(); e++) {
                HandleView h = new HandleView(ctx);
                editOverlay.addView(h, new FrameLayout.LayoutParams(handlePx, handlePx));
                edgeHandles.add(h);
            }
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }

        if (host != null) {
            WindowFrame frame = (WindowFrame) host.state;
            frame.inWindowMode = enabled;
            // 编辑工具栏：操作提示、添加、更多、完成
            LinearLayout bar;
            if (enabled) {
                Context ctx = getContext();
                bar = new LinearLayout(ctx);
                bar.setOrientation(LinearLayout.HORIZONTAL);
                bar.setGravity(Gravity.CENTER_VERTICAL);
                int dp8 = UiStyle.dpToPx(ctx, 8);
                hintView = null;
                // The hint about dragging and double-tapping handles only appears when there is a
                // handle, that is, with two or more tiles.
                if (tabs.size() > 1) {
                    TextView hint = UiStyle.createTextView(ctx,
                            tileRow.isHorizontal()
                            ? "拖格子中间的竖条调宽度，双击变等分"
                            : "拖格子中间的横条调高度，双击变等分",
                            13, UiStyle.disabledColor);
                    hintView = hint;
                    hint.setGravity(Gravity.CENTER_VERTICAL);
                    hint.setMinHeight(UiStyle.dpToPx(ctx, 36));
                    hint.setPadding(UiStyle.dpToPx(ctx, 14), 0, UiStyle.dpToPx(ctx, 14), 0);
                    hint.setBackground(UiStyle.createRoundedDrawable(ctx, UiStyle.strokeColor, 18));
                    hint.setElevation(UiStyle.dpToPx(ctx, 3));
                    bar.addView(hint);
                }
                // Add appears only while there are fewer than four tiles, and More appears only
                // when a handler was passed in.
                if (tabs.size() < 4) {
                    TextView add = createActionButton(ctx, "＋ 添加", false, new SlotClickListener(this, 0));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                    // Only the buttons after the first one in the bar get an 8dp left margin.
                    lp.leftMargin = bar.getChildCount() > 0 ? dp8 : 0;
                    bar.addView(add, lp);
                }
                if (moreHandler != null) {
                    TextView more = createActionButton(ctx, "更多", false, new SlotClickListener(this, 1));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                    lp.leftMargin = bar.getChildCount() > 0 ? dp8 : 0;
                    bar.addView(more, lp);
                }
                TextView done = createActionButton(ctx, "✓ 完成", true, new SlotClickListener(this, 2));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                lp.leftMargin = bar.getChildCount() > 0 ? dp8 : 0;
                bar.addView(done, lp);
            } else {
                bar = null;
            }
            OrientationHelper barHost = frame.callbacks.activity.editBarHost;
            SlotSplit oldBar = (SlotSplit) barHost.editBar;
            ViewGroup container = (StatusBarPaddingLayout) barHost.container;
            // Any bar already present is removed first, which leaves at most one edit bar in the
            // container.
            if (oldBar != null) {
                container.removeView(oldBar);
                barHost.editBar = null;
            }
            HomeActivity activity = (HomeActivity) barHost.activity;
            if (bar != null) {
                barHost.editBar = new SlotSplit(activity, this, bar, new SplitHandle(this, 0));
                View anchor = (View) barHost.anchorView;
                // The bar goes in at the anchor's index, which puts it just before the anchor in
                // drawing order; without an anchor it goes on top.
                int index = anchor != null ? container.indexOfChild(anchor) : -1;
                container.addView((SlotSplit) barHost.editBar, index < 0 ? container.getChildCount() : index,
                        new FrameLayout.LayoutParams(-1, -1));
            }
            FloatMapManager.getInstance(activity).refresh();
        }
        requestLayout();
        invalidate();
    }

    // 小窗视图的可见性跟随本视图
    @Override
    public void setVisibility(int v) {
        // Live picture-in-picture views are also set to the same visibility, so they show and hide
        // along with this view.
        super.setVisibility(v);
        for (View fv : fixedViews) fv.setVisibility(v);
    }

    public final void commitOrder() {
        if (host != null) {
            // Copies are passed on so that later edits to tabs and weights do not change the spec
            // that was handed over.
            ArrayList<String> tilesCopy = new ArrayList<>(tabs);
            ArrayList<Float> weightsCopy = new ArrayList<>(weights);
            WindowFrame frame = (WindowFrame) host.state;
            HomeActions actions = frame.callbacks;
            int slot = frame.slot;

            WidgetSpec spec = WidgetSpec.ofBar(tilesCopy, weightsCopy);
            HomeActivity activity = actions.activity;
            // The new spec keeps the font settings of the slot's current recipe, so only the tiles
            // and weights change.
            spec.copyFontsFrom(activity.recipeStore.getRecipe().slots[slot]);
            activity.applyWidgetSpec(slot, spec);
        }
    }
}
