/*
 * Sorts boxed Integer indices by reading parallel keys and idx arrays, leaving the arrays
 * themselves untouched.
 */
package layout;

import java.util.Comparator;

/** 按 keys 降序比较两个下标；两值相差不超过 1e-6 时按 idx 中对应值升序。 */
public final class IndexComparator implements Comparator {
    public final double[] keys;
    public final int[] idx;
    public IndexComparator(double[] keys, int[] idx) { this.keys = keys; this.idx = idx; }
    @Override public final int compare(Object a, Object b) {
        // Elements must be Integer; e.g. keys 0.5 and 0.5000001 tie, so idx decides.
        int i = (Integer) a, j = (Integer) b;
        return Math.abs(keys[i] - keys[j]) > 1e-6 ? Double.compare(keys[j], keys[i]) : Integer.compare(idx[i], idx[j]);
    }
}
