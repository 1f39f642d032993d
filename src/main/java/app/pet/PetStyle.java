/*
 * Picks a seven-color palette from a skin id and a light or dark flag, and holds the Paint objects
 * and lists that drawing code reuses. A null id is treated as empty, and it falls to the default
 * palette along with any other unknown id. The typeface is static, created once on the first
 * construction and then shared by every instance.
 */
package app.pet;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;

/** 桌宠按皮肤和深浅色取的一套配色，外加画的时候共用的 Paint。 */
public final class PetStyle {

    /**
     * Shared by all instances; it is set once, by the first constructor call, and never replaced.
     */
    public static Typeface typeface;
    public int pulseFrame;
    public int blinkFrame;

    /**
     * Each instance owns its Paints, so the style changes made below affect only this instance.
     */
    public final Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final ArrayList effects = new ArrayList<>();
    public final ArrayList sparks = new ArrayList<>();

    public final int baseColor;
    public final int borderColor;
    public final int shineColor;
    public final int glowColor;
    public final int faceColor;
    public final int accentColor;
    public final int textColor;

    public PetStyle(String skinId, boolean dark) {
        // Mapping null to the empty string keeps the switch from throwing on a null id.
        String id = skinId == null ? "" : skinId;
        int[] colors;
        // 每套七个颜色，依次对应下面七个字段；认不得的皮肤用最后一套。
        switch (id) {
            case "cat":
                if (dark) {
                    colors = new int[]{-12963543, -14081508, 486539263, 1726138544, 1440925872, -527893, -857024055};
                    break;
                }
                colors = new int[]{-857375, -2241090, 1442840575, -2136963470, 1721796210, -13753315, -865183158};
                break;
            case "leaf":
                if (dark) {
                    colors = new int[]{-14208470, -15064548, 486539263, 1723454126, 1438241454, -854290, -858331953};
                    break;
                }
                colors = new int[]{-1511198, -3482686, 1442840575, -2139055498, 1719704182, -14405598, -867212473};
                break;
            case "bunny":
                if (dark) {
                    colors = new int[]{-13619909, -14541013, 486539263, 1724827366, 1439614694, -724231, -857942290};
                    break;
                }
                colors = new int[]{-1185292, -2764828, 1442840575, -2138274650, 1720485030, -14278097, -866232456};
                break;
            default:
                if (dark) {
                    colors = new int[]{-14010814, -14932690, 486539263, 1723452380, 1438239708, -788743, -858595606};
                    break;
                }
                colors = new int[]{-1840400, -3680799, 1442840575, -2139582813, 1719176867, -14735827, -867277960};
                break;
        }
        // Array order is fixed: base, border, shine, glow, face, accent, text.
        baseColor = colors[0];
        borderColor = colors[1];
        shineColor = colors[2];
        glowColor = colors[3];
        faceColor = colors[4];
        accentColor = colors[5];
        textColor = colors[6];

        // The stroke paint draws outlines with rounded ends; text is drawn centered on its x
        // coordinate.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);

        if (typeface == null) {
            // Asks for a bold condensed sans family; if creating it throws, the default bold
            // typeface is used.
            try {
                typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD);
            } catch (Throwable failed) {
                typeface = Typeface.DEFAULT_BOLD;
            }
        }
    }
}
