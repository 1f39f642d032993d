/*
 * Immutable pair that returns a boolean flag together with a LyricLines value.
 */
package app.action;

public final class FlaggedValue {
    public final boolean flag;
    public final LyricLines value;

    public FlaggedValue(boolean flag, LyricLines value) {
        this.flag = flag;
        this.value = value;
    }
}
