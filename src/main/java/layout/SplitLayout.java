/*
 * Lays out a fixed array of slot views in one of three modes and animates between them. A grid
 * mode driven by layoutState uses layoutLeaves. A maximize mode driven by maximizeState uses
 * layoutMaximized. A split-tree mode driven by rootNode uses layoutNode. Both onMeasure and
 * onLayout call layoutTree, which refills slotRects; children are then measured and placed in
 * those rects, and each divider, bar and button is placed from its own bounds field. Callers
 * switch modes through applyLayoutState or applyLayoutNode, which rebuild handles and bars and
 * call refreshVisibility before requestLayout, because measuring and layout skip GONE views.
 * Per-node overrides in nodeLayouts record collapsed children and replacement weights; endDrag
 * writes a finished divider drag back into them.
 */
package layout;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.DisplayCutout;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.PathInterpolator;

import app.desktop.WidgetSpec;
import app.drag.DragState;
import app.engine.FloatMapManager;
import app.launcher.AnimatorUpdateDispatcher;
import app.launcher.HomeActions;
import app.launcher.HomeCallbacks;
import app.launcher.LyricCache;
import app.ui.UiStyle;
import cn.elrerex.launcher.HomeActivity;
import input.MathUtil;
import launcher.ui.WindowFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SplitLayout extends ViewGroup {

    public static final float[] RATIO_STEPS = {1f / 3f, 0.5f, 2f / 3f};

    /**
     * Curve for the 340 ms maximize transition that onLayout starts.
     */
    public static final PathInterpolator SNAP_INTERPOLATOR = new PathInterpolator(0.2f, 0f, 0f, 1f);

    /**
     * Curve for the 280 ms slide-back and slide-in animations that onLayout runs outside maximize
     * mode.
     */
    public static final PathInterpolator SLIDE_INTERPOLATOR = new PathInterpolator(0.25f, 0.1f, 0.25f, 1f);

    /**
     * Supplies minimum slot sizes, strip eligibility, saving and the window-fraction and icon
     * refresh callbacks used throughout.
     */
    public final HomeActions host;

    /**
     * Indexed by slot number, which is how boxes, tree leaves and arrangements refer to them. Null
     * entries are never added as children.
     */
    public final View[] slots;
    public final int dividerSize;
    /**
     * 28 dp. Also used as the thickness of resize handles and of the maximize button strip.
     */
    public final int minSlotSize;
    public final int touchSlop;

    /**
     * Slot number to pixel cell, rebuilt on every layoutTree pass. A slot with no entry is
     * measured and laid out at zero size.
     */
    public final HashMap<Integer, Rect> slotRects = new HashMap<>();
    /**
     * Dividers of the split tree, one per adjacent child pair of a node. In maximize mode there is
     * at most one, on the root.
     */
    public final ArrayList<SplitHandle> splitHandles = new ArrayList<>();
    /**
     * Bars for collapsed sides of overridden nodes and for entries in splitLeaves. rebuildBars
     * recreates them all.
     */
    public final ArrayList<SwipeDismissView> splitBars = new ArrayList<>();
    /**
     * Per-node override holding the collapsed child indices (ids) and the weights used instead of
     * the node's own weights.
     */
    public final HashMap<SplitNode, SelectionState> nodeLayouts = new HashMap<>();

    /**
     * Lane geometry recorded by layoutNode and layoutMaximized during the last pass. endDrag and
     * sideSpace read it.
     */
    public final HashMap<SplitNode, LaneInfo> nodeLayoutsCopy = new HashMap<>();
    /**
     * Slots hidden because they sit under a collapsed child or belong to a split leaf.
     * refreshVisibility refills it.
     */
    public final HashSet<Integer> hiddenNodes = new HashSet<>();

    /**
     * Left and top before a change, taken by snapshotPositions. onLayout slides each view back
     * from there and then clears the map.
     */
    public final HashMap<View, int[]> startPositions = new HashMap<>();
    /**
     * View to edge code: magnitude 1 means horizontal and 2 means vertical, and the sign picks the
     * side. onLayout consumes these as slide-ins.
     */
    public final HashMap<View, Integer> animatedSlots = new HashMap<>();

    public SplitNode rootNode;
    /**
     * -1 means no slot is maximized. Any other value makes layoutTree give that slot the whole
     * area, or the area above a strip.
     */
    public int maximizedSlot = -1;
    public HomeStateListener slotInsetProvider;

    /**
     * Scratch rect reused by onLayout for the possibly clipped cell, so layout does not allocate
     * per slot.
     */
    public final Rect tmpRect = new Rect();

    public CanvasLayout layoutState;
    /**
     * Key of layoutState when it was applied. applyLayoutState compares it to skip a full rebuild.
     */
    public String layoutKey;

    public final ArrayList<SplitSlot> splitLeaves = new ArrayList<>();
    public CanvasLayout layoutTarget;

    /**
     * When non-null, currentState returns it instead of layoutState, and setState edits it without
     * saving.
     */
    public CanvasLayout previewState;
    public final ArrayList<ResizeHandleView> slotDividers = new ArrayList<>();
    public int pendingSlot = -1;
    /**
     * Slot held for a swap and the slot under the finger. dispatchDraw highlights both, and -1
     * means none.
     */
    public int pressedHandle = -1, hoveredHandle = -1;
    /**
     * Posted 550 ms after a press on empty grid space, and removed once the finger moves past
     * touch slop or lifts.
     */
    public final PresetMenuTask longPressTask = new PresetMenuTask(this, 0);
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixel size of one grid column and one grid row, set by layoutLeaves and read by unitSize.
     */
    public float unitWidth, unitHeight;

    public boolean pressPending, dragMoved;
    public float downX, downY;

    /**
     * Non-null selects maximize mode. It gives the cell order (positions), the maximized slot
     * (offset) and an optional span slot below.
     */
    public Arrangement maximizeState;

    public boolean previewActive;

    /**
     * Scale applied to maximized slots, taken from the arrangement grid. Those views are laid out
     * at maxWidth by maxHeight and then scaled into their cell.
     */
    public float maximizeScale = 1f;

    /**
     * On-screen bounds captured by snapshotRects. The next onLayout turns them into start
     * transforms.
     */
    public final HashMap<View, RectF> startRects = new HashMap<>();
    /**
     * Per view, a pair of {scaleX, scaleY, translationX, translationY} arrays: the start at index
     * 0 and the end at index 1.
     */
    public final HashMap<View, float[][]> endTransforms = new HashMap<>();
    public ValueAnimator animator;

    /**
     * Node whose divider is being dragged. Non-null makes layoutNode and layoutMaximized consider
     * heldSizes.
     */
    public SplitNode dragNode;
    /**
     * Child indices on the two sides of the dragged divider. endDrag picks dragSide for a positive
     * offset and dragEnd for a negative one.
     */
    public int dragSide, dragEnd;
    /**
     * Signed drag movement. endDrag ignores drags under 1 px, and a negative value shifts the lane
     * start back by dragSlack.
     */
    public float dragOffset;
    /**
     * Pixel sizes of the lane's children when the drag began, indexed by child index.
     */
    public int[] dragSizes;
    /**
     * Live float sizes that layoutNode uses instead of weights while they still fit the lane.
     */
    public float[] heldSizes;
    public float dragSlack;
    public float dragDistance;
    public boolean dragging;
    public boolean collapseBlocked;
    /**
     * Sizes endDrag starts from before applying dragDistance.
     */
    public float[] dragStartSizes;

    public View pivotView;

    public AxisLayout slotPreview;

    public CrashReporter slotPreviewInfo;

    public EdgeTriggerView maximizeButton;

    /**
     * Arrangement cell pressed in maximize mode, or -1. onTouchEvent turns a clean tap into a
     * window switch.
     */
    public int pressedSlot = -1;
    public float pressX, pressY;
    /**
     * Set by a long press or by moving past touch slop; either one suppresses the tap on release.
     */
    public boolean longPressFired, dragActive;
    public final PresetMenuTask slotLongPressTask = new PresetMenuTask(this, 1);

    public int slotHost = -1;
    public final LyricCache slotHostView = new LyricCache(this);

    /**
     * setDividersShown changes this and only invalidates handle views, so it affects drawing, not
     * layout.
     */
    public boolean dividersShown = true;

    /**
     * Size the maximized slot is laid out at before scaling, equal to the arrangement's main size
     * and band height.
     */
    public int maxWidth, maxHeight;

    public SplitLayout(HomeActivity context, View[] slots, int dividerSize, HomeActions actions) {
        super(context);
        this.slots = slots;
        this.host = actions;
        this.dividerSize = dividerSize;
        minSlotSize = UiStyle.dpToPx(context, 28f);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Children are added in array order, so a later slot draws above an earlier one where they
        // overlap.
        for (View s : slots) if (s != null) addView(s);
    }

    /**
     * t holds scaleX, scaleY, translationX and translationY in that order, matching the arrays in
     * endTransforms.
     */
    public static void applyTransform(View v, float[] t) {
        v.setScaleX(t[0]);
        v.setScaleY(t[1]);
        v.setTranslationX(t[2]);
        v.setTranslationY(t[3]);
    }

    /** Finishes a divider drag: collapses or resizes the dragged lane and commits the new weights. */
    public static void endDrag(SplitLayout layout) {
        // Clears the global drag flag first, so it is cleared on every path, including the early
        // return.
        DragState.setActive(false);
        SplitNode node = layout.dragNode;
        // Lane info comes from the last layout pass. It is null if the node was not laid out, for
        // example while a slot is maximized.
        LaneInfo info = node != null ? layout.nodeLayoutsCopy.get(node) : null;
        float offset = layout.dragOffset;
        int[] sizes = layout.dragSizes;
        float[] startSizes = layout.dragStartSizes;
        float delta = layout.dragDistance;
        boolean blocked = layout.collapseBlocked;
        // Every drag field is reset before any return, so the next layout pass stops using held
        // sizes and uses weights only.
        layout.collapseBlocked = false;
        layout.dragNode = null;
        layout.dragSizes = null;
        layout.heldSizes = null;
        layout.dragStartSizes = null;
        layout.dragOffset = 0f;
        layout.dragSlack = 0f;
        layout.dragDistance = 0f;
        layout.dragging = false;
        HomeActions actions = layout.host;
        // A drag under 1 px, or one with missing state, only relayouts from the stored weights and
        // commits nothing.
        if (node == null || info == null || sizes == null || startSizes == null || Math.abs(offset) < 1f) {
            layout.requestLayout();
            actions.updateWindowFraction();
            return;
        }
        ArrayList children = info.children;
        // edge starts as the first visible child and becomes the last one for a positive offset,
        // which is the outermost child in the drag direction.
        int edge = (Integer) children.get(0);
        int last = (Integer) children.get(children.size() - 1);
        int side = offset > 0f ? layout.dragSide : layout.dragEnd;
        if (offset > 0f) edge = last;
        // Collapse needs at least two visible children and a drag of at least half the edge's
        // size. Example: edge 300 px and delta 150 collapses it; delta 149 resizes it.
        boolean collapse = !blocked && children.size() >= 2 && delta >= sizes[edge] * 0.5f;
        float[] next = new float[sizes.length];
        // next starts from the drag-start sizes of the visible children only. Collapsed children
        // stay 0 and never enter the sums below.
        for (Integer i : (ArrayList<Integer>) children) next[i] = startSizes[i];
        next[side] -= delta;
        HashMap<SplitNode, SelectionState> overrides = layout.nodeLayouts;
        SelectionState override = overrides.get(node);
        SplitNode maximized = layout.maximizedNode();
        float[] weights = node.weights;
        boolean restoreBase;
        // The maximized two-child root never collapses. Its weights are rebuilt from next as it
        // stands.
        if (node == maximized) {
            restoreBase = override == null;
        } else if (collapse) {
            // The first collapse on a node creates an override with a copy of the node weights, so
            // node.weights keeps the uncollapsed proportions.
            if (override == null) {
                override = new SelectionState();
                override.weights = weights.clone();
                overrides.put(node, override);
            }
            override.ids.add(edge);
            // The neighbour absorbs the collapsed child's whole size plus the divider that
            // disappears with it. Example: start 400, delta 200, edge 300, divider 8 gives 508.
            next[side] += (float) (sizes[edge] + layout.dividerSize);
            next[edge] = 0f;
            restoreBase = false;
        } else {
            // info.hidden carries the lane's horizontal flag, so the minimum is measured along the
            // drag axis.
            int min = layout.measureMinSize((SplitNode) node.children.get(edge), info.hidden);
            int size = sizes[edge];
            // Clamps the shrink so edge keeps its minimum. Example: size 300, min 100, delta 250
            // becomes 200, leaving edge at 100.
            if (size - delta < min) delta = Math.max(0, size - min);
            next[side] += delta;
            next[edge] = sizes[edge] - delta;
            restoreBase = override == null;
        }
        // Writes into the override's weights when one exists, so a collapsed layout never alters
        // the node's own weights.
        float[] target = override != null ? override.weights : weights;
        float visibleSum = 0f;
        float weightSum = 0f;
        // weightSum includes the collapsed child's weight, so visible children take over its share
        // and the total stays constant.
        for (Integer boxed : (ArrayList<Integer>) children) {
            int i = boxed;
            weightSum += target[i];
            if (collapse && i == edge) continue;
            visibleSum += next[i];
        }
        if (visibleSum > 0f) {
            for (Integer boxed : (ArrayList<Integer>) children) {
                int i = boxed;
                if (collapse && i == edge) continue;
                // Weights become proportional to pixel sizes with a 0.02 floor. Example: weights 1
                // and 1 with next 400 and 200 give 1.333 and 0.667.
                target[i] = Math.max(0.02f, next[i] / visibleSum * weightSum);
            }
        }
        if (restoreBase) {
            // Snap back to the base weights when the result only differs from them by rounding
            float[] base = node.baseWeights;
            float total = 0f;
            float baseTotal = 0f;
            for (int i = 0; i < weights.length; i++) {
                total += weights[i];
                baseTotal += base[i];
            }
            if (!(total <= 0f) && !(baseTotal <= 0f)) {
                int i = 0;
                while (true) {
                    if (i >= weights.length) {
                        System.arraycopy(base, 0, weights, 0, weights.length);
                        break;
                    }
                    // Shares are compared after normalising both arrays. A difference of up to
                    // 0.006 per child still snaps, for example 0.503 against 0.5.
                    if (Math.abs(weights[i] / total - base[i] / baseTotal) > 0.006f) break;
                    i++;
                }
            }
        }
        // Haptic feedback only marks a collapse; plain resizes are silent.
        if (collapse) layout.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        layout.rebuildBars();
        layout.refreshVisibility();
        layout.requestLayout();
        actions.updateWindowFraction();
        // Saving happens only when no override was involved, so collapsed or overridden weights
        // are never persisted here.
        if (restoreBase) actions.saveLayout();
    }

    /**
     * Share of one child among the lane's visible children, from base weights. Example: base 2, 1,
     * 1 with visible [0, 1] gives 2/3 for index 0, and 0 if the sum is 0.
     */
    public static float weightOf(SplitNode window, LaneInfo info, int index) {
        float sum = 0;
        for (Integer i : (ArrayList<Integer>) info.children) sum += window.baseWeights[i];
        return sum > 0 ? window.baseWeights[index] / sum : 0;
    }

    /** Finds the node that holds the leaves of slot 0 and slot 1 side by side. */
    public static SplitNode findAdjacentPair(SplitNode node, int[] outIndex) {
        // Checks the node's own neighbouring pairs before recursing, so the shallowest match is
        // returned. outIndex[0] receives the position of the pair's first child.
        if (node == null || node.isLeaf()) return null;
        List children = node.children;
        for (int i = 0; i + 1 < children.size(); i++) {
            SplitNode first = (SplitNode) children.get(i);
            SplitNode second = (SplitNode) children.get(i + 1);
            if (first.isLeaf() && second.isLeaf()) {
                int a = first.slot;
                int b = second.slot;
                // Either order matches, so a pair holding slot 1 before slot 0 is found as well.
                if (a == 0 && b == 1 || a == 1 && b == 0) {
                    if (outIndex != null) outIndex[0] = i;
                    return node;
                }
            }
        }
        for (SplitNode child : (List<SplitNode>) children) {
            SplitNode found = findAdjacentPair(child, outIndex);
            if (found != null) return found;
        }
        return null;
    }

    public static void measureExact(View view, Rect rect) {
        // Negative sizes from empty or inverted rects clamp to 0.
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(0, rect.width()), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, rect.height()), MeasureSpec.EXACTLY));
    }

    /**
     * Smallest slot number in the subtree. layoutNode passes it to IndexComparator to order
     * children when remainder pixels are handed out.
     */
    public static int firstLeafIndex(SplitNode node) {
        if (node.isLeaf()) return node.slot;
        int min = Integer.MAX_VALUE;
        for (SplitNode child : (List<SplitNode>) node.children) min = Math.min(min, firstLeafIndex(child));
        return min;
    }

    public final void snapshotPositions(SplitNode window) {
        // Only VISIBLE views are recorded. In split mode onLayout then slides each recorded view
        // from these coordinates to its new place.
        for (Integer s : (ArrayList<Integer>) window.slotList()) {
            View c = slots[s];
            if (c.getVisibility() == VISIBLE) startPositions.put(c, new int[] {c.getLeft(), c.getTop()});
        }
        for (SplitHandle dv : splitHandles) {
            if (dv.getVisibility() == VISIBLE) startPositions.put(dv, new int[] {dv.getLeft(), dv.getTop()});
        }
    }

    /**
     * Stops any maximize transition and returns every slot to identity scale, zero translation and
     * elevation, and its default pivot.
     */
    public final void resetTransforms() {
        if (animator != null) {
            // Pending transform pairs are dropped before the cancel, so nothing is left to animate
            // after it.
            endTransforms.clear();
            animator.cancel();
            animator = null;
        }
        startRects.clear();
        for (View s : slots) {
            if (s == null) continue;
            applyTransform(s, new float[] {1f, 1f, 0f, 0f});
            s.setTranslationZ(0f);
            s.resetPivot();
        }
    }

    public final void applyLayoutState(CanvasLayout state, CanvasLayout target) {
        String key = state.getKey();
        // True on the first call, when grid mode has not been entered yet.
        boolean isNew = layoutState == null;
        layoutTarget = target;
        // Entering grid mode drops maximize mode and its leftover scale and translation.
        if (maximizeState != null) {
            maximizeState = null;
            resetTransforms();
        }
        // Same object and unchanged key: only bars, visibility and layout are refreshed, and
        // overrides and handles survive.
        if (!isNew && layoutState == state && key.equals(layoutKey)) {
            rebuildBars();
            refreshVisibility();
            requestLayout();
            return;
        }
        hideDragHandle();
        clearPreview();
        layoutState = state;
        layoutKey = key;
        previewState = null;
        splitLeaves.clear();
        // The split tree is derived from the grid state and replaces any tree set earlier, along
        // with all overrides and split dividers.
        rootNode = state.getTree();
        nodeLayouts.clear();
        for (SplitHandle dv : splitHandles) removeView(dv);
        splitHandles.clear();
        // Grid mode drags through resize handles built from the state, not through split dividers.
        rebuildHandles();
        rebuildBars();
        refreshVisibility();
        requestLayout();
    }

    public final void applyLayoutNode(SplitNode layout, boolean zoomed) {
        // True when leaving grid mode. Clearing both states makes currentState null, so
        // rebuildHandles only removes the resize handles.
        boolean wasLeaf = layoutState != null;
        if (wasLeaf) {
            hideDragHandle();
            clearPreview();
            removeCallbacks(longPressTask);
            pressPending = false;
            layoutState = null;
            layoutKey = null;
            previewState = null;
            splitLeaves.clear();
            rebuildHandles();
        }
        // zoomChanged is true only when switching between maximize and plain split mode.
        Arrangement next = zoomed ? Arrangement.parse(layout) : null;
        boolean zoomChanged = (next == null) != (maximizeState == null);
        maximizeState = next;
        // Dividers and overrides are rebuilt only when the tree, the mode or the source changes;
        // reapplying the same tree keeps collapsed children.
        if (layout != rootNode || zoomChanged || wasLeaf) {
            rootNode = layout;
            nodeLayouts.clear();
            for (SplitHandle dv : splitHandles) removeView(dv);
            splitHandles.clear();
            // Split mode gets a divider for every adjacent child pair. Maximize mode gets one
            // divider on the root, and only when maximizedNode accepts the tree.
            if (maximizeState == null) buildDividers(rootNode);
            else if (maximizeState.span >= 0 && maximizedNode() != null) {
                SplitHandle pull = new SplitHandle(this, getContext(), rootNode, 0);
                // Sets the accessibility description read out for this pull handle.
                pull.setContentDescription("\u4e0a\u4e0b\u62d6\u52a8\u8c03\u6574\u7ec4\u4ef6\u6761\u9ad8\u5ea6\uff0c\u957f\u6309\u6062\u590d\u9ed8\u8ba4");
                splitHandles.add(pull);
                addView(pull);
            }
            // Leaving maximize mode clears the scale and translation that its transitions left on
            // the slots.
            if (zoomChanged && maximizeState == null) resetTransforms();
        }
        // The button is removed and re-added on each call, which puts it after every other child
        // in drawing and touch order.
        if (maximizeButton != null) removeView(maximizeButton);
        if (maximizeState != null) {
            if (maximizeButton == null) maximizeButton = new EdgeTriggerView(this, getContext());
            addView(maximizeButton);
        } else maximizeButton = null;
        rebuildBars();
        refreshVisibility();
        requestLayout();
    }

    public final CanvasLayout currentState() {
        return previewState != null ? previewState : layoutState;
    }

    /**
     * Converts 12 dp into grid units. The vertical flag selects the column width. Example: 36 px
     * over a 180 px column gives 0.2, and 0 before the first grid layout.
     */
    public final double unitSize(boolean vertical) {
        float total = vertical ? unitWidth : unitHeight;
        return total > 0 ? UiStyle.dpToPx(getContext(), 12f) / total : 0.0;
    }

    /**
     * Walks the lane's visible list from the dragged child toward one end, excluding the outermost
     * child. Example: lane [0, 1, 2, 3] after dragEnd 1 gives 1 and 2; before dragSide 2 gives 2
     * and 1.
     */
    public final ArrayList collectSide(LaneInfo info, boolean after) {
        ArrayList out = new ArrayList();
        int delta = after ? 1 : -1;
        int pos = info.children.indexOf(after ? dragEnd : dragSide);
        for (int i = pos; after ? i < info.children.size() - 1 : i > 0; i += delta) out.add((Integer) info.children.get(i));
        return out;
    }

    public final float sideSpace(LaneInfo info, boolean after) {
        float sum = 0;
        // Adds up how far each child exceeds its base-weight share of the lane's space between
        // dividers; a child below its share adds 0.
        for (Integer idx : (ArrayList<Integer>) collectSide(info, after)) sum += Math.max(0f, dragSizes[idx] - weightOf(dragNode, info, idx) * info.columnIndex);
        return sum;
    }

    public final SplitNode maximizedNode() {
        // Only a column root with exactly two children in a maximize arrangement that has a span
        // slot counts; every other case returns null.
        if (maximizeState == null || maximizeState.span < 0 || rootNode == null || rootNode.isLeaf() || rootNode.isRow() || rootNode.children.size() != 2) return null;
        return rootNode;
    }

    public final boolean isMaximizedSlot(int slot) {
        // Slots that pass are laid out at maxWidth by maxHeight and scaled into their cell,
        // instead of being laid out at cell size.
        return maximizeState != null && maximizedSlot < 0 && maximizeState.indexOf(slot) >= 0 && slotRects.get(slot) != null && maxWidth > 0 && host.activity.windowFrames[slot].hasWindow();
    }

    /**
     * Returns the first visible arrangement cell containing the point, in arrangement order, or -1
     * outside maximize mode.
     */
    public final int slotAt(float x, float y) {
        if (maximizeState == null) return -1;
        for (int s : maximizeState.positions) {
            Rect cell = slotRects.get(s);
            if (cell != null && slots[s].getVisibility() == VISIBLE && cell.contains((int) x, (int) y)) return s;
        }
        return -1;
    }

    public final void swapChildren(SplitNode window, int a, int b) {
        // Snapshot before the swap, so onLayout slides both children into their new places.
        snapshotPositions(window);
        Collections.swap(window.children, a, b);
        // Weights, base weights and override weights swap with the children, so each child keeps
        // its size.
        float wa = window.weights[a]; window.weights[a] = window.weights[b]; window.weights[b] = wa;
        float ba = window.baseWeights[a]; window.baseWeights[a] = window.baseWeights[b]; window.baseWeights[b] = ba;
        SelectionState override = nodeLayouts.get(window);
        if (override != null) {
            float oa = override.weights[a];
            override.weights[a] = override.weights[b];
            override.weights[b] = oa;
        }
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        requestLayout();
        host.saveLayout();
    }

    public final void refreshVisibility() {
        // Hidden slots are rebuilt before any visibility is applied, because isSlotVisible reads
        // them.
        HashSet<Integer> hidden = hiddenNodes;
        hidden.clear();
        collectHidden(rootNode);
        for (SplitSlot split : splitLeaves) hidden.addAll(split.slots);
        for (int i = 0; i < slots.length; i++) {
            View slot = slots[i];
            if (slot != null) slot.setVisibility(isSlotVisible(i) ? VISIBLE : GONE);
        }
        for (SplitHandle dv : splitHandles) {
            int visibility = GONE;
            // All split dividers disappear while a slot is maximized.
            if (maximizedSlot < 0) {
                SelectionState override = nodeLayouts.get(dv.node);
                int index = dv.index;
                // A divider at index i shows only if neither child i nor child i+1 is collapsed
                // and its node is still reachable through uncollapsed children.
                if (override == null || !override.ids.contains(index)) {
                    index++;
                    SelectionState after = nodeLayouts.get(dv.node);
                    if (after == null || !after.ids.contains(index)) {
                        visibility = dv.node == rootNode || isAncestorVisible(rootNode, dv.node) ? VISIBLE : GONE;
                    }
                }
            }
            dv.setVisibility(visibility);
        }
        for (SwipeDismissView bar : splitBars) {
            int visibility;
            if (maximizedSlot < 0) {
                SplitNode window = bar.window;
                // Bars whose node sits inside a collapsed subtree are hidden. Bars without a node,
                // such as split-leaf bars, stay visible.
                visibility = window != null && window != rootNode && !isAncestorVisible(rootNode, window) ? GONE : VISIBLE;
            } else visibility = GONE;
            bar.setVisibility(visibility);
        }
        for (ResizeHandleView h : slotDividers) {
            int visibility;
            if (maximizedSlot < 0 && layoutState != null) {
                // During a preview drag, handles of other groups become INVISIBLE rather than
                // GONE, so they keep their layout.
                visibility = slotPreview != null && slotPreview.group != h.dragState ? INVISIBLE : VISIBLE;
            } else visibility = GONE;
            h.setVisibility(visibility);
        }
    }

    /**
     * Child indices in ascending order, skipping those collapsed by the node's override; with no
     * override every index is returned.
     */
    public final ArrayList visibleIndices(SplitNode node) {
        ArrayList result = new ArrayList();
        SelectionState override = nodeLayouts.get(node);
        for (int i = 0; i < node.children.size(); i++) if (override == null || !override.ids.contains(i)) result.add(Integer.valueOf(i));
        return result;
    }

    public final void buildDividers(SplitNode node) {
        if (node == null || node.isLeaf()) return;
        List children = node.children;
        // A node with n children gets n-1 dividers, where divider i sits between children i and
        // i+1, matching findDivider in layoutNode.
        for (int i = 0; i < children.size() - 1; i++) {
            SplitHandle handle = new SplitHandle(this, getContext(), node, i);
            splitHandles.add(handle);
            addView(handle);
        }
        for (SplitNode child : (List<SplitNode>) children) buildDividers(child);
    }

    public final void setState(CanvasLayout state, boolean animate) {
        // Positions are recorded before the change so onLayout can animate from them.
        if (animate) snapshotPositions(rootNode);
        if (previewState != null) previewState = state;
        else {
            // Boxes are copied into the existing layoutState object rather than replacing it, so
            // the identity check in applyLayoutState still matches.
            layoutState.boxes.clear();
            for (Box c : (ArrayList<Box>) state.boxes) layoutState.boxes.add(new Box(c.id, c.x, c.y, c.width, c.height));
            layoutState.mainSlot = state.mainSlot;
            // Clearing the cached tree makes getTree rebuild it from the new boxes, and the key is
            // refreshed to match.
            layoutState.cachedTree = null;
            layoutKey = layoutState.getKey();
            rootNode = layoutState.getTree();
        }
        rebuildHandles();
        rebuildBars();
        refreshVisibility();
        requestLayout();
        // Preview edits are never saved; only committed states reach saveLayout.
        if (previewState == null) host.saveLayout();
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        // Highlights are drawn after the children, so they appear on top of the slot contents.
        super.dispatchDraw(canvas);
        if (pressedHandle < 0) return;
        float radius = UiStyle.dpToPx(getContext(), 14f);
        Rect held = slotRects.get(pressedHandle);
        if (held != null) {
            paint.setStyle(Paint.Style.FILL);
            // The held slot gets a fill in the highlight colour at alpha 0x40, roughly a quarter
            // opacity.
            paint.setColor(0x40000000 | (UiStyle.highlightColor & 0xFFFFFF));
            canvas.drawRoundRect(new RectF(held), radius, radius, paint);
        }
        Rect target = hoveredHandle >= 0 ? slotRects.get(hoveredHandle) : null;
        if (target != null) {
            // The hovered target gets a 3 dp outline in the full highlight colour.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(UiStyle.dpToPx(getContext(), 3f));
            paint.setColor(UiStyle.highlightColor);
            canvas.drawRoundRect(new RectF(target), radius, radius, paint);
        }
    }

    /** Slots that stay visible in a strip below the maximized slot. */
    public final ArrayList visibleNeighbors() {
        ArrayList list = new ArrayList();
        SplitNode root = rootNode;
        if (root != null) {
            int maximized = maximizedSlot;
            if (maximized >= 0) {
                if (layoutState != null) {
                    CanvasLayout state = currentState();
                    int width = 0;
                    for (Box box : (ArrayList<Box>) state.boxes) {
                        int id = box.id;
                        // In grid mode a strip candidate must touch the bottom row edge and be
                        // accepted by host.isStripAt.
                        if (id != maximizedSlot && box.y + box.height == state.rows && host.isStripAt(id)) {
                            list.add(Integer.valueOf(box.id));
                            width += box.width;
                        }
                    }
                    // The strip is dropped unless it covers at least half the columns. Example:
                    // with 6 columns, a width of 2 is cleared and a width of 3 is kept.
                    if (width * 2 < state.cols) list.clear();
                    return list;
                }
                if (maximizeState != null) {
                    int span = maximizeState.span;
                    // In maximize mode only the span slot can stay, and only if it is not the
                    // maximized slot itself or hidden.
                    if (span >= 0 && span != maximized && !hiddenNodes.contains(span) && host.isStripAt(maximizeState.span)) {
                        list.add(Integer.valueOf(maximizeState.span));
                    }
                    return list;
                }
                // In split mode only the last visible child of a column root qualifies, and only
                // when it is a single leaf.
                if (!root.isLeaf() && !rootNode.isRow()) {
                    ArrayList indices = visibleIndices(rootNode);
                    if (indices.size() < 2) return list;
                    SplitNode last = (SplitNode) rootNode.children.get((Integer) indices.get(indices.size() - 1));
                    if (last.isLeaf()) {
                        int slot = last.slot;
                        if (slot != maximizedSlot && host.isStripAt(slot)) list.add(Integer.valueOf(slot));
                    }
                }
            }
        }
        return list;
    }

    public final void clearPreview() {
        // Without a preview there is nothing to undo, so no layout or callback is triggered.
        if (slotPreview == null) return;
        slotPreview = null;
        slotPreviewInfo = null;
        previewActive = false;
        DragState.setActive(false);
        refreshVisibility();
        requestLayout();
        host.updateWindowFraction();
    }

    public final void swapSlots(int first, int second) {
        CanvasLayout state = currentState();
        if (state != null && first != second && state.hasSlot(first) && state.hasSlot(second)) {
            // Changes are made on a copy, so the current state stays intact until setState applies
            // the copy with animation.
            CanvasLayout copy = state.copy();
            Box a = copy.findBySlot(first);
            Box b = copy.findBySlot(second);
            if (a != null && b != null && first != second) {
                a.id = second;
                b.id = first;
                // mainSlot follows whichever box it was on, so the main slot keeps its content
                // rather than its position.
                int main = copy.mainSlot;
                if (main == first) copy.mainSlot = second;
                else if (main == second) copy.mainSlot = first;
                copy.cachedTree = null;
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                setState(copy, true);
            }
        }
    }

    /** Records the on-screen bounds of every visible slot as the start of a maximize transition. */
    public final void snapshotRects() {
        // Only maximize transitions consume these rects, so nothing is recorded outside that mode.
        if (maximizeState == null) return;
        HashMap<View, RectF> map = startRects;
        map.clear();
        for (View view : slots) {
            if (view != null && view.getVisibility() == VISIBLE && view.getWidth() > 0 && view.getHeight() > 0) {
                RectF bounds = new RectF(0f, 0f, view.getWidth(), view.getHeight());
                // Mapping through the view matrix includes the current scale and translation, so a
                // transition interrupted mid-way starts from where the view is actually drawn.
                view.getMatrix().mapRect(bounds);
                bounds.offset(view.getLeft(), view.getTop());
                map.put(view, bounds);
            }
        }
        // A running transition is cancelled after the capture, so the next onLayout starts a fresh
        // one from these rects.
        if (animator != null) {
            endTransforms.clear();
            animator.cancel();
        }
    }

    public final void collectHidden(SplitNode node) {
        if (node == null || node.isLeaf()) return;
        SelectionState override = nodeLayouts.get(node);
        for (int i = 0; i < node.children.size(); i++) {
            // A collapsed child hides all of its slots. Uncollapsed children are searched further
            // for collapsed grandchildren.
            if (override != null && override.ids.contains(i)) hiddenNodes.addAll(((SplitNode) node.children.get(i)).slotList());
            else collectHidden((SplitNode) node.children.get(i));
        }
    }

    public final void layoutTree(int width, int height) {
        // Both maps are cleared first, so a pass with no tree leaves every slot at zero size and
        // no lane info for drags.
        slotRects.clear();
        nodeLayoutsCopy.clear();
        if (rootNode == null) return;
        if (maximizedSlot >= 0) {
            ArrayList neighbors = visibleNeighbors();
            // With no strip neighbours the maximized slot takes the whole area.
            if (neighbors.isEmpty()) {
                slotRects.put(maximizedSlot, new Rect(0, 0, width, height));
                return;
            }
            // The normal layout runs only to find where the neighbours land; every other rect is
            // then discarded.
            if (layoutState != null) layoutLeaves(width, height);
            else if (maximizeState != null) layoutMaximized(width, height);
            else layoutNode(rootNode, new Rect(0, 0, width, height));
            HashMap<Integer, Rect> packed = new HashMap<>();
            int stripTop = height;
            for (Integer s : (ArrayList<Integer>) neighbors) {
                Rect p = slotRects.get(s);
                if (p == null) continue;
                packed.put(s, new Rect(p));
                stripTop = Math.min(stripTop, p.top);
            }
            slotRects.clear();
            nodeLayoutsCopy.clear();
            slotRects.putAll(packed);
            // The maximized slot ends a divider above the topmost neighbour. Example: height 1000,
            // strip top 800, divider 8 gives 0 to 792.
            slotRects.put(maximizedSlot, new Rect(0, 0, width, packed.isEmpty() ? height : Math.max(0, stripTop - dividerSize)));
            return;
        }
        if (layoutState != null) layoutLeaves(width, height);
        else if (maximizeState != null) layoutMaximized(width, height);
        else layoutNode(rootNode, new Rect(0, 0, width, height));
    }

    public final SplitHandle findDivider(SplitNode window, int index) {
        for (SplitHandle dv : splitHandles) if (dv.node == window && dv.index == index) return dv;
        return null;
    }

    public final void hideDragHandle() {
        // No-op when nothing is held, so ACTION_UP and CANCEL can call it freely.
        if (pressedHandle < 0) return;
        pressedHandle = -1;
        hoveredHandle = -1;
        host.updateWindowFraction();
        invalidate();
    }

    public final boolean isSlotVisible(int slot) {
        if (rootNode == null) return false;
        // While a slot is maximized only it and its strip neighbours are shown; otherwise a slot
        // must be in the tree and not hidden.
        if (maximizedSlot >= 0) return slot == maximizedSlot || visibleNeighbors().contains(Integer.valueOf(slot));
        return rootNode.containsSlot(slot) && !hiddenNodes.contains(Integer.valueOf(slot));
    }

    public final boolean fitsHeld(float[] sizes, List indices, int total) {
        float sum = 0;
        for (Integer i : (List<Integer>) indices) sum += sizes[i.intValue()];
        // Allows the drag slack plus 2 px of rounding. Example: lane 600 with slack 10 accepts
        // held sizes up to 612.
        return sum <= total + dragSlack + 2f;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        int a = event.getActionMasked();
        // While a slot is held for swapping, moves are intercepted so the swap drag reaches
        // onTouchEvent; UP or CANCEL ends the hold and is not intercepted.
        if (pressedHandle >= 0) {
            if (a != MotionEvent.ACTION_UP && a != MotionEvent.ACTION_CANCEL) return a == MotionEvent.ACTION_MOVE;
            hideDragHandle();
            return false;
        }
        if (layoutState != null && maximizedSlot < 0 && a == MotionEvent.ACTION_DOWN) {
            float x = event.getX(), y = event.getY();
            boolean hit = false;
            if (layoutState != null) {
                int px = (int) x, py = (int) y;
                // A press counts as a hit when it lands on a slot cell, a visible resize handle or
                // a visible bar; those stay with the children.
                for (Box box : (ArrayList<Box>) currentState().boxes) {
                    Rect slot = slotRects.get(box.id);
                    if (slot != null && slot.contains(px, py)) { hit = true; break; }
                }
                if (!hit) for (ResizeHandleView handle : slotDividers) {
                    if (handle.getVisibility() == VISIBLE && handle.bounds.contains(px, py)) { hit = true; break; }
                }
                if (!hit) for (SwipeDismissView bar : splitBars) {
                    if (bar.getVisibility() == VISIBLE && bar.bounds.contains(px, py)) { hit = true; break; }
                }
            }
            if (!hit) {
                // A press on empty grid space claims the gesture and arms the 550 ms long-press
                // task.
                pressPending = true;
                dragMoved = false;
                downX = event.getX();
                downY = event.getY();
                removeCallbacks(longPressTask);
                postDelayed(longPressTask, 550);
                return true;
            }
        }
        if (maximizeState != null && maximizedSlot < 0 && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            EdgeTriggerView edge = maximizeButton;
            if (edge != null) {
                int x = (int) event.getX(), y = (int) event.getY();
                // The maximize button's area is left to the button.
                if (edge.bounds.contains(x, y)) return false;
            }
            int slot = slotAt(event.getX(), event.getY());
            // Only cells with a window start tap and long-press tracking; other presses fall
            // through to the children.
            if (slot >= 0 && host.activity.windowFrames[slot].hasWindow()) {
                pressedSlot = slot;
                pressX = event.getX();
                pressY = event.getY();
                longPressFired = false;
                dragActive = false;
                postDelayed(slotLongPressTask, 550);
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rects are recomputed from the final size, which may differ from the size onMeasure saw.
        layoutTree(r - l, b - t);
        boolean slid = false;
        for (int i = 0; i < slots.length; i++) {
            Rect cell = slotRects.get(i);
            View slot = slots[i];
            if (slot == null || slot.getVisibility() == GONE) continue;
            // A visible slot without a cell collapses to zero size instead of keeping old bounds.
            if (cell == null) slots[i].layout(0, 0, 0, 0);
            else if (isMaximizedSlot(i)) slots[i].layout(0, 0, maxWidth, maxHeight);
            else if (slotInsetProvider != null) {
                Rect use = tmpRect;
                use.set(cell);
                HomeActivity activity = ((HomeCallbacks) slotInsetProvider).home;
                View view = slots[i];
                if (view instanceof WindowFrame) {
                    WindowFrame frame = (WindowFrame) view;
                    // Frames of map packages are clipped to the display cutout's safe area unless
                    // the floating map is showing.
                    if (!FloatMapManager.isShowing()) {
                        WidgetSpec spec = frame.appInfo;
                        if (spec != null && spec.isPackage() && FloatMapManager.isMapPackage(frame.appInfo.pkg)) {
                            View root = activity.desktopContainer;
                            WindowInsets insets = root.getRootWindowInsets();
                            DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
                            View rootView = root.getRootView();
                            if (cutout != null && rootView.getWidth() > 0 && rootView.getHeight() > 0) {
                                int[] location = new int[2];
                                root.getLocationInWindow(location);
                                Rect safe = new Rect(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                                        rootView.getWidth() - cutout.getSafeInsetRight(),
                                        rootView.getHeight() - cutout.getSafeInsetBottom());
                                // The safe rect is in window coordinates; offsetting by the
                                // container's window location converts it into this layout's
                                // coordinates.
                                safe.offset(-location[0], -location[1]);
                                int left = use.left, top = use.top, right = use.right, bottom = use.bottom;
                                int clipLeft = Math.max(left, safe.left);
                                int clipTop = Math.max(top, safe.top);
                                int clipRight = Math.min(right, safe.right);
                                int clipBottom = Math.min(bottom, safe.bottom);
                                // Only clip to the safe area while more than half of each side remains
                                if (clipLeft < clipRight && clipTop < clipBottom
                                        && (clipLeft != left || clipTop != top || clipRight != right || clipBottom != bottom)
                                        && clipRight - clipLeft > (right - left) / 2 && clipBottom - clipTop > (bottom - top) / 2) {
                                    use.set(clipLeft, clipTop, clipRight, clipBottom);
                                }
                            }
                        }
                    }
                }
                // onMeasure used the unclipped cell, so a slot is measured again only when
                // clipping changed its rect.
                if (!use.equals(cell)) measureExact(slots[i], use);
                slots[i].layout(use.left, use.top, use.right, use.bottom);
            } else slots[i].layout(cell.left, cell.top, cell.right, cell.bottom);
        }
        for (SplitHandle dv : splitHandles) {
            if (dv.getVisibility() != GONE) {
                Rect bdv = dv.bounds;
                dv.layout(bdv.left, bdv.top, bdv.right, bdv.bottom);
            }
        }
        for (SwipeDismissView bar : splitBars) {
            if (bar.getVisibility() != GONE) {
                Rect bb = bar.bounds;
                bar.layout(bb.left, bb.top, bb.right, bb.bottom);
            }
        }
        for (ResizeHandleView h : slotDividers) {
            if (h.getVisibility() != GONE) {
                Rect rr = h.bounds;
                h.layout(rr.left, rr.top, rr.right, rr.bottom);
            }
        }
        EdgeTriggerView button = maximizeButton;
        if (button != null) {
            // While a slot is maximized the button is collapsed to nothing.
            if (maximizedSlot >= 0) button.layout(0, 0, 0, 0);
            else {
                Rect bb = button.bounds;
                button.layout(bb.left, bb.top, bb.right, bb.bottom);
            }
        }
        if (maximizeState != null) {
            // Maximize mode uses rect-based transitions, so slide snapshots are discarded.
            startPositions.clear();
            View[] s = slots;
            HashMap<View, float[]> ends = new HashMap<>();
            for (int i = 0; i < s.length; i++) {
                View view = s[i];
                if (view == null || view.getVisibility() == GONE || slotRects.get(i) == null) continue;
                // Pivots at the top-left let a scale plus a translation to the cell origin map a
                // view exactly onto any rect.
                view.setPivotX(0f);
                view.setPivotY(0f);
                Rect cell = slotRects.get(i);
                // Maximized slots, laid out at the origin, end scaled by maximizeScale and moved
                // to their cell's corner; others end at identity.
                ends.put(view, isMaximizedSlot(i) ? new float[] {maximizeScale, maximizeScale, cell.left, cell.top} : new float[] {1f, 1f, 0f, 0f});
            }
            HashMap<View, RectF> starts = startRects;
            if (!starts.isEmpty()) {
                endTransforms.clear();
                pivotView = null;
                View slotToTransform = maximizeState != null ? s[maximizeState.offset] : null;
                for (Map.Entry<View, float[]> e : ends.entrySet()) {
                    View v = e.getKey();
                    float[] end = e.getValue();
                    RectF start = starts.get(v);
                    if (start == null || v.getWidth() <= 0 || v.getHeight() <= 0) {
                        applyTransform(v, end);
                        continue;
                    }
                    // The start transform makes the new layout look like the old bounds. Example:
                    // old 400 by 300 at (100, 50), new view 800 by 600 at (0, 0) gives scale 0.5,
                    // 0.5 and translation 100, 50.
                    float[] entry = {start.width() / v.getWidth(), start.height() / v.getHeight(), start.left - v.getLeft(), start.top - v.getTop()};
                    float dx = Math.abs(entry[2] - end[2]), dy = Math.abs(entry[3] - end[3]);
                    float dw = Math.abs(start.width() - v.getWidth() * end[0]), dh = Math.abs(start.height() - v.getHeight() * end[1]);
                    // Views that move or resize by less than 1 px jump straight to their end
                    // state.
                    if (dx < 1f && dy < 1f && dw < 1f && dh < 1f) {
                        applyTransform(v, end);
                        continue;
                    }
                    endTransforms.put(v, new float[][] {entry, end});
                    applyTransform(v, entry);
                    // The view at the arrangement offset is remembered so it can be raised above
                    // the others during the transition.
                    if (v == slotToTransform) pivotView = v;
                }
                starts.clear();
                if (endTransforms.isEmpty()) {
                    // With nothing to animate, every window frame's on-top flag is cleared at
                    // once.
                    for (WindowFrame frame : host.activity.windowFrames) if (frame != null) frame.setWindowOnTop(false);
                } else {
                    if (pivotView != null) pivotView.setTranslationZ(UiStyle.dpToPx(getContext(), 16f));
                    ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
                    anim.setDuration(340L);
                    anim.setInterpolator(SNAP_INTERPOLATOR);
                    anim.addUpdateListener(new AnimatorUpdateDispatcher(this, 2));
                    anim.addListener(new TransitionEndListener(this, 0));
                    animator = anim;
                    anim.start();
                }
            } else {
                // Without a new snapshot, a running transition has its end targets retargeted in
                // place; otherwise end states apply immediately.
                for (Map.Entry<View, float[]> e : ends.entrySet()) {
                    float[][] entry = endTransforms.get(e.getKey());
                    if (animator != null && entry != null) entry[1] = e.getValue();
                    else applyTransform(e.getKey(), e.getValue());
                }
            }
        } else {
            for (Map.Entry<View, int[]> e : startPositions.entrySet()) {
                View key = e.getKey();
                if (key.getVisibility() != VISIBLE) continue;
                // Offsets the view back to its old spot and animates the translation to zero, so
                // it appears to slide.
                int dx = e.getValue()[0] - key.getLeft();
                int dy = e.getValue()[1] - key.getTop();
                if (dx == 0 && dy == 0) continue;
                key.setTranslationX(dx);
                key.setTranslationY(dy);
                key.animate().translationX(0f).translationY(0f).setDuration(280L).setInterpolator(SLIDE_INTERPOLATOR).start();
            }
            startPositions.clear();
            for (Map.Entry<View, Integer> e : animatedSlots.entrySet()) {
                View key = e.getKey();
                int edge = e.getValue();
                // |edge| 1 slides in horizontally, 2 vertically; the sign gives the side
                key.setTranslationX(Math.abs(edge) == 1 ? Math.signum(edge) * key.getWidth() : 0f);
                key.setTranslationY(Math.abs(edge) == 2 ? Math.signum(edge) * key.getHeight() : 0f);
                key.animate().translationX(0f).translationY(0f).setDuration(280L).setInterpolator(SLIDE_INTERPOLATOR).start();
                slid = true;
            }
            animatedSlots.clear();
            // Icon states are refreshed only when at least one slot slid in.
            if (slid) host.refreshIconStates();
        }
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        // Cells are computed here from the spec sizes so every child can be measured exactly to
        // its cell.
        layoutTree(width, height);
        for (int i = 0; i < slots.length; i++) {
            Rect cell = slotRects.get(i);
            View slot = slots[i];
            if (slot == null || slot.getVisibility() == GONE) continue;
            if (cell == null) {
                slots[i].measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                continue;
            }
            boolean full = isMaximizedSlot(i);
            // Maximized slots are measured at the unscaled maximize size; onLayout scales them
            // down into the cell.
            slots[i].measure(MeasureSpec.makeMeasureSpec(full ? maxWidth : cell.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(full ? maxHeight : cell.height(), MeasureSpec.EXACTLY));
        }
        for (SplitHandle dv : splitHandles) measureExact(dv, dv.bounds);
        for (SwipeDismissView bar : splitBars) measureExact(bar, bar.bounds);
        for (ResizeHandleView h : slotDividers) measureExact(h, h.bounds);
        // While a slot is maximized the button is measured at zero size, matching its zero layout.
        if (maximizeButton != null) measureExact(maximizeButton, maximizedSlot >= 0 ? new Rect() : maximizeButton.bounds);
        setMeasuredDimension(width, height);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int a = event.getActionMasked();
        // Swap hold: the hovered target is the last box in state order under the finger, excluding
        // the held slot; lifting over one swaps them.
        if (pressedHandle >= 0) {
            if (a == MotionEvent.ACTION_MOVE) {
                int x = (int) event.getX(), y = (int) event.getY();
                int target = -1;
                for (Box n : (ArrayList<Box>) currentState().boxes) {
                    Rect cell = slotRects.get(n.id);
                    if (n.id != pressedHandle && cell != null && cell.contains(x, y)) target = n.id;
                }
                if (target != hoveredHandle) {
                    hoveredHandle = target;
                    // Ticks only on entering a new target, not on leaving to none.
                    if (target >= 0) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                    invalidate();
                }
            } else if (a == MotionEvent.ACTION_UP) {
                int held = pressedHandle, target = hoveredHandle;
                hideDragHandle();
                if (target >= 0) swapSlots(held, target);
            } else if (a == MotionEvent.ACTION_CANCEL) hideDragHandle();
            return true;
        }
        // An empty-area press consumes every event. Moving past slop or lifting disarms the long
        // press.
        if (pressPending) {
            if (a == MotionEvent.ACTION_MOVE) {
                if (!dragMoved && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragMoved = true;
                    removeCallbacks(longPressTask);
                }
            } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                removeCallbacks(longPressTask);
                pressPending = false;
            }
            return true;
        }
        if (pressedSlot < 0) return super.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            // Moving past slop reuses longPressFired, so a dragged press never counts as a tap.
            if (!longPressFired && Math.hypot(event.getX() - pressX, event.getY() - pressY) > touchSlop) {
                longPressFired = true;
                removeCallbacks(slotLongPressTask);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            removeCallbacks(slotLongPressTask);
            int tapped = pressedSlot;
            pressedSlot = -1;
            // A tap switches windows only if it lifts inside the same cell it pressed.
            if (!dragActive && !longPressFired && slotAt(event.getX(), event.getY()) == tapped) {
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                host.activity.sidebar.switchToWindow(tapped);
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(slotLongPressTask);
            pressedSlot = -1;
        }
        return true;
    }

    /** Queues slide-in animations for the slots of collapsed children. */
    public final void recordHidden(SplitNode node, SelectionState override) {
        ArrayList list = new ArrayList();
        HashSet ids = override.ids;
        for (int i = 0; i < node.children.size(); i++) {
            if (!ids.contains(i)) list.add(Integer.valueOf(i));
        }
        // last is the highest visible index, or -1 when every child is collapsed, in which case
        // every slot slides in from the positive side.
        int last = list.isEmpty() ? -1 : ((Integer) list.get(list.size() - 1)).intValue();
        int axis = node.isRow() ? 1 : 2;
        for (Integer boxed : (HashSet<Integer>) ids) {
            int index = boxed;
            // Rows slide horizontally and columns vertically. Children past the last visible one
            // come from the positive side; earlier ones come from the negative side.
            int edge = index > last ? axis : -axis;
            for (Integer slot : (ArrayList<Integer>) ((SplitNode) node.children.get(index)).slotList()) {
                animatedSlots.put(slots[slot], edge);
            }
        }
    }

    public final void markSlot(SplitSlot snap) {
        // Edge codes map as 0 to -1, 1 to -2, 2 to +1, and any other value to +2, using the
        // convention of animatedSlots.
        int delta = snap.edge == 0 ? -1 : snap.edge == 1 ? -2 : snap.edge == 2 ? 1 : 2;
        for (Integer s : (Set<Integer>) snap.slots) {
            // Out-of-range or null slots are skipped, so a stale split entry cannot break the
            // animation queue.
            if (s < 0 || s >= slots.length || slots[s] == null) continue;
            animatedSlots.put(slots[s], delta);
        }
    }

    /** Smallest size the node can take along the given axis. */
    public final int measureMinSize(SplitNode node, boolean horizontal) {
        if (node.isLeaf()) return host.minSizeOf(node.slot);
        List children = node.children;
        int sum = 0;
        int max = 0;
        for (SplitNode child : (List<SplitNode>) children) {
            int size = measureMinSize(child, horizontal);
            sum += size;
            max = Math.max(max, size);
        }
        // Along the split axis minima add up with the dividers; across it the largest minimum
        // wins. Example: minima 100 and 150 with divider 8 give 258 along and 150 across.
        return node.isRow() == horizontal ? (children.size() - 1) * dividerSize + sum : max;
    }

    public void setCanvas(CanvasLayout state) {
        // Keeps the current layoutTarget and only swaps the state.
        applyLayoutState(state, layoutTarget);
    }

    public void setDividersShown(boolean shown) {
        if (dividersShown == shown) return;
        dividersShown = shown;
        // Only handles and the button are invalidated; they read dividersShown when drawing, and
        // no relayout occurs.
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c instanceof SplitHandle || c instanceof ResizeHandleView || c instanceof EdgeTriggerView) c.invalidate();
        }
    }

    public void setLayout(SplitNode layout) {
        applyLayoutNode(layout, false);
    }

    public void setMaximized(int slot) {
        // -1 restores the normal layout. Visibility is recomputed before layout because layoutTree
        // reads which neighbours are visible.
        maximizedSlot = slot;
        host.refreshIconStates();
        refreshVisibility();
        requestLayout();
    }

    public void setSlotInset(HomeStateListener provider) {
        slotInsetProvider = provider;
        requestLayout();
    }

    public final void layoutNode(SplitNode node, Rect area) {
        if (node.isLeaf()) {
            // The leaf takes the rect it was given as its cell.
            slotRects.put(node.slot, area);
            return;
        }
        boolean horizontal = node.isRow();
        ArrayList indices = visibleIndices(node);
        int total = horizontal ? area.width() : area.height();
        // Space left for children after one divider between each pair of visible children.
        int columnIndex = Math.max(0, total - dividerSize * (indices.size() - 1));
        SelectionState override = nodeLayouts.get(node);
        float[] weights = override != null ? override.weights : node.weights;
        List children = node.children;
        int[] slot = new int[children.size()];
        for (int i = 0; i < slot.length; i++) slot[i] = firstLeafIndex((SplitNode) children.get(i));
        int[] span = new int[children.size()];
        if (!indices.isEmpty()) {
            double sum = 0;
            for (Integer i : (ArrayList<Integer>) indices) sum += (double) weights[i];
            if (sum > 0) {
                double[] exact = new double[children.size()];
                int used = 0;
                for (Integer boxed : (ArrayList<Integer>) indices) {
                    int i = boxed;
                    double base = (double) columnIndex * weights[i] / sum;
                    // The tiny epsilon keeps values like 99.9999999 from flooring to 99.
                    span[i] = (int) Math.floor(0.000000001 + base);
                    exact[i] = base - span[i];
                    used += span[i];
                }
                // Hand out the rounding remainder one pixel at a time
                ArrayList order = new ArrayList(indices);
                // Children are ranked by IndexComparator over their fractional parts and
                // first-leaf slots. Example: 100 px over weights 1, 1, 1 gives 33 each, and the
                // one spare pixel goes to the first child in that order.
                order.sort(new IndexComparator(exact, slot));
                int remainder = columnIndex - used;
                for (int i = 0; i < remainder; i++) span[(Integer) order.get(i % order.size())]++;
            } else span[(Integer) indices.get(indices.size() - 1)] = columnIndex;
        }
        LaneInfo info = new LaneInfo();
        info.bounds.set(area);
        info.columnIndex = columnIndex;
        info.span = span;
        // hidden stores the lane's horizontal flag; endDrag passes it on as the measuring axis.
        info.hidden = horizontal;
        info.children.addAll(indices);
        nodeLayoutsCopy.put(node, info);
        int start = horizontal ? area.left : area.top;
        // Held drag sizes replace the weights only on the dragged node and only while they fit the
        // lane.
        float[] fit = node == dragNode && heldSizes != null && fitsHeld(heldSizes, indices, columnIndex) ? heldSizes : null;
        // Dragging toward the start shifts the lane start back by the slack, so the held sizes
        // stay aligned with the far edge.
        if (fit != null && dragOffset < 0) start -= Math.round(dragSlack);
        for (int i = 0; i < indices.size(); i++) {
            int idx = (Integer) indices.get(i);
            int size = fit != null ? Math.round(fit[idx]) : span[idx];
            Rect childArea = horizontal ? new Rect(start, area.top, start + size, area.bottom) : new Rect(area.left, start, area.right, start + size);
            layoutNode((SplitNode) children.get(idx), childArea);
            start += size;
            if (i < indices.size() - 1) {
                // Each divider is looked up by the index of the visible child before it and placed
                // at the gap's start.
                SplitHandle handle = findDivider(node, idx);
                if (handle != null) handle.place(horizontal, start, area);
                start += dividerSize;
            }
        }
        for (SwipeDismissView bar : splitBars) {
            // Bars of this node are positioned within its area along the same axis.
            if (bar.window == node) bar.positionIn(horizontal, area);
        }
    }

    public final void layoutLeaves(int width, int height) {
        CanvasLayout state = currentState();
        int cols = state.cols;
        // Pixel size of one grid column, as computed by CanvasLayout.ratioOf from the width,
        // divider size and column count; the row size follows the same way.
        float columnIndex = CanvasLayout.ratioOf(width, dividerSize, cols);
        int rows = state.rows;
        float rowIndex = CanvasLayout.ratioOf(height, dividerSize, rows);
        unitWidth = columnIndex;
        unitHeight = rowIndex;
        CrashReporter preview = slotPreviewInfo;
        AxisLayout axis = slotPreview;
        ArrayList boxes = state.boxes;
        double[][] cells;
        // During a preview with matching cell data, cells come from fractional grid coordinates
        // instead of the state's boxes.
        if (axis != null && preview != null && (cells = preview.cells).length == boxes.size()) {
            for (int i = 0; i < boxes.size(); i++) {
                Integer slot = ((Box) boxes.get(i)).id;
                double[] cell = cells[i];
                double unitX = columnIndex;
                double unitY = rowIndex;
                int left = (int) Math.round(cell[0] * unitX), top = (int) Math.round(cell[1] * unitY);
                double ex = cell[0] + cell[2], ey = cell[1] + cell[3];
                // The far edges stop a divider short of the next cell, unless the cell reaches the
                // last column or row and extends flush to the edge. Example: unit 200, divider 8,
                // x 1, width 1.5 gives 200 to 492.
                int right = (int) Math.round(unitX * ex) - dividerSize, bottom = (int) Math.round(unitY * ey) - dividerSize;
                if (Math.abs(ex - state.cols) < 0.000001) right = width;
                if (Math.abs(ey - rows) < 0.000001) bottom = height;
                // Each cell is kept at least 1 px wide and tall.
                slotRects.put(slot, new Rect(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom)));
            }
        } else {
            for (Box n : (ArrayList<Box>) boxes) {
                int[] xy = state.scaledBounds(n, width, height, dividerSize);
                slotRects.put(n.id, new Rect(xy[0], xy[1], xy[2], xy[3]));
            }
        }
        for (ResizeHandleView h : slotDividers) {
            LaneGroup g = h.dragState;
            boolean vertical = g.vertical;
            h.pixelsPerUnit = vertical ? columnIndex : rowIndex;
            h.indexWidth = vertical ? rowIndex : columnIndex;
            SplitLayout owner = h.owner;
            AxisLayout active = owner.slotPreview;
            CrashReporter info;
            double pos;
            // The handle of the group being previewed follows the live preview position; all
            // others sit at their group's index.
            if (active != null && active.group == g && (info = owner.slotPreviewInfo) != null) pos = info.factor;
            else pos = g.index;
            int pad = UiStyle.dpToPx(h.getContext(), 6f);
            // Centred on the gap line; the extents run from g.from to g.to with 6 dp padding at
            // each end and minSlotSize thickness.
            int center = (int) Math.round(pos * h.pixelsPerUnit) - owner.dividerSize / 2;
            ArrayList leftovers = g.leftovers;
            int start = Math.round(g.from * h.indexWidth) + pad;
            int end = Math.round(g.to * h.indexWidth) - owner.dividerSize - pad;
            int hb = owner.minSlotSize;
            if (g.vertical) {
                h.bounds.set(center - hb / 2, start, hb / 2 + center, Math.max(start + 1, end));
            } else {
                h.bounds.set(start, center - hb / 2, Math.max(start + 1, end), hb / 2 + center);
            }
        }
        for (SwipeDismissView bar : splitBars) {
            SplitSlot entry = bar.entry;
            if (entry == null) continue;
            int start = entry.start, end = entry.end;
            // Edges other than 0 and 2 span columns at full height; edges 0 and 2 span rows at
            // full width.
            if (entry.edge != 0 && entry.edge != 2) {
                bar.positionIn(false, new Rect(Math.round(start * columnIndex), 0, Math.max(Math.round(start * columnIndex) + 1, Math.round(end * columnIndex) - dividerSize), height));
            } else {
                bar.positionIn(true, new Rect(0, Math.round(start * rowIndex), width, Math.max(Math.round(start * rowIndex) + 1, Math.round(end * rowIndex) - dividerSize)));
            }
        }
    }

    public final void layoutMaximized(int width, int height) {
        int count = maximizeState.positions.length;
        SplitNode window = maximizedNode();
        int stripHeight;
        if (window != null) {
            SelectionState override = nodeLayouts.get(window);
            float[] weights = override != null ? override.weights : window.weights;
            float lane = weights[0] + weights[1];
            // The strip takes the first child's share of the usable height. Example: height 1008,
            // divider 8, weights 3 and 1 give share 0.25 and strip 750.
            float share = lane > 0 ? weights[1] / lane : maximizeState.scale;
            int usable = height - dividerSize;
            stripHeight = Math.round((1 - share) * usable);
            // Held sizes from a live drag win while they fit the usable height.
            if (window == dragNode && heldSizes != null && fitsHeld(heldSizes, Arrays.asList(0, 1), usable)) {
                stripHeight = Math.round(heldSizes[0]);
            }
            // Records lane info for the two-child root, so endDrag can commit a drag of this
            // divider.
            LaneInfo panel = new LaneInfo();
            panel.bounds.set(0, 0, width, height);
            panel.columnIndex = Math.max(0, usable);
            panel.span = new int[] {stripHeight, Math.max(0, usable - stripHeight)};
            panel.hidden = false;
            panel.children.add(0);
            panel.children.add(1);
            nodeLayoutsCopy.put(window, panel);
            SplitHandle divider = findDivider(window, 0);
            if (divider != null) divider.place(false, stripHeight, new Rect(0, 0, width, height));
        } else if (maximizeState.span >= 0) {
            // Without the two-child node, the arrangement's scale alone sets the strip height.
            stripHeight = Math.round((1 - maximizeState.scale) * (height - dividerSize));
        } else stripHeight = height;
        // The arrangement grid fills the strip area: spread in ordered mode and packed otherwise,
        // then mirrored when requested.
        LayoutState grid = maximizeState.ordered
                ? Arrangement.layoutSpread(width, stripHeight, count, dividerSize)
                : Arrangement.layoutPacked(width, stripHeight, stripHeight, count, dividerSize);
        if (maximizeState.mirrored) Arrangement.mirror(grid, width, stripHeight, maximizeState.ordered);
        int bandHeight = grid.crossSize;
        slotRects.put(maximizeState.offset, new Rect(grid.mainOffset, grid.crossOffset, grid.mainSize + grid.mainOffset, grid.crossOffset + bandHeight));
        // The span slot fills everything below the strip and its divider.
        if (maximizeState.span >= 0) slotRects.put(maximizeState.span, new Rect(0, dividerSize + stripHeight, width, height));
        // Every cell shares one rounded size, so all small cells match.
        int cellWidth = Math.round(grid.mainItemSize), cellHeight = Math.round(grid.crossItemSize);
        for (int i = 0; i < count; i++) {
            slotRects.put(maximizeState.positions[i], new Rect(grid.mainPositions[i], grid.crossPositions[i], grid.mainPositions[i] + cellWidth, grid.crossPositions[i] + cellHeight));
        }
        maxWidth = grid.mainSize;
        maxHeight = bandHeight;
        maximizeScale = grid.scale;
        EdgeTriggerView button = maximizeButton;
        if (button != null) {
            boolean ordered = maximizeState.ordered, mirrored = maximizeState.mirrored;
            Rect bar = button.bounds;
            int thickness = minSlotSize;
            if (ordered) {
                // Centered in the gap between the maximized slot and the first cell
                int gapY = ((mirrored ? grid.crossPositions[0] + cellHeight : grid.crossOffset + grid.crossSize) + (mirrored ? grid.crossOffset : grid.crossPositions[0])) / 2;
                Rect strip = new Rect(0, gapY - thickness / 2, width, thickness / 2 + gapY);
                button.vertical = false;
                bar.set(strip);
            } else {
                // Centred horizontally in the gap between the maximized slot and the first cell,
                // spanning the strip height.
                int gapX = ((mirrored ? grid.mainPositions[0] + cellWidth : grid.mainOffset + grid.mainSize) + (mirrored ? grid.mainOffset : grid.mainPositions[0])) / 2;
                Rect strip = new Rect(gapX - thickness / 2, 0, thickness / 2 + gapX, stripHeight);
                button.vertical = true;
                bar.set(strip);
            }
        }
    }

    /**
     * True when target can be reached from ancestor without passing through a collapsed child.
     */
    public final boolean isAncestorVisible(SplitNode ancestor, SplitNode target) {
        if (ancestor == target) return true;
        if (ancestor.isLeaf()) return false;
        SelectionState override = nodeLayouts.get(ancestor);
        for (int i = 0; i < ancestor.children.size(); i++) {
            if (override != null && override.ids.contains(i)) continue;
            if (isAncestorVisible((SplitNode) ancestor.children.get(i), target)) return true;
        }
        return false;
    }

    public final void rebuildHandles() {
        for (ResizeHandleView h : slotDividers) removeView(h);
        slotDividers.clear();
        CanvasLayout state = currentState();
        // Outside grid mode no handles exist, so this call only removes the old ones.
        if (state == null) return;
        ArrayList groups = new ArrayList();
        // Groups of both orientations are collected, first with true and then with false, and each
        // one gets a handle.
        MathUtil.collectGroups(state, true, groups);
        MathUtil.collectGroups(state, false, groups);
        for (LaneGroup g : (ArrayList<LaneGroup>) groups) {
            ResizeHandleView handle = new ResizeHandleView(this, getContext(), g);
            slotDividers.add(handle);
            addView(handle);
        }
    }

    public final void rebuildBars() {
        for (SwipeDismissView bar : splitBars) removeView(bar);
        splitBars.clear();
        for (Map.Entry<SplitNode, SelectionState> entry : nodeLayouts.entrySet()) {
            SplitNode key = entry.getKey();
            ArrayList list = visibleIndices(key);
            // A node with every child collapsed gets no bar.
            if (list.isEmpty()) continue;
            boolean after = false;
            boolean before = false;
            for (Integer index : (HashSet<Integer>) entry.getValue().ids) {
                // A collapsed index past the last visible child asks for a bar after the content;
                // any other asks for one before. Example: visible [1] with ids {0, 2} gives both
                // bars.
                if (index.intValue() > ((Integer) list.get(list.size() - 1)).intValue()) {
                    after = true;
                    continue;
                }
                before = true;
            }
            if (after) {
                SwipeDismissView bar = new SwipeDismissView(this, getContext(), key, true);
                splitBars.add(bar);
                addView(bar);
            }
            if (before) {
                SwipeDismissView bar = new SwipeDismissView(this, getContext(), key, false);
                splitBars.add(bar);
                addView(bar);
            }
        }
        // Each split leaf gets a bar of its own, positioned by layoutLeaves.
        for (SplitSlot split : splitLeaves) {
            SwipeDismissView bar = new SwipeDismissView(this, getContext(), split);
            splitBars.add(bar);
            addView(bar);
        }
    }
}
