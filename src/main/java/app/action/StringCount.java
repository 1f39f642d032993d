/*
 * Mutable holder that pairs a string with an integer count; they start as null and zero.
 */
package app.action;

public final class StringCount {
    public String text;
    public int count;

    public StringCount() {}
}
