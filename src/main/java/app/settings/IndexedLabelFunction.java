/*
 * Turns an int into a label by appending the fixed suffix, so apply(3) with suffix "页" gives "3页".
 */
package app.settings;

import java.util.function.IntFunction;

/** 把序号和固定后缀拼成文字。 */
public final class IndexedLabelFunction implements IntFunction {
    public final String suffix;

    public IndexedLabelFunction(String s){suffix=s;}
    @Override public final Object apply(int index) { return index+suffix; }


}
