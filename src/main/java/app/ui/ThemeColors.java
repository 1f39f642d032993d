/*
 * Builds the color sets a theme uses: two fixed palettes, DARK and LIGHT, plus palettes from
 * fromSeed, which matches a chosen color to a preset or treats it as custom and tints nine neutral
 * base colors toward it. fromSeed reads PRESET_COLORS, DARK_ACCENTS and PRESET_LIGHTNESS with one
 * shared index, so those arrays must keep the same length and order. For custom colors, the HSV
 * brightness is stepped until contrastRatio reaches a target against the background. The other
 * static helpers convert between packed ARGB ints, HSV, linear sRGB and OKLCH, and the constructor
 * uses the OKLCH ones to derive extra dark-theme colors.
 */
package app.ui;

import app.launcher.AppUtils;

public final class ThemeColors {
    public final boolean isDark;
    public final int primaryColor;
    public final int onPrimaryColor;
    public final int surfaceColor;
    public final int onSurfaceColor;
    public final int cardColor;
    public final int onCardColor;
    public final int dividerColor;
    public final int accentColor;
    public final int onAccentColor;
    public final int highlightColor;
    public final int onHighlightColor;
    public final int trackColor;
    public final int thumbColor;
    public final int seedColor;
    public final int surfaceTint;
    public final int selectionColor;
    public final int secondaryColor;
    public final int tertiaryColor;
    public final int neutralColor;
    // The names other callers read isDark and primaryColor under.
    public final boolean dark;
    public final int backgroundColor;

    /**
     * The arguments follow constructor order: the dark flag, then sixteen colors. secondaryColor,
     * tertiaryColor and neutralColor are not passed; the constructor derives them.
     */
    public static final ThemeColors DARK = new ThemeColors(
            true, 0xFF0B100C, 0xFF101812, 0xFF141B15, 0xFF1C261E, 0xFF243027, 0xFF2A362C,
            0xFFE8EEE2, 0xFF93A08F, 0xFF828F80, 0xFFA4CC8D, 0xFF3D7A2B, 0xFF1E3321, 0xFFE0B84A,
            0xFFE8826E, 0xD9050806, 0x33E8EEE2
    );
    public static final ThemeColors LIGHT = new ThemeColors(
            false, 0xFFEEF2EA, 0xFFE4EADD, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFEFF3EB, 0xFFD3DACB,
            0xFF16201A, 0xFF5B6656, 0xFF647060, 0xFF3D7A2B, 0xFF2F6121, 0xFFE2EDD8, 0xFFB8860F,
            0xFFB4432F, 0xB3161F18, 0x2216201A
    );

    /**
     * Index 0 is the default: fromSeed returns the base palette unchanged for it, so only indexes
     * 1 and up get a derived palette.
     */
    public static final int[] PRESET_COLORS = {
            0xFF3D7A2B, 0xFF2F7BF5, 0xFF0B8F80, 0xFF7B5CF0, 0xFFDC4674, 0xFFE0443F,
            0xFFE0620A, 0xFFA8781F, 0xFF56687E, 0xFF202327
    };
    public static final String[] PRESET_NAMES = {
            "叶绿", "天空蓝", "薄荷青", "薰衣紫", "樱花粉", "珊瑚红",
            "活力橙", "香槟金", "高级灰", "极简白"
    };
    public static final int[] DARK_ACCENTS = {
            0xFFA4CC8D, 0xFF93B9F4, 0xFF84CEC4, 0xFFB8ADF0, 0xFFEAA9B9, 0xFFE9A29C,
            0xFFEBAF85, 0xFFDDC08C, 0xFFB0BCCB, 0xFFE3E5E7
    };
    /**
     * Percent strength of the accent tint for each preset. The 0 for the last preset makes
     * fromSeed build plain gray neutrals instead of tinting them.
     */
    public static final int[] PRESET_LIGHTNESS = {
            100, 100, 100, 100, 80, 70, 70, 70, 100, 0
    };

    // Older preset colors and the presets that replace them
    public static final int[][] PRESET_PAIRS = {
            {0xFF1F6F8B, 0xFF0B8F80}, {0xFFA8501C, 0xFFE0620A}, {0xFF9C2F2F, 0xFFE0443F},
            {0xFF6A5296, 0xFF7B5CF0}, {0xFF8F690C, 0xFFA8781F}, {0xFF2F5D8B, 0xFF2F7BF5},
            {0xFF4A5560, 0xFF56687E}, {0xFF2E3033, 0xFF202327}
    };

    /**
     * Nine base colors, one for each slot from primaryColor to onAccentColor in that order;
     * fromSeed blends each one toward the accent.
     */
    public static final int[] LIGHT_NEUTRALS = {
            0xFFF3F4F6, 0xFFE8EAED, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFF1F2F4, 0xFFD9DCE1,
            0xFF1B1E23, 0xFF5A616D, 0xFF646A75
    };
    public static final int[] DARK_NEUTRALS = {
            0xFF0D0E11, 0xFF121418, 0xFF16181C, 0xFF1C1F24, 0xFF24272D, 0xFF2C3037,
            0xFFE9EBEE, 0xFF9AA0AA, 0xFF81878F
    };
    /**
     * Per-slot blend fraction toward the accent, multiplied by the preset lightness; a 0 keeps
     * that slot at its neutral exactly.
     */
    public static final float[] LIGHT_ALPHAS = {
            0.035f, 0.05f, 0f, 0f, 0.03f, 0.07f, 0.04f, 0.07f, 0.06f
    };
    public static final float[] DARK_ALPHAS = {
            0.05f, 0.06f, 0.06f, 0.07f, 0.08f, 0.1f, 0.03f, 0.07f, 0.06f
    };

    public ThemeColors(boolean isDark, int primaryColor, int onPrimaryColor, int surfaceColor,
                        int onSurfaceColor, int cardColor, int onCardColor, int dividerColor,
                        int accentColor, int onAccentColor, int highlightColor,
                        int onHighlightColor, int trackColor, int thumbColor, int seedColor,
                        int surfaceTint, int selectionColor) {
        this.isDark = isDark;
        this.primaryColor = primaryColor;
        dark = isDark;
        backgroundColor = primaryColor;
        this.onPrimaryColor = onPrimaryColor;
        this.surfaceColor = surfaceColor;
        this.onSurfaceColor = onSurfaceColor;
        this.cardColor = cardColor;
        this.onCardColor = onCardColor;
        this.dividerColor = dividerColor;
        this.accentColor = accentColor;
        this.onAccentColor = onAccentColor;
        this.highlightColor = highlightColor;
        this.onHighlightColor = onHighlightColor;
        this.trackColor = trackColor;
        this.thumbColor = thumbColor;
        this.seedColor = seedColor;
        this.surfaceTint = surfaceTint;
        this.selectionColor = selectionColor;
        // Dark palettes take their extra colors from the highlight hue in OKLCH: a dark shade at
        // lightness 0.33 with 55% of the chroma, a pale tint at lightness 0.9 with chroma capped
        // at 0.06, and a 35% mix of the two. Light palettes reuse highlightColor and primaryColor
        // and leave neutralColor as 0.
        if (isDark) {
            double[] oklch = argbToOklch(highlightColor);
            this.secondaryColor = oklchToArgb(0.33, oklch[1] * 0.55, oklch[2]);
            this.tertiaryColor = oklchToArgb(0.9, Math.min(oklch[1], 0.06), oklch[2]);
            this.neutralColor = blendColors(secondaryColor, highlightColor, 0.35f);
        } else {
            this.secondaryColor = highlightColor;
            this.tertiaryColor = primaryColor;
            this.neutralColor = 0;
        }
    }

    /**
     * Relative luminance from 0 (black) to 1 (white) after linearizing each sRGB channel. The
     * alpha byte is ignored.
     */
    public static double relativeLuminance(int color) {
        double r = ((color >> 16) & 0xFF) / 255.0;
        double g = ((color >> 8) & 0xFF) / 255.0;
        double b = (color & 0xFF) / 255.0;
        r = r <= 0.03928 ? r / 12.92 : Math.pow((r + 0.055) / 1.055, 2.4);
        g = g <= 0.03928 ? g / 12.92 : Math.pow((g + 0.055) / 1.055, 2.4);
        b = b <= 0.03928 ? b / 12.92 : Math.pow((b + 0.055) / 1.055, 2.4);
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }

    /**
     * Colors that match no key are returned unchanged.
     */
    public static int mapPresetColor(int color) {
        for (int[] pair : PRESET_PAIRS) {
            if (pair[0] == color) {
                return pair[1];
            }
        }
        return color;
    }

    /**
     * Keeps the hue but fixes OKLCH lightness at 0.8 and caps chroma at 0.1, which gives a light,
     * muted version of the color to use on dark backgrounds.
     */
    public static int getNeutralColor(int accentColor) {
        double[] oklch = argbToOklch(accentColor);
        return oklchToArgb(0.8, Math.min(oklch[1], 0.1), oklch[2]);
    }

    /**
     * A zero seed, or one that maps to the first preset, returns the shared DARK or LIGHT instance
     * itself rather than a copy.
     */
    public static ThemeColors fromSeed(int color, boolean isDark) {
        ThemeColors base = isDark ? DARK : LIGHT;
        int mappedColor = mapPresetColor(color);
        if (mappedColor == 0 || mappedColor == PRESET_COLORS[0]) {
            return base;
        }
        // The search starts at 1 because index 0 was handled above, so index stays -1 for any
        // custom color.
        int index = -1;
        for (int i = 1; i < PRESET_COLORS.length; i++) {
            if (PRESET_COLORS[i] == mappedColor) {
                index = i;
            }
        }
        // In light mode the seed itself is the accent. In dark mode a preset uses its matching
        // DARK_ACCENTS entry, and a custom color uses its light, muted variant.
        int accent = mappedColor;
        if (isDark) {
            accent = index > 0 ? DARK_ACCENTS[index] : getNeutralColor(mappedColor);
        }
        // Custom colors tint at full strength (1). Presets use their percentage, for example 70
        // gives alphas scaled by 0.7.
        float lightness = index > 0 ? PRESET_LIGHTNESS[index] / 100f : 1f;
        int[] neutralColors = isDark ? DARK_NEUTRALS : LIGHT_NEUTRALS;
        float[] alphas = isDark ? DARK_ALPHAS : LIGHT_ALPHAS;
        int[] colors = new int[neutralColors.length];
        for (int j = 0; j < colors.length; j++) {
            if (lightness > 0) {
                colors[j] = blendColors(neutralColors[j], accent, alphas[j] * lightness);
            } else {
                // No tint strength: use the neutral's gray value
                int gray = AppUtils.mulAddRound(neutralColors[j] & 0xFF, 0.114f,
                        ((neutralColors[j] >> 8) & 0xFF) * 0.587f + ((neutralColors[j] >> 16) & 0xFF) * 0.299f);
                // The gray value is copied into all three channels at full alpha.
                colors[j] = gray | (0xFF000000 | (gray << 16) | (gray << 8));
            }
        }
        int highlightColor = accent;
        // Only custom colors get here. Value moves in steps of 0.04 for at most 24 tries (0.96 in
        // total) until the contrast against colors[0] reaches 3.0. Dark mode brightens and, once
        // value is at 1, removes 0.06 saturation per try. Light mode darkens and stops at black.
        if (index <= 0) {
            // Custom color: adjust brightness until it stands out against the background
            int overlayColor = colors[0];
            float[] hsv = rgbToHsv(accent);
            int attempts = 0;
            while (attempts < 24 && contrastRatio(hsvToColor(hsv), overlayColor) < 3.0) {
                hsv[2] = isDark ? Math.min(1f, hsv[2] + 0.04f) : Math.max(0f, hsv[2] - 0.04f);
                if (isDark && hsv[2] >= 1f) {
                    hsv[1] = Math.max(0f, hsv[1] - 0.06f);
                }
                if (!isDark && hsv[2] <= 0f) {
                    break;
                }
                attempts++;
            }
            highlightColor = hsvToColor(hsv);
        }
        // A near-black base that picks up 4% of the accent below to form the surface tint.
        int neutralColor = isDark ? 0xFF050608 : 0xFF16181C;
        int primaryColor = colors[0];
        int onPrimaryColor = colors[1];
        int surfaceColor = colors[2];
        int onSurfaceColor = colors[3];
        int cardColor = colors[4];
        int onCardColor = colors[5];
        int dividerColor = colors[6];
        int accentColor = colors[7];
        int onAccentColor = colors[8];
        float[] hsv2 = rgbToHsv(highlightColor);
        // The on-highlight color keeps the hue at 78% of the value, but never below 0.12. For
        // example, 0.5 becomes 0.39, and 0.1 would give 0.078 so it is raised to 0.12.
        hsv2[2] = Math.max(0.12f, hsv2[2] * 0.78f);
        int onHighlightColor = hsvToColor(hsv2);
        // The track is the highlight mixed 82% toward black in dark mode, or 88% toward white in
        // light mode.
        int trackColor = isDark
                ? blendColors(highlightColor, 0xFF000000, 0.82f)
                : blendColors(highlightColor, 0xFFFFFFFF, 0.88f);
        float hue = rgbToHsv(highlightColor)[0];
        float seedHue = rgbToHsv(base.seedColor)[0];
        // Circular hue distance. For example, seed 350 and highlight 5 give a raw 345, which folds
        // to 15; that is under 20, so the seed moves to 28.
        float diff = Math.abs(((seedHue - hue) % 360 + 360) % 360);
        int seedColor = base.seedColor;
        // Move the seed hue away when it is too close to the highlight hue
        if ((diff > 180 ? 360 - diff : diff) < 20) {
            float[] seedHsv = rgbToHsv(seedColor);
            seedHsv[0] = hue > 12 && hue < 70 ? 350f : 28f;
            seedColor = hsvToColor(seedHsv);
        }
        int surfaceTint = base.surfaceTint;
        // With lightness 0 the alpha is 0, so the blend returns the plain neutral. The result
        // keeps only the RGB part and takes its alpha from the base tint.
        int blended = blendColors(neutralColor, accent, lightness > 0 ? 0.04f : 0f);
        int surfaceTintColor = (surfaceTint & 0xFF000000) | (blended & 0xFFFFFF);
        // The selection keeps the base alpha and takes its RGB from the divider slot.
        int selectionColor = (base.selectionColor & 0xFF000000) | (colors[6] & 0xFFFFFF);
        // base.isDark equals the isDark argument because base was chosen by it, so the constructor
        // derives the dark-only colors whenever isDark is set. The thumb color always comes from
        // the base palette.
        return new ThemeColors(base.isDark, primaryColor, onPrimaryColor, surfaceColor,
                onSurfaceColor, cardColor, onCardColor, dividerColor, accentColor,
                onAccentColor, highlightColor, onHighlightColor, trackColor, base.thumbColor,
                seedColor, surfaceTintColor, selectionColor);
    }

    /**
     * Hue is wrapped into 0 to 360, so -30 becomes 330, and saturation and value are clamped to 0
     * to 1. For example, (120, 1, 1) lands in the 120 to 180 sector with g = 1 and x = 0, giving
     * 0xFF00FF00. The result is always opaque.
     */
    public static int hsvToColor(float[] hsv) {
        float hue = ((hsv[0] % 360f) + 360f) % 360f;
        float saturation = Math.min(1f, hsv[1]);
        float c = Math.max(0f, saturation) * Math.max(0f, Math.min(1f, hsv[2]));
        float x = c * (1f - Math.abs((hue / 60f) % 2f - 1f));
        float m = Math.max(0f, Math.min(1f, hsv[2])) - c;
        float r = 0f, g = 0f, b = 0f;
        if (hue < 60f) {
            r = c; g = x;
        } else if (hue < 120f) {
            r = x; g = c;
        } else if (hue < 180f) {
            g = c; b = x;
        } else if (hue < 240f) {
            g = x; b = c;
        } else if (hue < 300f) {
            r = x; b = c;
        } else {
            r = c; b = x;
        }
        int color = 0xFF000000;
        color |= Math.round((r + m) * 255f) << 16;
        color |= Math.round((g + m) * 255f) << 8;
        return color | Math.round((b + m) * 255f);
    }

    /**
     * Returns hue in degrees, then saturation and value from 0 to 1, ignoring alpha. A gray gives
     * hue 0 and saturation 0. When red is largest and blue exceeds green, the hue comes out
     * negative and is shifted by 360; for 0xFFFF0080 it is about -30.1, which becomes 329.9.
     */
    public static float[] rgbToHsv(int color) {
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float chroma = max - Math.min(r, Math.min(g, b));
        float hue = chroma == 0f ? 0f : (max == r ? ((g - b) / chroma) % 6f * 60f
                : (max == g ? ((b - r) / chroma + 2f) * 60f : ((r - g) / chroma + 4f) * 60f));
        return new float[]{hue < 0f ? hue + 360f : hue, max == 0f ? 0f : chroma / max, max};
    }

    /**
     * Zero stays zero. The last preset and any color with saturation under 0.15 are shown as the
     * light palette's background color rather than the raw color.
     */
    public static int getDisplayColor(int color) {
        if (color == 0) {
            return 0;
        }
        int mapped = mapPresetColor(color);
        int lastPreset = PRESET_COLORS[PRESET_COLORS.length - 1];
        return mapped != lastPreset && rgbToHsv(mapped)[1] >= 0.15f
                ? mapped : fromSeed(mapped, false).primaryColor;
    }


    /**
     * The color is forced opaque first. Up to 30 steps of 0.04 can sweep the whole value range
     * while aiming for a contrast of 4.5. Dark mode starts from the light, muted variant and
     * brightens; light mode darkens and stops at black.
     */
    public static int ensureContrast(int color, int background, boolean isDark) {
        color |= 0xFF000000;
        float[] hsv = rgbToHsv(isDark ? getNeutralColor(color) : color);
        int attempts = 0;
        while (attempts < 30 && contrastRatio(hsvToColor(hsv), background) < 4.5) {
            hsv[2] = isDark ? Math.min(1f, hsv[2] + 0.04f) : Math.max(0f, hsv[2] - 0.04f);
            if (isDark && hsv[2] >= 1f) {
                hsv[1] = Math.max(0f, hsv[1] - 0.06f);
            }
            if (!isDark && hsv[2] <= 0f) {
                break;
            }
            attempts++;
        }
        return hsvToColor(hsv);
    }

    /**
     * Mixes each channel as from * (1 - alpha) + to * alpha, so alpha 0 gives from and 1 gives to.
     * Both input alphas are dropped and the result is opaque.
     */
    public static int blendColors(int from, int to, float alpha) {
        float inverse = 1f - alpha;
        int r = AppUtils.mulAddRound((to >> 16) & 0xFF, alpha, ((from >> 16) & 0xFF) * inverse);
        int g = AppUtils.mulAddRound((to >> 8) & 0xFF, alpha, ((from >> 8) & 0xFF) * inverse);
        int b = AppUtils.mulAddRound(to & 0xFF, alpha, (from & 0xFF) * inverse);
        return (0xFF000000 | (r << 16) | (g << 8)) | b;
    }

    /**
     * The order of the two colors does not matter. The ratio runs from 1 to 21; white against
     * black gives 1.05 / 0.05 = 21.
     */
    public static double contrastRatio(int color1, int color2) {
        double l1 = relativeLuminance(color1);
        double l2 = relativeLuminance(color2);
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
    }

    public static double srgbToLinear(double value) {
        return value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
    }

    /**
     * Returns OKLCH lightness, chroma and hue in degrees (0 to 360), ignoring alpha. For grays the
     * chroma is near 0, so the hue carries no meaning.
     */
    public static double[] argbToOklch(int color) {
        double r = srgbToLinear(((color >> 16) & 0xFF) / 255.0);
        double g = srgbToLinear(((color >> 8) & 0xFF) / 255.0);
        double b = srgbToLinear((color & 0xFF) / 255.0);
        double l = Math.cbrt(0.4122214708 * r + 0.5363325363 * g + 0.0514459929 * b);
        double m = Math.cbrt(0.2119034982 * r + 0.6806995451 * g + 0.1073969566 * b);
        double s = Math.cbrt(0.0883024619 * r + 0.2817188376 * g + 0.6299787005 * b);
        double a = 1.9779984951 * l - 2.4285922050 * m + 0.4505937099 * s;
        double bValue = 0.0259040371 * l + 0.7827717662 * m - 0.8086757660 * s;
        double chroma = Math.hypot(a, bValue);
        double h = Math.toDegrees(Math.atan2(bValue, a));
        return new double[]{
                0.2104542553 * l + 0.7936177850 * m - 0.0040720468 * s,
                chroma,
                h < 0 ? h + 360 : h
        };
    }

    /**
     * Each try that falls outside sRGB, with a tolerance of 0.0001, scales chroma by 0.95. After
     * 60 tries (about 4.6% left) the code falls back to the gray of the same lightness. The result
     * is always opaque.
     */
    public static int oklchToArgb(double l, double c, double h) {
        double hr = Math.toRadians(h);
        // Reduce chroma until the color fits into sRGB
        for (int i = 0; i < 60; i++) {
            double[] linear = oklabToLinearRgb(l, Math.cos(hr) * c, Math.sin(hr) * c);
            boolean inGamut = linear[0] >= -0.0001 && linear[0] <= 1.0001
                    && linear[1] >= -0.0001 && linear[1] <= 1.0001
                    && linear[2] >= -0.0001 && linear[2] <= 1.0001;
            if (inGamut) {
                return 0xFF000000
                        | (linearToSrgbByte(linear[0]) << 16)
                        | (linearToSrgbByte(linear[1]) << 8)
                        | linearToSrgbByte(linear[2]);
            }
            c *= 0.95;
        }
        double[] grayLinear = oklabToLinearRgb(l, 0, 0);
        int gray = 0xFF000000
                | (linearToSrgbByte(grayLinear[0]) << 16)
                | (linearToSrgbByte(grayLinear[1]) << 8);
        return gray | linearToSrgbByte(grayLinear[2]);
    }

    /**
     * For out-of-gamut input the channels can fall below 0 or above 1; oklchToArgb checks for
     * this.
     */
    public static double[] oklabToLinearRgb(double l, double a, double b) {
        double lPrime = l + 0.3963377774 * a + 0.2158037573 * b;
        double mPrime = l - 0.1055613458 * a - 0.0638541728 * b;
        double sPrime = l - 0.0894841775 * a - 1.2914855480 * b;
        double lCubed = lPrime * lPrime * lPrime;
        double mCubed = mPrime * mPrime * mPrime;
        double sCubed = sPrime * sPrime * sPrime;
        return new double[]{
                4.0767416621 * lCubed - 3.3077115913 * mCubed + 0.2309699292 * sCubed,
                -1.2684380046 * lCubed + 2.6097574011 * mCubed - 0.3413193965 * sCubed,
                -0.0041960863 * lCubed - 0.7034186147 * mCubed + 1.7076147010 * sCubed
        };
    }

    /**
     * Clamps to 0 to 1, applies the sRGB transfer curve, and rounds to a byte, so 1.0 gives 1.055
     * - 0.055 = 1, which is 255.
     */
    public static int linearToSrgbByte(double value) {
        value = Math.max(0, Math.min(1, value));
        double encoded = value <= 0.0031308 ? 12.92 * value : 1.055 * Math.pow(value, 1 / 2.4) - 0.055;
        return (int) Math.round(Math.max(0, Math.min(1, encoded)) * 255);
    }
}
