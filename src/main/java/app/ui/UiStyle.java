/*
 * Holds the app-wide look as mutable static state and builds styled views and drawables from it.
 * applyTheme copies a ThemeColors set into the color fields, and the LIGHT set is applied when the
 * class loads. updateScale derives uiScale from the screen. Every factory reads these fields at
 * call time, so views built before a theme or scale change keep their old look until they are
 * rebuilt. Pixel sizes go through dpToPx, which multiplies by uiScale before the density
 * conversion. Text sizes also use a per-context text scale, found by walking wrapped contexts.
 * Backgrounds are rounded GradientDrawables, usually wrapped in a RippleDrawable whose mask has
 * the same corners.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.elrerex.launcher.qcom.R;

/**
 * Centralized visual style: theme colors, typefaces, UI scaling and factories for styled views and
 * drawables.
 */
public abstract class UiStyle {
    /**
     * Rebuilds the bar's track and thumb from the current colors. The track has a background layer
     * and a clipped progress layer, both centered vertically at a scaled 4dp height. The thumb is
     * a 20dp oval with a 2dp stroke.
     */
    public static void styleSeekBar(SeekBar bar) {
        Context context = bar.getContext();
        int trackHeight = dpToPx(context, 4);
        GradientDrawable track = createRoundedDrawable(context, trackColor, 2);
        GradientDrawable progress = createRoundedDrawable(context, highlightColor, 2);
        // ProgressBar sets this ClipDrawable's level from the progress value, so it reveals the
        // highlight fill from the start edge in proportion to the value.
        ClipDrawable clipProgress = new ClipDrawable(progress, Gravity.START, ClipDrawable.HORIZONTAL);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{track, clipProgress});
        // The ids let the bar find the layer it must clip; without android.R.id.progress the fill
        // would not follow the value.
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        for (int i = 0; i < layers.getNumberOfLayers(); i++) {
            layers.setLayerGravity(i, Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);
            layers.setLayerHeight(i, trackHeight);
        }
        bar.setProgressDrawable(layers);
        // Clearing the tint keeps a theme tint from recoloring the custom layers; the thumb tint
        // is cleared below for the same reason.
        bar.setProgressTintList(null);

        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(highlightColor);
        thumb.setStroke(dpToPx(context, 2), strokeColor);
        int thumbSize = dpToPx(context, 20);
        thumb.setSize(thumbSize, thumbSize);
        bar.setThumb(thumb);
        bar.setThumbTintList(null);
        // Half the thumb size lets the thumb center sit on the track ends. For example, a 20dp
        // thumb at uiScale 1 and density 2 is 40px, which gives an offset of 20px.
        bar.setThumbOffset(thumbSize / 2);
        // Keeps the bar's touch area at least the shared touch target height, although the track
        // itself is only 4dp.
        bar.setMinimumHeight(getTouchTargetHeight(context));
    }

    /**
     * Colors each of the three standard buttons. A label that matches one of the listed strings
     * after trimming gets dangerColor; any other label, or a null text, gets highlightColor.
     * Buttons the dialog has not created yet come back null and are skipped, so calling this
     * before the dialog exists changes nothing.
     */
    public static void tintDialogButtons(AlertDialog dialog) {
        int[] ids = {
                DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL
        };
        for (int i = 0; i < ids.length; i++) {
            Button button = dialog.getButton(ids[i]);
            if (button == null) {
                continue;
            }
            CharSequence text = button.getText();
            if (text == null) {
                button.setTextColor(highlightColor);
                continue;
            }
            String label = text.toString().trim();
            int color;
            switch (label) {
                case "\u5220\u9664":
                case "\u5220\u6389":
                case "\u6e05\u9664":
                case "\u6e05\u7a7a":
                case "\u9000\u51fa":
                case "\u9000\u51fa\u767b\u5f55":
                case "\u5378\u8f7d":
                case "\u6062\u590d":
                    color = dangerColor;
                    break;
                default:
                    color = highlightColor;
                    break;
            }
            button.setTextColor(color);
        }
    }

    /**
     * The text size passes through getScaledTextSize: 15sp with a context scale of 1.2 and uiScale
     * 0.75 is set as 13.5sp. Font padding is off, lines are spaced 1.15 times, and the base
     * typeface is applied only when one is set.
     */
    public static TextView createTextView(Context context, CharSequence text, float sizeSp, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, getScaledTextSize(context, sizeSp));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(0, 1.15f);
        if (baseTypeface != null) {
            view.setTypeface(baseTypeface);
        }
        return view;
    }

    /**
     * The ripple background is transparent with 12dp corners, and the icon is centered at
     * iconSizeDp. The frame only gets a minimum size, so its parent can still make it larger. A
     * content description is set only for icons that getIconDescription knows.
     */
    public static FrameLayout createIconButton(Context context, int drawableResId, int tintColor,
                                               int sizeDp, int iconSizeDp, View.OnClickListener listener) {
        FrameLayout button = new FrameLayout(context);
        button.setBackground(createRippleBackground(context, Color.TRANSPARENT, 12));
        ImageView icon = createTintedImage(context, drawableResId, tintColor);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                dpToPx(context, iconSizeDp), dpToPx(context, iconSizeDp), Gravity.CENTER);
        button.addView(icon, params);
        button.setMinimumWidth(dpToPx(context, sizeDp));
        button.setMinimumHeight(dpToPx(context, sizeDp));
        button.setOnClickListener(listener);
        button.setClickable(true);
        button.setFocusable(true);
        String description = getIconDescription(drawableResId);
        if (description != null) {
            button.setContentDescription(description);
        }
        return button;
    }

    /**
     * Maps a fixed set of icon resources to accessibility labels. Any other id yields null, so the
     * caller leaves the description unset.
     */
    public static String getIconDescription(int drawableResId) {
        if (drawableResId == R.drawable.ic_trash) {
            return "\u5220\u9664";
        }
        if (drawableResId == R.drawable.ic_play) {
            return "\u64ad\u653e";
        }
        if (drawableResId == R.drawable.ic_pause) {
            return "\u6682\u505c";
        }
        if (drawableResId == R.drawable.ic_prev) {
            return "\u4e0a\u4e00\u9996";
        }
        if (drawableResId == R.drawable.ic_next) {
            return "\u4e0b\u4e00\u9996";
        }
        if (drawableResId == R.drawable.ic_minus) {
            return "\u51cf";
        }
        if (drawableResId == R.drawable.ic_plus) {
            return "\u52a0";
        }
        if (drawableResId == R.drawable.ic_search) {
            return "\u641c\u7d22";
        }
        if (drawableResId == R.drawable.ic_more) {
            return "\u66f4\u591a";
        }
        if (drawableResId == R.drawable.ic_back) {
            return "\u8fd4\u56de";
        }
        if (drawableResId == R.drawable.ic_close) {
            return "\u5173\u95ed";
        }
        if (drawableResId == R.drawable.ic_refresh) {
            return "\u91cd\u65b0\u8f7d\u5165";
        }
        if (drawableResId == R.drawable.ic_maximize) {
            return "\u653e\u5927";
        }
        if (drawableResId == R.drawable.ic_restore) {
            return "\u8fd8\u539f";
        }
        return null;
    }

    public static ImageView createTintedImage(Context context, int drawableResId, int tintColor) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(drawableResId);
        icon.setImageTintList(ColorStateList.valueOf(tintColor));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return icon;
    }

    public static TextView createBoldTextView(Context context, CharSequence text, float sizeSp, int color) {
        TextView view = createTextView(context, text, sizeSp, color);
        view.setTypeface(getTypeface(true));
        return view;
    }

    /**
     * Falls back to the platform default faces while the custom typeface fields are null.
     */
    public static Typeface getTypeface(boolean bold) {
        if (bold) {
            return boldTypeface != null ? boldTypeface : Typeface.DEFAULT_BOLD;
        }
        return baseTypeface != null ? baseTypeface : Typeface.DEFAULT;
    }

    /**
     * Returns a Typeface for numeric display: the custom override if set; otherwise, when custom fonts
     * are enabled, the bundled digits font (light or regular); otherwise the given fallback.
     */
    public static Typeface getDigitsTypeface(Context context, Typeface fallback, boolean light) {
        // customTypeface wins even when customFontsEnabled is false.
        if (customTypeface != null) {
            return customTypeface;
        }
        if (!customFontsEnabled) {
            return fallback;
        }
        // Each weight is loaded once and cached in its static field. A failed load returns the
        // fallback without caching, so the next call tries again.
        try {
            if (light) {
                if (digitsLightTypeface == null) {
                    digitsLightTypeface = context.getResources().getFont(R.font.yecai_digits_light);
                }
                return digitsLightTypeface;
            }
            if (digitsTypeface == null) {
                digitsTypeface = context.getResources().getFont(R.font.yecai_digits);
            }
            return digitsTypeface;
        } catch (Throwable t) {
            return fallback;
        }
    }

    /**
     * Primary buttons use the filled drawable. Others get an accent fill with a 1.2dp highlight
     * border. Both have 12dp corners, 18dp side padding and a 96dp minimum width.
     */
    public static TextView createButton(Context context, String label, boolean primary, View.OnClickListener listener) {
        int textColor = primary ? activeTextColor : inactiveTextColor;
        TextView button = createBoldTextView(context, label, 15, textColor);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dpToPx(context, 18), 0, dpToPx(context, 18), 0);
        button.setMinHeight(getTouchTargetHeight(context));
        button.setMinWidth(dpToPx(context, 96));
        button.setBackground(primary
                ? createRipple(context, createFilledDrawable(context, 12, false), 12)
                : createRipple(context, createStrokedDrawable(context, accentColor, 12, highlightColor, 1.2f), 12));
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Replaces what createButton set: the text color becomes the contrast-derived
     * onAccentTextColor, and the background becomes a stroke-colored fill with a 2dp highlight
     * border.
     */
    public static TextView createPrimaryButton(Context context, String label, View.OnClickListener listener) {
        TextView button = createButton(context, label, true, listener);
        button.setTextColor(onAccentTextColor);
        button.setBackground(createRipple(context, createStrokedDrawable(
                context, strokeColor, 12, highlightColor, 2f), 12));
        return button;
    }

    /**
     * Uses the smaller getMinTouchHeight instead of the button touch height. All state styling
     * goes through styleTabText, so toggling a tab later looks the same as creating it in that
     * state.
     */
    public static TextView createTabButton(Context context, String label, boolean active, View.OnClickListener listener) {
        TextView button = createTextView(context, label, 15, active ? activeTextColor : inactiveTextColor);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dpToPx(context, 16), dpToPx(context, 10), dpToPx(context, 16), dpToPx(context, 10));
        button.setMinHeight(getMinTouchHeight(context));
        styleTabText(button, active);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Can be called again on an existing tab to switch its state. Active tabs get a filled pill
     * with a highlighted border and bold text. Inactive tabs get an accent pill with a 1dp
     * track-colored border and regular text.
     */
    public static void styleTabText(TextView button, boolean active) {
        Context context = button.getContext();
        button.setTextColor(active ? activeTextColor : inactiveTextColor);
        button.setBackground(active
                ? createRipple(context, createFilledDrawable(context, 22, true), 22)
                : createRipple(context, createStrokedDrawable(
                context, accentColor, 22, trackColor, 1f), 22));
        button.setTypeface(getTypeface(active));
        button.setSelected(active);
    }

    public static RippleDrawable createRippleBackground(Context context, int color, float radiusDp) {
        return createRipple(context, createRoundedDrawable(context, color, radiusDp), radiusDp);
    }

    /**
     * Dark themes get a plain accent fill; light themes add a 1dp track-colored border to it.
     */
    public static RippleDrawable createAccentRipple(Context context, float radiusDp) {
        GradientDrawable content = themeConfig.isDark
                ? createRoundedDrawable(context, accentColor, radiusDp)
                : createStrokedDrawable(context, accentColor, radiusDp, trackColor, 1f);
        return createRipple(context, content, radiusDp);
    }

    /**
     * The white rounded mask limits the ripple to the content's corner shape; only the mask's
     * alpha matters, not its color.
     */
    public static RippleDrawable createRipple(Context context, Drawable content, float radiusDp) {
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), content,
                createRoundedDrawable(context, Color.WHITE, radiusDp));
    }

    public static GradientDrawable createRoundedDrawable(Context context, int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dpToPx(context, radiusDp));
        return drawable;
    }

    public static GradientDrawable createStrokedDrawable(Context context, int color, float radiusDp,
                                                         int strokeColor, float strokeWidthDp) {
        GradientDrawable drawable = createRoundedDrawable(context, color, radiusDp);
        // The max keeps very thin borders visible. For example, 0.5dp at uiScale 0.72 and density
        // 1 is 0.36px, which rounds to 0 and is raised to 1.
        drawable.setStroke(Math.max(1, dpToPx(context, strokeWidthDp)), strokeColor);
        return drawable;
    }

    public static GradientDrawable createOutlinedDrawable(Context context, int strokeColor, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.TRANSPARENT);
        drawable.setCornerRadius(dpToPx(context, radiusDp));
        // Dashed border: 1.5dp lines made of 6dp dashes with 5dp gaps, all scaled.
        drawable.setStroke(dpToPx(context, 1.5f), strokeColor, dpToPx(context, 6), dpToPx(context, 5));
        return drawable;
    }

    public static GradientDrawable createFilledDrawable(Context context, float radiusDp, boolean highlighted) {
        // No border when the theme defines no secondary fill color; otherwise highlighted items get the
        // highlight color as border.
        int borderColor = secondaryFillColor;
        // For example, with a non-zero secondaryFillColor, highlighted=true borders with
        // highlightColor and false borders with secondaryFillColor itself. With zero, there is no
        // stroke either way.
        if (borderColor != 0 && highlighted) {
            borderColor = highlightColor;
        }
        return borderColor == 0
                ? createRoundedDrawable(context, fillColor, radiusDp)
                : createStrokedDrawable(context, fillColor, radiusDp, borderColor, 1.5f);
    }

    /**
     * The first term scales with uiScale and the second does not, so shrinking the UI never takes
     * the target below 44dp of real size. At uiScale 0.75 and density 2 this gives max(72, 88) =
     * 88px.
     */
    public static int getTouchTargetHeight(Context context) {
        return Math.max(dpToPx(context, 48), Math.round(44f * context.getResources().getDisplayMetrics().density));
    }

    /**
     * Same floor as getTouchTargetHeight with 44dp; it yields the unscaled 44dp whenever uiScale
     * is at most 1.
     */
    public static int getMinTouchHeight(Context context) {
        return Math.max(dpToPx(context, 44), Math.round(44f * context.getResources().getDisplayMetrics().density));
    }

    /**
     * Converts the configuration width into scaled units; for example, 360dp at uiScale 0.75 gives
     * 480.
     */
    public static int getScaledScreenWidth(Context context) {
        return Math.round(context.getResources().getConfiguration().screenWidthDp / uiScale);
    }

    public static boolean isSmallScreen(Context context) {
        // Compares the scaled height with 520. A 640dp height at uiScale 0.75 becomes 853 and is
        // not small; at uiScale 1.25 it becomes 512 and is small.
        return Math.round(context.getResources().getConfiguration().screenHeightDp / uiScale) < 520;
    }

    /**
     * uiScale is applied before the density conversion: 4dp at uiScale 0.75 and density 2 becomes
     * 3dp, which returns 6px.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp * uiScale, context.getResources().getDisplayMetrics()));
    }

    public static int dp(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /**
     * Uses the global textScale, unlike getScaledTextSize, which looks up a per-context scale.
     */
    public static float scaleDimension(float valueDp) {
        return valueDp * textScale * uiScale;
    }

    public static float getScaledTextSize(Context context, float sizeSp) {
        return sizeSp * getTextScale(context) * uiScale;
    }

    /**
     * Walks at most 8 wrapper levels down through base contexts, and the first ScaledContext found
     * supplies its own scale. A non-wrapper context, or reaching the limit, falls back to the
     * global textScale.
     */
    public static float getTextScale(Context context) {
        Context current = context;
        for (int depth = 0; current != null && depth < 8; depth++) {
            if (current instanceof ScaledContext) {
                return ((ScaledContext) current).scale;
            }
            if (!(current instanceof ContextWrapper)) {
                break;
            }
            current = ((ContextWrapper) current).getBaseContext();
        }
        return textScale;
    }

    /**
     * Smallest widths below 480dp shrink the UI in proportion, clamped at 0.72: 360dp gives 0.75,
     * and 320dp gives 0.72 instead of 0.667. A zero density keeps the previous screenDpi. A
     * positive forcedDpi replaces this with its ratio to the real dpi, so 320 on a 480dpi screen
     * gives 0.667. Call this again after configuration changes, since every size method reads
     * uiScale.
     */
    public static void updateScale(ContextWrapper context) {
        int smallestWidth = context.getResources().getConfiguration().smallestScreenWidthDp;
        screenScale = smallestWidth > 0 && smallestWidth < 480
                ? Math.max(0.72f, smallestWidth / 480f)
                : 1f;
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        if (densityDpi > 0) {
            screenDpi = densityDpi;
        }
        uiScale = forcedDpi > 0 ? forcedDpi / (float) screenDpi : screenScale;
    }

    /**
     * Unwraps ContextWrappers up to 8 levels. Returns null for a context that is neither a wrapper
     * nor an Activity, or when the limit is reached.
     */
    public static Activity getActivity(Context context) {
        Context current = context;
        for (int depth = 0; current != null && depth < 8; depth++) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            if (current instanceof ContextWrapper) {
                current = ((ContextWrapper) current).getBaseContext();
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Moves the view's top-left corner to (x, y) relative to the parent's padding and the view's own
     * margins, using translation.
     */
    public static void setViewPosition(View view, float x, float y) {
        // Takes the layout position to be the parent's padding plus the view's own margins and
        // translates by the offset from there. For example, x=100 with 16px of padding and an 8px
        // margin gives a translation of 76.
        ViewParent viewParent = view.getParent();
        ViewGroup parent = viewParent instanceof ViewGroup ? (ViewGroup) viewParent : null;
        int parentPadLeft = parent == null ? 0 : parent.getPaddingLeft();
        int parentPadTop = parent == null ? 0 : parent.getPaddingTop();
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        ViewGroup.MarginLayoutParams margins =
                layoutParams instanceof ViewGroup.MarginLayoutParams
                        ? (ViewGroup.MarginLayoutParams) layoutParams : null;
        int marginLeft = margins == null ? 0 : margins.leftMargin;
        int marginTop  = margins == null ? 0 : margins.topMargin;
        int originLeft = parentPadLeft + marginLeft;
        int originTop  = parentPadTop  + marginTop;
        view.setTranslationX(x - originLeft);
        view.setTranslationY(y - originTop);
    }

    /**
     * A null typeface field makes getTypeface fall back to the platform default.
     */
    public static Typeface baseTypeface;
    public static Typeface boldTypeface;
    public static Typeface digitsTypeface;
    public static Typeface digitsLightTypeface;
    public static Typeface customTypeface;
    /**
     * Colors copied by applyTheme; the factories read them at call time.
     */
    public static int primaryColor;
    public static int secondaryColor;
    public static int strokeColor;
    public static int surfaceColor;
    public static int accentColor;
    public static int trackColor;
    public static int inactiveTextColor;
    public static int disabledColor;
    public static int hintColor;
    public static int highlightColor;
    public static int pressedColor;
    public static int disabledTextColor;
    public static int iconTint;
    public static int dangerColor;
    public static int overlayColor;
    public static int rippleColor;
    public static int fillColor;
    public static int activeTextColor;
    public static int secondaryFillColor;
    public static int onAccentTextColor;
    // Colors other callers read under their own names; set from the theme in applyTheme.
    public static int textColor, textTertiaryColor, secondaryTextColor;
    public static int errorColor, borderColor, panelColor, selectedFillColor;
    public static int emphasisColor, fallbackDarkColor, fallbackLightColor;
    /**
     * Both names refer to the same ThemeColors instance, and applyTheme sets them together.
     */
    public static ThemeColors themeConfig, theme;

    static {
        // Static initializers run in textual order, so during this call the fields declared below,
        // such as uiScale, screenDpi and customFontsEnabled, still hold zero or false. applyTheme
        // only copies colors, so it is unaffected.
        applyTheme(ThemeColors.LIGHT);
    }

    /**
     * Copies from the given set and from the fixed DARK and LIGHT sets. Views already built are
     * not restyled.
     */
    public static void applyTheme(ThemeColors theme) {
        themeConfig = UiStyle.theme = theme;
        textColor = theme.dividerColor;
        secondaryTextColor = theme.accentColor;
        textTertiaryColor = theme.onAccentColor;
        errorColor = theme.seedColor;
        borderColor = theme.onCardColor;
        panelColor = theme.cardColor;
        selectedFillColor = theme.trackColor;
        emphasisColor = theme.highlightColor;
        // Bar colours that read against either theme's highlight fills: each theme's own text colour.
        fallbackDarkColor = ThemeColors.DARK.dividerColor;
        fallbackLightColor = ThemeColors.LIGHT.dividerColor;
        primaryColor = theme.primaryColor;
        secondaryColor = theme.onPrimaryColor;
        strokeColor = theme.surfaceColor;
        surfaceColor = theme.onSurfaceColor;
        accentColor = theme.cardColor;
        trackColor = theme.onCardColor;
        inactiveTextColor = theme.dividerColor;
        disabledColor = theme.accentColor;
        hintColor = theme.onAccentColor;
        highlightColor = theme.highlightColor;
        pressedColor = theme.onHighlightColor;
        disabledTextColor = theme.trackColor;
        iconTint = theme.thumbColor;
        dangerColor = theme.seedColor;
        overlayColor = theme.surfaceTint;
        rippleColor = theme.selectionColor;
        fillColor = theme.secondaryColor;
        activeTextColor = theme.tertiaryColor;
        secondaryFillColor = theme.neutralColor;
        // Computed last because it reads highlightColor and strokeColor, which are assigned just
        // above.
        onAccentTextColor = ThemeColors.ensureContrast(
                highlightColor, strokeColor, theme.isDark);
    }

    /**
     * Multiplier applied to every dp and text size; it stays 1 until updateScale runs.
     */
    public static float uiScale = 1f;
    public static float screenScale = 1f;
    public static int screenDpi = 160;
    /**
     * Zero means not forced; a positive value makes updateScale derive uiScale from it and
     * screenDpi.
     */
    public static int forcedDpi;
    public static float textScale = 1f;
    public static float dimensionScale = 1f;
    /**
     * When false, getDigitsTypeface returns the caller's fallback unless customTypeface is set.
     */
    public static boolean customFontsEnabled = true;
}
