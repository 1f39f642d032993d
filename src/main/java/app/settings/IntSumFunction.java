/*
 * Adds two boxed Integers; a null argument throws when unboxed.
 */
package app.settings;

import java.util.function.BiFunction;

/** app.settings.IntSumFunction — 两个 Integer 求和的合并函数。 */
public final class IntSumFunction implements BiFunction<Integer, Integer, Integer> {
    @Override
    public Integer apply(Integer a, Integer b) {
        return Integer.sum(a, b);
    }
}
