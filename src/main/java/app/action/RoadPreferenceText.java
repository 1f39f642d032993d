/*
 * Holds regexes that find route preferences in Chinese text: avoid highways, fewer tolls, avoid
 * congestion, prefer highways, and connector words to trim. It turns the resulting flag bits into
 * a route strategy code or a readable label.
 */
package app.action;

import java.util.regex.Pattern;

public abstract class RoadPreferenceText {
    public static final Pattern HIGHWAY_AVOID_PATTERN = Pattern.compile("(?:不要|不|别|避开|避免|躲开|绕开)(?:走|上)?高速(?:公路)?|走(?:国道|普通路)");
    public static final Pattern TOLL_AVOID_PATTERN = Pattern.compile("(?:少|不|别|避开|避免|躲开|不要)(?:走)?收费(?:的路|站)?|(?:少花|省)(?:钱|过路费)|免费(?:的)?路");
    public static final Pattern CONGESTION_AVOID_PATTERN = Pattern.compile("(?:躲避|避开|避免|躲开|绕开|别|不要)(?:拥堵|堵车|堵)|避堵|不堵(?:车)?(?:的路)?");
    public static final Pattern HIGHWAY_PREFER_PATTERN = Pattern.compile("(?:走|上)高速|高速优先|优先(?:走)?高速");
    public static final Pattern CONNECTOR_SPLIT_PATTERN = Pattern.compile("^(?:并且|而且|然后|要|并|和|还要|路线|路上)+|(?:并且|而且|然后|要|并|和|还要|的路线|路线|路上|的路|走)+$");

    // 标志位：1=不走高速 2=少收费 4=躲避拥堵 8=走高速
    public static int toStrategyCode(int flags) {
        boolean avoidHighway = (flags & 1) != 0;
        boolean avoidToll = (flags & 2) != 0;
        boolean avoidCongestion = (flags & 4) != 0;
        boolean preferHighway = (flags & 8) != 0;

        // Avoiding highways takes priority over preferring them: flags 7 (1, 2 and 4) give 8, and
        // flags 9 (1 and 8) give 3.
        if (avoidHighway) {
            return avoidToll ? (avoidCongestion ? 8 : 5) : (avoidCongestion ? 6 : 3);
        }

        // Preferring highways ignores the toll bit, so flags 10 (8 and 2) give 20 and flags 12 (8
        // and 4) give 24.
        if (preferHighway) {
            return avoidCongestion ? 24 : 20;
        }

        if (avoidToll) {
            return avoidCongestion ? 7 : 1;
        }

        // -1 means none of the four bits is set.
        return avoidCongestion ? 4 : -1;
    }

    public static String describeFlags(int flags) {
        StringBuilder builder = new StringBuilder();
        if ((flags & 1) != 0) {
            builder.append("、不走高速");
        }
        if ((flags & 8) != 0) {
            builder.append("、走高速");
        }
        if ((flags & 2) != 0) {
            builder.append("、少收费");
        }
        if ((flags & 4) != 0) {
            builder.append("、躲避拥堵");
        }
        // Each item is added with a leading separator, and substring(1) drops the first one; flags
        // 6 give 少收费、躲避拥堵.
        return builder.length() == 0 ? "" : builder.substring(1);
    }
}
