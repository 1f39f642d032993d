/*
 * Holds a mutable pair of long bounds, minValue and maxValue, with no checks between them.
 */
package app.net;

public final class LongRange {
    public long minValue;
    public long maxValue;
}
