package app.launcher;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dalrovo.StringConcatUtil;
import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.settings.SettingsUiBuilder;

/**
 * Small static helpers shared across the app: string building, logging, layout params and the
 * commit of an edited layout.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /** Commits an edited layout: the store normalises, saves and tells its listeners. */
    public static void applyState(RecipeStore store, LayoutConfig recipe) {
        store.setRecipe(recipe);
    }

    public static void logWarning(String message, Throwable t, String tag) {
        // Only the throwable's toString is appended; the stack trace is not logged.
        Log.w(tag, message + t);
    }

    public static void logError(String message, Throwable t, String tag) {
        // As logWarning: message plus the throwable's toString, with no stack trace.
        Log.e(tag, message + t);
    }

    public static String concat(String a, String b) {
        // Only this overload goes through StringConcatUtil; the others use plain concatenation.
        return StringConcatUtil.concat(a, b);
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static String concat(String a, int n) {
        return a + n;
    }

    public static String concat(StringBuilder sb, String a, String b) {
        // Appends to sb in place, so the builder still holds the text after the call.
        return sb.append(a).append(b).toString();
    }

    public static String concatInt(String a, int n) {
        // Same result as concat(String, int).
        return a + n;
    }

    public static String joinInt(String a, int n) {
        // Same result as concat(String, int).
        return a + n;
    }

    public static String concatIntBetween(int n, String before, String after) {
        // Example: concatIntBetween(3, "(", ")") gives "(3)".
        return before + n + after;
    }

    public static StringBuilder newBuilderWith(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    /** Appends n then text to sb and returns the whole text. */
    public static String appendIntAndText(int n, String text, StringBuilder sb) {
        // Example: sb holding "w=", n 5 and text "px" give "w=5px".
        return sb.append(n).append(text).toString();
    }

    /** Rounds a * f + b. */
    public static int mulAddRound(float a, float f, float b) {
        // Example: 10 * 1.5 + 0.2 = 15.2 rounds to 15; Math.round takes halves up, so -2.5 gives
        // -2.
        return Math.round(a * f + b);
    }

    public static LinearLayout createLayout(int orientation, Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(orientation);
        return layout;
    }

    /** Centres or aligns the text and gives params of the given size with the same gravity. */
    public static LinearLayout.LayoutParams gravityParams(TextView view, int gravity, int width, int height) {
        // The same gravity places the text inside the view and the view inside its LinearLayout.
        view.setGravity(gravity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.gravity = gravity;
        return params;
    }

    /**
     * Adds view to the end of row with a left margin of leftDp, and returns full-width params with
     * a top margin of topDp for the row itself.
     */
    public static LinearLayout.LayoutParams addViewWithParams(SettingsUiBuilder ui, int leftDp, LinearLayout row,
                                                            TextView view, int topDp) {
        row.addView(view, ui.leftMarginParams(leftDp));
        // These params are not applied here; the caller uses them when adding row to its parent.
        return ui.topMarginParams(topDp);
    }

}
