/*
 * Full-screen editor for the canvas of one orientation. It keeps a working canvas and a map from
 * box id to WidgetSpec. Each edit method pushes a snapshot via reset before changing anything,
 * sets dirty and calls refresh, which drops the cached tree and requests layout and redraw.
 * onLayout derives the pixel size of one grid cell, and drawing and touch handling both convert
 * between cells and pixels with it. finishEdit hands the canvas and map to the recipe store, then
 * close removes the view.
 */
package launcher.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.desktop.WidgetSpec;
import app.launcher.BackgroundTask;
import app.launcher.HomeActions;
import app.ui.UiStyle;
import app.widget.WidgetUtils;
import layout.Box;
import layout.CanvasLayout;

/**
 * The canvas layout editor: boxes are drawn on a cols x rows grid by dragging over empty cells;
 * a tap focuses a box, a long press opens its menu. The toolbar undoes, applies presets, adopts
 * the current layout, clears, cancels or saves.
 */
public final class GridLayoutConfig extends FrameLayout {
    public final HomeActions actions;
    /** Orientation of the canvas being edited (the desktop's when the editor opened). */
    public boolean portrait;
    public CanvasLayout canvas;
    /** What each box holds, by box id. */
    public final HashMap<Integer, WidgetSpec> widgetSpecs = new HashMap<>();
    /**
     * Pushed by reset before each edit; each entry is built from canvas.copy() and widgetSpecs.
     */
    public final ArrayDeque<EditorSnapshot> undoStack = new ArrayDeque<>();
    /** Boxes that came in with an adopted layout or preset, marked until the next selection change. */
    public final HashSet<Integer> selected = new HashSet<>();
    /**
     * Id of the box drawn with the highlight outline, or -1 for none.
     */
    public int focusIndex = -1;
    /** 0 a widget-bar strip is not kept, 1 at the bottom, 2 at the top (preset list). */
    public int widgetBarMode;
    /**
     * dirty marks unsaved edits and lets refresh drop the cached tree; locked is set by close and
     * makes onTouchEvent swallow all input.
     */
    public boolean dirty, locked;
    /** 0 idle, 1 a box is pressed (long press pending), 2 a new box is being drawn. */
    public int touchState;
    /**
     * Id of the box under the finger at ACTION_DOWN, focused if the press ends as a tap.
     */
    public int pressedIndex = -1;
    /**
     * Pixel size of one grid cell, recomputed in each onLayout.
     */
    public float unitWidth, unitHeight;
    /**
     * Space between neighbouring boxes; boxRect takes half of it from each side of a box.
     */
    public final int gap;
    public final LinearLayout toolbar;
    /** Status line over the canvas (showStatus). */
    public final TextView overlay;
    public final RectF area = new RectF();
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Posted with the long-press timeout when a box is pressed, and removed on a move past the
     * slop, on lift, on cancel or in close.
     */
    public final MenuActionRunnable longPressTask = new MenuActionRunnable(this, 2);
    /**
     * Posted 3 s after each showStatus and removed by close.
     */
    public final MenuActionRunnable hideStatusTask = new MenuActionRunnable(this, 3);
    /**
     * Grid cells of the draft's two corners, both inclusive; downX and downY are the pixel
     * position of ACTION_DOWN, used for the slop test.
     */
    public int startX, startY, endX, endY;
    public float downX, downY;

    public GridLayoutConfig(HomeActions actions, boolean portrait) {
        super(actions.activity);
        Context context = actions.activity;
        this.actions = actions;
        this.portrait = portrait;
        gap = UiStyle.dpToPx(context, 4);
        setWillNotDraw(false);
        setBackgroundColor(UiStyle.overlayColor);
        setClickable(true);
        textPaint.setTextSize(UiStyle.dpToPx(context, 13));
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(UiStyle.dpToPx(context, 1.5f));

        toolbar = new LinearLayout(context);
        toolbar.setGravity(Gravity.CENTER);
        int pad = UiStyle.dpToPx(context, 8);
        toolbar.setPadding(pad, pad, pad, pad);
        String[] labels = {"撤销", "均分", "用现在的", "清空", "取消", "完成"};
        for (int i = 0; i < labels.length; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1f);
            if (i > 0) params.leftMargin = pad;
            toolbar.addView(UiStyle.createButton(context, labels[i], i == labels.length - 1, new ToolbarClickListener2(this, i)), params);
        }
        // Docked at the bottom; its top edge bounds the grid area in onLayout.
        addView(toolbar, new LayoutParams(-1, -2, Gravity.BOTTOM));

        overlay = UiStyle.createTextView(context, "", 15, UiStyle.inactiveTextColor);
        overlay.setBackground(UiStyle.createRoundedDrawable(context, UiStyle.primaryColor, 12));
        overlay.setPadding(pad * 2, pad, pad * 2, pad);
        overlay.setVisibility(View.GONE);
        LayoutParams statusParams = new LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        statusParams.topMargin = pad * 2;
        addView(overlay, statusParams);
        // The working canvas must exist before the first layout, which divides by its cols and
        // rows.
        restoreDefault();
    }

    /** Loads the saved canvas of this orientation and its contents, or an empty canvas. */
    public final void restoreDefault() {
        LayoutConfig config = actions.activity.recipeStore.getRecipe();
        CanvasLayout saved = config.canvasOf(portrait);
        // A saved canvas with no boxes counts as none; edits work on saved.copy() until
        // finishEdit.
        canvas = saved != null && !saved.boxes.isEmpty() ? saved.copy() : CanvasLayout.forOrientation(portrait);
        widgetSpecs.clear();
        for (Box box : canvas.boxes) {
            // Only ids inside the slots array that have a stored spec get entries; other boxes
            // show as empty.
            if (box.id >= 0 && box.id < config.slots.length && config.slots[box.id] != null) widgetSpecs.put(box.id, config.slots[box.id]);
        }
        clearSelection();
        dirty = false;
        refresh();
    }

    /** Saves the state before an edit, for undo. */
    public final void reset() {
        // Call before mutating canvas or widgetSpecs, so the snapshot holds the state the edit
        // replaces.
        undoStack.push(new EditorSnapshot(canvas.copy(), widgetSpecs));
    }

    public final void clearSelection() {
        selected.clear();
        focusIndex = -1;
    }

    public final void refresh() {
        // The cached tree is only dropped for unsaved edits; requestLayout makes onLayout
        // recompute the cell size.
        if (dirty) canvas.cachedTree = null;
        requestLayout();
        invalidate();
    }

    public final WidgetSpec specAt(int slot) {
        WidgetSpec spec = widgetSpecs.get(slot);
        // A box with no entry yields a new empty spec, so callers never see null.
        return spec != null ? spec : new WidgetSpec();
    }

    /** Why key doesn't fit into box, or null. */
    public final String resolveKey(String key, Box box) {
        // The "bar" key uses the summed bar size; any other key asks WidgetUtils, and a null size
        // means any box fits.
        float[] min = "bar".equals(key) ? barMinimum() : WidgetUtils.sizeFor(key);
        if (min == null) return null;
        int width = Math.round(box.width * unitWidth) - gap;
        int height = Math.round(box.height * unitHeight) - gap;
        // Minimums are in dp and the box size in px: 2 columns of 150.4 px round to 301, and minus
        // an 8 px gap give 293 px.
        if (width < UiStyle.dpToPx(getContext(), min[0]) || height < UiStyle.dpToPx(getContext(), min[1]))
            return "这个框太小，放不下";
        return null;
    }

    /** The bar lays its parts out in a row: their minimum widths add up, the tallest sets the height. */
    public static float[] barMinimum() {
        float[] sum = new float[2];
        // Sizes 100×50, 150×60 and 80×40 would give 330×60.
        for (String key : Arrays.asList("weather", "media", "clock")) {
            float[] size = WidgetUtils.sizeFor(key);
            sum[0] += size[0];
            sum[1] = Math.max(sum[1], size[1]);
        }
        return sum;
    }

    /** Opens the picker for what box slot holds. */
    public final void selectSlot(int slot) {
        Box box = canvas.findBySlot(slot);
        // A slot with no box is ignored; otherwise the box is focused before the picker opens.
        if (box == null) return;
        focusIndex = slot;
        refresh();
        actions.activity.appDrawer.openPage("放到这个框", new PanelListener() {
            @Override
            public void onPick(String key) {
                // Known widget keys become widget specs; every other key is taken as a package.
                place(slot, WidgetUtils.isKnownKey(key) ? WidgetSpec.ofWidget(key) : WidgetSpec.forPackage(key));
            }

            @Override
            public boolean supportsBar() {
                return true;
            }

            @Override
            public void onBarSelected() {
                new SwapRunnable(GridLayoutConfig.this, box, slot).run();
            }

            @Override
            public int[] getCellSize() {
                return new int[]{box.width, box.height};
            }

            @Override
            public String rejectReason(String key) {
                // Only widget keys are size-checked; packages are accepted in any box.
                return WidgetUtils.isKnownKey(key) ? resolveKey(key, box) : null;
            }
        }, true);
    }

    public final void place(int slot, WidgetSpec spec) {
        // Replacing a box's content can be undone because the snapshot is taken first.
        reset();
        widgetSpecs.put(slot, spec);
        dirty = true;
        refresh();
    }

    public final void removeSlot(int slot) {
        Box box = canvas.findBySlot(slot);
        if (box == null) return;
        reset();
        canvas.boxes.remove(box);
        // The main-slot marker is cleared with its box, so mainSlot does not name the removed box.
        if (canvas.mainSlot == slot) canvas.mainSlot = -1;
        canvas.cachedTree = null;
        widgetSpecs.remove(slot);
        focusIndex = -1;
        dirty = true;
        refresh();
    }

    public final void closeMenu() {
        actions.activity.menuSheet.hide();
    }

    public final void showStatus(String text) {
        overlay.setText(text);
        overlay.setVisibility(View.VISIBLE);
        // A repeated message restarts the 3 s timer instead of hiding early.
        removeCallbacks(hideStatusTask);
        postDelayed(hideStatusTask, 3000);
    }

    /** Saves the canvas and what its boxes hold into the layout (BackgroundTask.deliver), then closes. */
    public final void finishEdit() {
        RecipeStore store = actions.activity.recipeStore;
        // The canvas's boxes that hold nothing are emptied; slots outside the canvas keep what other layouts show.
        HashSet<Integer> dropped = new HashSet<>(canvas.slotList());
        dropped.removeAll(widgetSpecs.keySet());
        actions.activity.altLayout = portrait;
        store.load(new BackgroundTask(actions, dropped, widgetSpecs, canvas, 8));
        close();
    }

    public final void close() {
        // Set first, so touches that arrive while the view is being removed do nothing.
        locked = true;
        removeCallbacks(longPressTask);
        // Pending long-press and status tasks are dropped so they cannot run on a detached editor.
        removeCallbacks(hideStatusTask);
        post(new MenuActionRunnable(this, 0));
        // dynamicOverview is only cleared while it still points to this editor.
        if (actions.activity.dynamicOverview == this) actions.activity.dynamicOverview = null;
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        boolean nowPortrait = h > w;
        // A rotation while editing starts a canvas of the new orientation.
        if (oldw > 0 && nowPortrait != portrait) {
            portrait = nowPortrait;
            post(new MenuActionRunnable(this, 1));
        }
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int pad = UiStyle.dpToPx(getContext(), 12);
        // The grid area is inset 12 dp and ends 12 dp above the toolbar; 960 px across 8 columns
        // makes unitWidth 120.
        area.set(pad, pad, getWidth() - pad, toolbar.getTop() - pad);
        unitWidth = area.width() / canvas.cols;
        unitHeight = area.height() / canvas.rows;
    }

    public final RectF boxRect(int x, int y, int w, int h) {
        // x 1, w 2, unit 120, area.left 24 and gap 8 give left 148 and right 380, so neighbours
        // sit a full gap apart.
        float half = gap / 2f;
        return new RectF(area.left + x * unitWidth + half, area.top + y * unitHeight + half,
                area.left + (x + w) * unitWidth - half, area.top + (y + h) * unitHeight - half);
    }

    @Override
    public final void onDraw(Canvas c) {
        super.onDraw(c);
        float radius = UiStyle.dpToPx(getContext(), 10);
        fillPaint.setColor(UiStyle.trackColor);
        c.drawRoundRect(area, radius, radius, fillPaint);
        for (Box box : canvas.boxes) {
            RectF rect = boxRect(box.x, box.y, box.width, box.height);
            WidgetSpec spec = specAt(box.id);
            fillPaint.setColor(spec.isEmptySpec() ? UiStyle.primaryColor : UiStyle.secondaryColor);
            c.drawRoundRect(rect, radius, radius, fillPaint);
            boolean focused = box.id == focusIndex;
            if (focused || selected.contains(box.id)) {
                linePaint.setColor(focused ? UiStyle.highlightColor : UiStyle.strokeColor);
                c.drawRoundRect(rect, radius, radius, linePaint);
            }
            textPaint.setColor(spec.isEmptySpec() ? UiStyle.hintColor : UiStyle.inactiveTextColor);
            String label = spec.isEmptySpec() ? "空框" : String.valueOf(actions.labelFor(spec));
            if (canvas.mainSlot == box.id) label = "★ " + label;
            c.drawText(label, rect.centerX(), rect.centerY(), textPaint);
            textPaint.setColor(UiStyle.hintColor);
            c.drawText(box.width + " × " + box.height, rect.centerX(), rect.centerY() + textPaint.getTextSize() * 1.4f, textPaint);
        }
        // The draft is drawn last, so it lies over existing boxes.
        if (touchState == 2) {
            linePaint.setColor(UiStyle.highlightColor);
            c.drawRoundRect(draftRect(), radius, radius, linePaint);
        }
    }

    public final RectF draftRect() {
        // The corners are inclusive, so dragging from cell 3 back to cell 1 makes x 1 and width 3.
        return boxRect(Math.min(startX, endX), Math.min(startY, endY), Math.abs(endX - startX) + 1, Math.abs(endY - startY) + 1);
    }

    public final int cellX(float x) {
        // Positions past the grid edges clamp to the outer cells; 250 px right of area.left with
        // unit 120 is column 2.
        return Math.max(0, Math.min(canvas.cols - 1, (int) ((x - area.left) / unitWidth)));
    }

    public final int cellY(float y) {
        return Math.max(0, Math.min(canvas.rows - 1, (int) ((y - area.top) / unitHeight)));
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        if (locked) return true;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Touches outside the grid are consumed but start nothing.
                if (!area.contains(e.getX(), e.getY())) return true;
                downX = e.getX();
                downY = e.getY();
                startX = endX = cellX(downX);
                startY = endY = cellY(downY);
                Box hit = null;
                // If several boxes overlap the cell, the last in list order wins.
                for (Box box : canvas.boxes) if (box.intersects(startX, startY, 1, 1)) hit = box;
                if (hit != null) {
                    touchState = 1;
                    pressedIndex = hit.id;
                    postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout());
                } else {
                    touchState = 2;
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                // Moving past the touch slop cancels a press: state 0 means the lift neither
                // focuses nor draws.
                if (touchState == 1 && Math.hypot(e.getX() - downX, e.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    touchState = 0;
                    removeCallbacks(longPressTask);
                } else if (touchState == 2) {
                    endX = cellX(e.getX());
                    endY = cellY(e.getY());
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPressTask);
                if (touchState == 1) {
                    // A tap focuses the pressed box and drops the adopted-layout marks.
                    selected.clear();
                    focusIndex = pressedIndex;
                    refresh();
                } else if (touchState == 2) {
                    // Overlap is only checked in addBox, so a draft may be dragged across boxes
                    // and is refused on lift.
                    addBox(Math.min(startX, endX), Math.min(startY, endY), Math.abs(endX - startX) + 1, Math.abs(endY - startY) + 1);
                }
                touchState = 0;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPressTask);
                touchState = 0;
                invalidate();
                return true;
        }
        return true;
    }

    /** A drawn box takes the lowest free window number; it must not overlap another box. */
    public final void addBox(int x, int y, int w, int h) {
        // A refused box shows a toast and pushes no snapshot, so the undo history only holds real
        // edits.
        if (!canvas.isAreaFree(x, y, w, h, -1)) {
            actions.showToast("框不能和别的框叠在一起");
            return;
        }
        int id = 0;
        while (canvas.hasSlot(id)) id++;
        if (id >= actions.activity.recipeStore.getRecipe().slots.length) {
            actions.showToast("框已经够多了");
            return;
        }
        reset();
        canvas.boxes.add(new Box(id, x, y, w, h));
        canvas.cachedTree = null;
        selected.clear();
        focusIndex = id;
        dirty = true;
        refresh();
    }
}
