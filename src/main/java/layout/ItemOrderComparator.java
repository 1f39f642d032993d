/*
 * Orders boxes by ascending MathUtil.sortKey on the chosen axis.
 */
package layout;

import input.MathUtil;

import java.util.Comparator;

public record ItemOrderComparator(int key, boolean vertical) implements Comparator<Box> {
    @Override
    public int compare(Box a, Box b) {
        return MathUtil.sortKey(a, vertical) - MathUtil.sortKey(b, vertical);
    }
}
