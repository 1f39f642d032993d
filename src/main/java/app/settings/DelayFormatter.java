/*
 * Turns a signed step count into a label in seconds. Zero gives the no-adjust text, negatives read
 * as earlier and positives as later.
 */
package app.settings;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.function.IntFunction;

public final class DelayFormatter implements IntFunction {
    @Override
    public final Object apply(int value) {
        String minutesText;
        if (value == 0) {
            minutesText = "不调";
        } else {
            // Each step is 50 ms; the label shows the offset in seconds.
            int millis = Math.abs(value) * 50;
            BigDecimal decimal = new BigDecimal(millis).movePointLeft(3);
            int sign = decimal.signum();
            BigDecimal normalized = decimal;
            if (sign == 0) {
                normalized = new BigDecimal(BigInteger.ZERO, 0);
            } else {
                normalized = decimal.stripTrailingZeros();
            }
            // toPlainString avoids exponent form: 20000 steps is 1000000 ms, and 1000.000 strips
            // to 1E+3 but prints as 1000. Likewise -3 steps gives 0.150, then 0.15, so the label
            // is the earlier prefix with 0.15.
            String plain = normalized.toPlainString();
            StringBuilder builder = new StringBuilder();
            StringBuilder prefixed = builder.append(value < 0 ? "提前 " : "推后 ").append(plain);
            minutesText = prefixed.append(" 秒").toString();
        }
        return minutesText;
    }
}
