/*
 * Describes a layout as a tree: each split node divides its area among its children by weight, and
 * each leaf names one window slot. Each split node keeps two weight arrays: weights, which can
 * change, and baseWeights, which resetWeights copies back and copyBaseWeights takes from another
 * tree. fromJson reads through parseNode, which checks the direction, child count and depth and
 * clamps the weights; fromJson then rejects slot ids that are outside 0..63 or repeated. toJson
 * writes the same field names parseNode reads, and CanvasLayout.addBoxesFromTree turns a tree into
 * boxes.
 */
package layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 布局树。非叶子由 row 或 col 切成 n 块，权重决定每块占的比例。
 * 叶子里放了窗户编号。
 */
public final class SplitNode {
    /**
     * null marks a leaf. "row" splits children side by side, and "col" stacks them, as
     * CanvasLayout.addBoxesFromTree reads it.
     */
    public final String direction;
    /**
     * Split nodes carry -1 here.
     */
    public final int slot;
    /**
     * children and weights run in parallel: weights[i] belongs to children.get(i).
     */
    public final List<SplitNode> children;
    public final float[] weights;
    /** 基线权重，resetWeights 时抄回 weights。 */
    public final float[] baseWeights;

    public SplitNode(
        String direction,
        int slot,
        List<SplitNode> children,
        float[] weights,
        float[] baseWeights
    ) {
        this.direction = direction;
        this.slot = slot;
        this.children = children;
        this.weights = weights;
        this.baseWeights = baseWeights;
    }

    /** 新叶。slot 填窗户编号。 */
    public static SplitNode leaf(int slot) {
        // Collections.emptyList is immutable, so no children can be added to a leaf.
        return new SplitNode(null, slot, Collections.emptyList(), new float[0], new float[0]);
    }

    /** 由方向、权重和子节点拼一个分割节点，权重同时抄作基线。 */
    public static SplitNode split(String direction, float[] base, SplitNode[] kids) {
        List<SplitNode> list = new ArrayList<>();
        Collections.addAll(list, kids);
        // Both arrays are cloned, so later changes to weights reach neither baseWeights nor the
        // caller's array.
        return new SplitNode(direction, -1, list, base.clone(), base.clone());
    }

    /** 判断两树是否同形。 */
    public static boolean sameShape(SplitNode first, SplitNode second) {
        // Only direction and child counts are compared, recursively. Slot numbers and weights are
        // ignored, and two leaves always match.
        if (first.isLeaf() || second.isLeaf()) {
            return first.isLeaf() && second.isLeaf();
        }
        if (!first.direction.equals(second.direction)
            || first.children.size() != second.children.size()) {
            return false;
        }
        for (int i = 0; i < first.children.size(); i++) {
            if (!sameShape((SplitNode) first.children.get(i), (SplitNode) second.children.get(i))) {
                return false;
            }
        }
        return true;
    }

    public final boolean isLeaf() {
        return direction == null;
    }

    public final boolean isRow() {
        return "row".equals(direction);
    }

    /**
     * Appends leaf slots depth-first, left to right, which is the order addBoxesFromTree lays them
     * out in.
     */
    public final void collectSlots(ArrayList<Integer> out) {
        if (isLeaf()) {
            out.add(slot);
        } else {
            for (SplitNode child : children) {
                child.collectSlots(out);
            }
        }
    }

    /**
     * Builds the full slot list on every call.
     */
    public final boolean containsSlot(int id) {
        return slotList().contains(id);
    }

    /**
     * Deep copy: new child nodes and cloned weight arrays, so edits to the copy leave this tree
     * alone.
     */
    public final SplitNode copy() {
        if (isLeaf()) {
            return leaf(slot);
        }
        List<SplitNode> newKids = new ArrayList<>();
        for (SplitNode child : children) {
            newKids.add(child.copy());
        }
        return new SplitNode(direction, -1, newKids, weights.clone(), baseWeights.clone());
    }

    public final ArrayList<Integer> slotList() {
        ArrayList<Integer> out = new ArrayList<>();
        collectSlots(out);
        return out;
    }

    public final void resetWeights() {
        // Leaves have empty arrays, so nothing is copied for them.
        System.arraycopy(baseWeights, 0, weights, 0, weights.length);
        for (SplitNode child : children) {
            child.resetWeights();
        }
    }

    /** 两边都不是叶子且权重个数一样时，把 src 的基线权重抄过来，再逐个子节点照做。 */
    public final void copyBaseWeights(SplitNode src) {
        // A length mismatch stops the copy at that node and below it. Only baseWeights change
        // here, so weights pick them up only after resetWeights.
        if (isLeaf() || src.isLeaf() || baseWeights.length != src.baseWeights.length) {
            return;
        }
        System.arraycopy(src.baseWeights, 0, baseWeights, 0, baseWeights.length);
        for (int i = 0; i < children.size() && i < src.children.size(); i++) {
            ((SplitNode) children.get(i)).copyBaseWeights((SplitNode) src.children.get(i));
        }
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // A leaf writes only its slot, and parseNode checks for that key first.
        if (isLeaf()) {
            json.put("slot", slot);
            return json;
        }
        json.put("split", direction);
        JSONArray weightsJson = new JSONArray();
        for (float weight : weights) {
            weightsJson.put(weight);
        }
        json.put("weights", weightsJson);
        JSONArray baseJson = new JSONArray();
        for (float weight : baseWeights) {
            baseJson.put(weight);
        }
        json.put("base", baseJson);
        JSONArray childJson = new JSONArray();
        for (SplitNode child : children) {
            childJson.put(child.toJson());
        }
        json.put("children", childJson);
        return json;
    }

    public static SplitNode fromJson(JSONObject json) throws JSONException {
        SplitNode root = parseNode(json, 0);
        ArrayList<Integer> slots = root.slotList();
        for (int i = 0; i < slots.size(); i++) {
            // indexOf returning an earlier position marks a duplicate. Example: slots [2, 5, 2]
            // fail at i=2 because indexOf(2) is 0.
            if (slots.get(i) < 0 || slots.get(i) >= 64 || slots.indexOf(slots.get(i)) != i) {
                throw new JSONException("布局里的窗口编号不对");
            }
        }
        return root;
    }

    public static SplitNode parseNode(JSONObject json, int depth) throws JSONException {
        // The root is depth 0, so nodes may sit at depths 0 to 4. A leaf at depth 5 is also
        // rejected, because this check runs first.
        if (depth > 4) {
            throw new JSONException("布局层级太深");
        }
        // A "slot" key makes the node a leaf even if it also has split or children.
        if (json.has("slot")) {
            return leaf(json.getInt("slot"));
        }
        String dir = json.getString("split");
        if (!"row".equals(dir) && !"col".equals(dir)) {
            throw new JSONException("未知的切分方向");
        }
        JSONArray kidsJson = json.getJSONArray("children");
        if (kidsJson.length() < 2 || kidsJson.length() > 4) {
            throw new JSONException("每次切分 2 到 4 块");
        }
        SplitNode[] kids = new SplitNode[kidsJson.length()];
        for (int i = 0; i < kids.length; i++) {
            kids[i] = parseNode(kidsJson.getJSONObject(i), depth + 1);
        }
        // The weight arrays always get one entry per child, whatever the length of the JSON array.
        float[] weightsValue = readWeights(json.optJSONArray("weights"), kids.length);
        // Without "base", the baseline starts as a copy of weights.
        float[] baseValue = json.has("base")
            ? readWeights(json.optJSONArray("base"), kids.length)
            : weightsValue.clone();
        List<SplitNode> list = new ArrayList<>();
        Collections.addAll(list, kids);
        return new SplitNode(dir, -1, list, weightsValue, baseValue);
    }

    public static float[] readWeights(JSONArray arr, int size) {
        float[] result = new float[size];
        for (int i = 0; i < size; i++) {
            // A missing array, a missing entry or a non-numeric entry reads as 1.0; extra entries
            // are ignored.
            double v = arr == null ? 1.0 : arr.optDouble(i, 1.0);
            // Values are clamped to 0.05..20, so 0 becomes 0.05, 50 becomes 20, and the largest
            // weight is at most 400 times the smallest.
            result[i] = (float) Math.max(0.05, Math.min(20.0, v));
        }
        return result;
    }
}
