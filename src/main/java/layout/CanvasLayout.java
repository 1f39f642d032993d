/*
 * Holds a grid of cols by rows cells and a list of rectangular boxes, one per window slot, plus an
 * optional main slot. fromJson checks each box as it reads it (id range, uniqueness, bounds,
 * overlap), and toJson writes the same field names back. Split trees link to boxes in both
 * directions: addBoxesFromTree carves a region into boxes from a SplitNode, while getTree and
 * buildSimpleTree build trees from the current boxes. scaledBounds turns a box's cell coordinates
 * into pixel edges for a given size. getTree keeps cachedTree and cachedKey up to date, and copy
 * does not carry them over.
 */
package layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * cols x rows 格的画布布局，每个窗口占一个矩形框。
 */
public final class CanvasLayout {
    public final int cols;
    public final int rows;
    /**
     * Boxes stay in insertion order. getKey, getTree and slotList all follow this order, and
     * lookups by slot return the first match.
     */
    public final ArrayList<Box> boxes = new ArrayList<>();
    /**
     * -1 means there is no main slot. fromJson keeps a value only if it names an existing box, and
     * toJson leaves the field out when it is negative.
     */
    public int mainSlot = -1;
    /**
     * getTree fills this cache, and it is reused only while cachedKey equals getKey(), so any
     * change to a box's id or geometry forces a rebuild on the next call.
     */
    public SplitNode cachedTree;
    public String cachedKey;

    public CanvasLayout(int cols, int rows) {
        this.cols = cols;
        this.rows = rows;
    }

    public static CanvasLayout forOrientation(boolean landscape) {
        // landscape true gives 24 columns by 48 rows; false gives 48 columns by 24 rows.
        return landscape ? new CanvasLayout(24, 48) : new CanvasLayout(48, 24);
    }

    /** (count + total) 平分成 whole 份，每份多大。 */
    public static float ratioOf(int count, int total, int whole) {
        // Example: ratioOf(1000, 8, 24) = 1008 / 24 = 42.0 pixels per cell.
        return (float) (count + total) / (float) whole;
    }

    public static CanvasLayout fromJson(JSONObject json) throws JSONException {
        // Missing sizes default to 24 by 12, which the doubling step below then turns into 48 by
        // 24.
        int cols = json.optInt("cols", 24);
        int rows = json.optInt("rows", 12);
        if (cols < 4 || rows < 4 || cols > 96 || rows > 96) {
            throw new JSONException("画布格数不对");
        }
        CanvasLayout result = new CanvasLayout(cols, rows);
        JSONArray arr = json.optJSONArray("boxes");
        if (arr != null) {
            // Each box is checked only against boxes accepted before it, so duplicate and overlap
            // checks end up covering every pair. One bad box rejects the whole layout, and a
            // missing slot, x, y, w or h key makes getInt throw.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Box b = new Box(
                    o.getInt("slot"),
                    o.getInt("x"),
                    o.getInt("y"),
                    o.getInt("w"),
                    o.getInt("h")
                );
                // Slot ids must lie in 0..63 and must not repeat.
                if (b.id < 0 || b.id >= 64 || result.hasSlot(b.id)) {
                    throw new JSONException("画布里的窗口号不对");
                }
                // fitsInside also rejects a width or height below one cell.
                if (!result.fitsInside(b.x, b.y, b.width, b.height)) {
                    throw new JSONException("画布里的框出界了");
                }
                // An ignoreSlot of -1 matches no valid id, so the box is checked against every box
                // already added.
                if (!result.isAreaFree(b.x, b.y, b.width, b.height, -1)) {
                    throw new JSONException("画布里的框重叠了");
                }
                result.boxes.add(b);
            }
        }
        int main = json.optInt("main", -1);
        // A main slot that names no box is dropped silently rather than failing the parse.
        result.mainSlot = result.hasSlot(main) ? main : -1;
        // 24x12 或 12x24 的画布按两倍放大成 48x24 或 24x48。
        if ((result.cols * 2 == 48 && result.rows * 2 == 24)
            || (result.cols * 2 == 24 && result.rows * 2 == 48)) {
            // Every coordinate and size is multiplied by 2, so the bounds and no-overlap checks
            // still hold. Example: a box with x=3, w=4 on 24x12 becomes x=6, w=8 on 48x24.
            CanvasLayout doubled = new CanvasLayout(result.cols * 2, result.rows * 2);
            for (Box b : result.boxes) {
                doubled.boxes.add(new Box(b.id, b.x * 2, b.y * 2, b.width * 2, b.height * 2));
            }
            doubled.mainSlot = result.mainSlot;
            return doubled;
        }
        return result;
    }

    /** 按分割树的权重把区域切开，每片叶子加一个框。最后一块补满余下的格子。 */
    public static void addBoxesFromTree(CanvasLayout layout, SplitNode node, int x, int y, int width, int height) {
        // A leaf ends the recursion and takes the whole region it is given as one box. Boxes are
        // appended in tree order with no overlap or duplicate check.
        if (node.isLeaf()) {
            layout.boxes.add(new Box(node.slot, x, y, width, height));
            return;
        }
        float[] weights = node.weights;
        int start = 0;
        float acc = 0f;
        float sum = 0f;
        for (float weight : weights) {
            sum += weight;
        }
        // If the weights sum to zero or less, the code divides by 1, so each child's share is span
        // times its raw weight.
        float total = sum <= 0f ? 1f : sum;
        int span = node.isRow() ? width : height;
        List<SplitNode> children = node.children;
        for (int i = 0; i < children.size(); i++) {
            // acc holds the running fractional edge. Rounding this cumulative edge, rather than
            // each slice's size, keeps rounding errors from adding up. Example: span 10 with
            // weights 1 and 2 gives acc 3.33, which rounds to 3, and the last child takes the
            // remaining 7.
            acc = span * weights[i] / total + acc;
            // The last child always ends at span, so the slices cover the region exactly.
            int end = i == children.size() - 1 ? span : Math.round(acc);
            // A slice that rounds to zero or less is widened to one cell, capped at span. Example:
            // weights 0.05 and 20 on span 10 give acc 0.025, which rounds to 0 and is forced to 1.
            if (end <= start) {
                end = Math.min(span, start + 1);
            }
            int size = end - start;
            // A row split places children side by side along the width; any other direction stacks
            // them along the height.
            if (node.isRow()) {
                addBoxesFromTree(layout, children.get(i), x + start, y, size, height);
            } else {
                addBoxesFromTree(layout, children.get(i), x, y + start, width, size);
            }
            start = end;
        }
    }

    /**
     * Uses the same field names fromJson reads, but a 24x12 or 12x24 layout written here comes
     * back doubled when it is read again.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("cols", cols);
        json.put("rows", rows);
        if (mainSlot >= 0) {
            json.put("main", mainSlot);
        }
        JSONArray arr = new JSONArray();
        for (Box b : boxes) {
            JSONObject o = new JSONObject();
            o.put("slot", b.id);
            o.put("x", b.x);
            o.put("y", b.y);
            o.put("w", b.width);
            o.put("h", b.height);
            arr.put(o);
        }
        json.put("boxes", arr);
        return json;
    }

    public final boolean hasSlot(int id) {
        return findBySlot(id) != null;
    }

    public final Box findBySlot(int id) {
        for (Box box : boxes) {
            if (box.id == id) {
                return box;
            }
        }
        return null;
    }

    /**
     * Returns the slot whose box has the largest area. Slots with no box are skipped, ties keep
     * the earlier slot, and the result is -1 when nothing matches.
     */
    public final int pickLargest(ArrayList<Integer> slots) {
        int best = -1;
        int bestArea = -1;
        for (int id : slots) {
            Box box = findBySlot(id);
            if (box == null) {
                continue;
            }
            int area = box.width * box.height;
            if (area > bestArea) {
                bestArea = area;
                best = id;
            }
        }
        return best;
    }

    /**
     * Returns a raw list of Integer slot ids in box order.
     */
    public final ArrayList slotList() {
        ArrayList result = new ArrayList();
        for (Box box : boxes) {
            result.add(box.id);
        }
        return result;
    }

    /**
     * Passing the moving box's slot as ignoreSlot keeps it from colliding with itself; -1 checks
     * against every box.
     */
    public final boolean isAreaFree(int x, int y, int width, int height, int ignoreSlot) {
        for (Box box : boxes) {
            if (box.id == ignoreSlot) {
                continue;
            }
            if (box.intersects(x, y, width, height)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pushes each box that overlaps src to the far side of src along one axis: 0 moves x and
     * anything else moves y, with sign > 0 pushing right or down and otherwise left or up. It then
     * recursively pushes whatever the moved boxes now overlap. It returns false if a box would
     * leave the grid or the recursion goes deeper than boxes.size() + 2 levels, which stops
     * endless cycles.
     */
    public final boolean shiftNeighbors(Box src, int axis, int sign, int depth) {
        if (depth > boxes.size() + 2) {
            return false;
        }
        // The loop runs over a snapshot of the list.
        ArrayList<Box> copy = new ArrayList<>(boxes);
        for (Box other : copy) {
            if (other == src || !other.intersects(src.x, src.y, src.width, src.height)) {
                continue;
            }
            if (axis == 0) {
                // A positive sign makes other start at src's right edge; a negative sign makes
                // other end at src.x.
                other.x = sign > 0 ? src.right() : src.x - other.width;
            } else {
                other.y = sign > 0 ? src.bottom() : src.y - other.height;
            }
            // Moves made before a false return are not undone, so a failed push leaves the layout
            // partly shifted. copy() gives a separate layout to try the push on.
            if (!fitsInside(other.x, other.y, other.width, other.height)
                || !shiftNeighbors(other, axis, sign, depth + 1)) {
                return false;
            }
        }
        return true;
    }

    public final boolean fitsInside(int x, int y, int width, int height) {
        // Example: with 24 columns, x=20 and w=4 fits, but x=21 and w=4 does not.
        return x >= 0 && y >= 0 && width >= 1 && height >= 1
            && x + width <= cols && y + height <= rows;
    }

    /**
     * True only for two different existing boxes that sit side by side with the same y and height,
     * or one above the other with the same x and width. Edges that only partly line up do not
     * count.
     */
    public final boolean areNeighbors(int id1, int id2) {
        Box a = findBySlot(id1);
        Box b = findBySlot(id2);
        if (a == null || b == null || id1 == id2) {
            return false;
        }
        boolean horizontal = (a.isLeftOf(b) || b.isLeftOf(a))
            && a.y == b.y && a.height == b.height;
        boolean vertical = (a.isAbove(b) || b.isAbove(a))
            && a.x == b.x && a.width == b.width;
        return horizontal || vertical;
    }

    /** 把当前框排成一排叶子的分割树，按框的键缓存。 */
    public final SplitNode getTree() {
        String key = getKey();
        if (cachedTree != null && key.equals(cachedKey)) {
            return cachedTree;
        }
        // An empty layout gives leaf(0), even though slot 0 has no box.
        if (boxes.isEmpty()) {
            cachedTree = SplitNode.leaf(0);
        } else if (boxes.size() == 1) {
            cachedTree = SplitNode.leaf(boxes.get(0).id);
        } else {
            // Box positions are ignored: every box becomes an equal-weight child of one row split,
            // in list order. The returned tree is the cached instance, so changing its weights
            // also changes what later calls return.
            SplitNode[] leaves = new SplitNode[boxes.size()];
            float[] ones = new float[boxes.size()];
            for (int i = 0; i < leaves.length; i++) {
                leaves[i] = SplitNode.leaf(boxes.get(i).id);
                ones[i] = 1f;
            }
            cachedTree = SplitNode.split("row", ones, leaves);
        }
        cachedKey = key;
        return cachedTree;
    }

    public final CanvasLayout copy() {
        // Each box is copied, so moving a box in the copy leaves this layout untouched. The cached
        // tree is not carried over and gets rebuilt on demand.
        CanvasLayout result = new CanvasLayout(cols, rows);
        for (Box box : boxes) {
            result.boxes.add(new Box(box.id, box.x, box.y, box.width, box.height));
        }
        result.mainSlot = mainSlot;
        return result;
    }

    /** 只取编号 0 到 5 的框，按面积挑最大的至多 4 个，拼成简单分割树。 */
    public final SplitNode buildSimpleTree() {
        ArrayList<Box> sorted = new ArrayList<>();
        for (Box b : boxes) {
            if (b.id >= 0 && b.id < 6) {
                sorted.add(b);
            }
        }
        // Largest area comes first. Collections.sort is stable, so boxes with equal areas keep
        // their list order.
        Collections.sort(sorted, Comparator.comparingInt((Box b) -> b.width * b.height).reversed());
        if (sorted.isEmpty()) {
            return SplitNode.leaf(0);
        }
        int count = Math.min(4, sorted.size());
        SplitNode[] leaves = new SplitNode[count];
        for (int i = 0; i < count; i++) {
            leaves[i] = SplitNode.leaf(sorted.get(i).id);
        }
        if (count == 1) {
            return leaves[0];
        }
        if (count == 2) {
            return SplitNode.split("row", new float[]{1, 1}, new SplitNode[]{leaves[0], leaves[1]});
        }
        if (count == 3) {
            return SplitNode.split("row", new float[]{1, 1, 1}, new SplitNode[]{leaves[0], leaves[1], leaves[2]});
        }
        // Four boxes form a 2x2 grid: a col split of two rows, with the two largest boxes on top
        // and the next two below. Boxes after the fourth are left out.
        SplitNode topRow = SplitNode.split("row", new float[]{1, 1}, new SplitNode[]{leaves[0], leaves[1]});
        SplitNode bottomRow = SplitNode.split("row", new float[]{1, 1}, new SplitNode[]{leaves[2], leaves[3]});
        return SplitNode.split("col", new float[]{1, 1}, new SplitNode[]{topRow, bottomRow});
    }

    public final String getKey() {
        // Example: a 24x48 layout with slot 3 at 0,0, size 12x24, gives "24x48:3@0,0,12,24;". The
        // same boxes in a different order give a different key.
        StringBuilder sb = new StringBuilder();
        sb.append(cols).append("x").append(rows).append(":");
        for (Box b : boxes) {
            sb.append(b.id).append('@')
                .append(b.x).append(',').append(b.y).append(',')
                .append(b.width).append(',').append(b.height).append(';');
        }
        return sb.toString();
    }

    /** 把格子框换成像素框，右边和下边让出 inset 做分隔缝，贴边的框铺到底。 */
    public final int[] scaledBounds(Box box, int width, int height, int inset) {
        // Each cell spans (size + inset) / cells pixels, so the last cell's far edge minus inset
        // lands on the full size. Example: width 1000, inset 8 and 24 cols give 42 pixels per
        // cell. A box with x=0, w=12 spans 0..496, and the next box starts at 504, leaving an
        // 8-pixel gap.
        float scaleX = ratioOf(width, inset, cols);
        float scaleY = ratioOf(height, inset, rows);
        int left = Math.round(box.x * scaleX);
        int top = Math.round(box.y * scaleY);
        int right = Math.round(box.right() * scaleX) - inset;
        int bottom = Math.round(box.bottom() * scaleY) - inset;
        // Boxes that touch the right or bottom border are set to end exactly at width or height,
        // whatever the rounding gives.
        if (box.right() == cols) {
            right = width;
        }
        if (box.bottom() == rows) {
            bottom = height;
        }
        // The array holds left, top, right and bottom. Right and bottom are kept at least one
        // pixel past left and top, for example when inset is larger than a box's pixel size.
        return new int[]{left, top, Math.max(left + 1, right), Math.max(top + 1, bottom)};
    }
}
