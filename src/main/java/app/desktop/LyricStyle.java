/*
 * Holds every appearance option for the lyric display, with parallel id and label arrays that give
 * the allowed values and their Chinese names. fromJson checks each enumerated field against those
 * arrays or clamps it to a range, so a style read from JSON has known ids and in-range numbers.
 * toJson writes the same keys back, plus a boolean glow and an outline-as-backing value that
 * fromJson also accepts. fromPreset and toPreset map between a style and a short preset name,
 * toBasic strips scene and backing, and copy, equals and hashCode all cover the same fourteen
 * fields.
 */
package app.desktop;

import org.json.JSONException;
import org.json.JSONObject;

public final class LyricStyle {
    /**
     * Each id array lines up index for index with its names array; labelFor relies on that
     * pairing.
     */
    public static final String[] SCENE_IDS = {"classic", "apple", "single", "tilt", "flow", "step"};
    public static final String[] SCENE_NAMES = {"经典", "苹果音乐风", "单行大字", "倾诉", "流光", "云阶"};
    public static final String[] EFFECT_IDS = {"none", "karaoke", "neon", "sweep", "wave", "gradient", "rise"};
    public static final String[] EFFECT_NAMES = {"无特效", "卡拉 OK", "霓虹呼吸", "流光扫线", "律动波纹", "渐变流光",
            "柔滚上移"};
    public static final String[] BACKING_IDS = {"none", "frost"};
    public static final String[] BACKING_NAMES = {"无", "磨砂底"};

    public static final String[] COLOR_IDS = {"theme", "white", "warm", "cover", "custom"};
    public static final String[] COLOR_NAMES = {"跟主题", "白色", "暖橙", "封面取色", "自定义"};
    /**
     * Swatch colours for the custom lyric colour, paired by index with PALETTE_NAMES; the first
     * entry is the default customColor.
     */
    public static final int[] PALETTE = {
            0xFFFF9EBB, 0xFFFF7A6B, 0xFFFFA552, 0xFFFFE066, 0xFFB5E48C, 0xFF6EE7B7,
            0xFF5CC8FF, 0xFF9CC9FF, 0xFFB9A7FF, 0xFFD38CFF, 0xFFE9C46A, 0xFFD7DDE3,
    };
    public static final String[] PALETTE_NAMES = {"樱粉", "珊瑚", "橘橙", "柠檬黄", "嫩绿", "薄荷", "湖蓝", "天蓝", "薰衣草", "紫罗兰", "香槟金", "银灰"};
    /**
     * Supported font weights; fromJson snaps any stored weight to the nearest of these.
     */
    public static final int[] WEIGHTS = {300, 400, 500, 700, 900};
    public static final String[] WEIGHT_NAMES = {"细", "常规", "中", "粗", "特粗"};
    /**
     * Labels for outline widths 0 to 3, the range fromJson clamps outline to.
     */
    public static final String[] OUTLINE_NAMES = {"无", "细", "中", "粗"};
    public static final String[] OUTLINE_INK_IDS = {"dark", "light", "custom"};
    public static final String[] OUTLINE_INK_NAMES = {"黑", "白", "自定义"};
    public static final String[] SHADOW_IDS = {"auto", "none", "soft", "strong", "drop"};
    public static final String[] SHADOW_NAMES = {"自动", "无", "柔和", "浓", "投影"};
    /**
     * Labels for glowLevel 0 to 2; describe caps the index at 2.
     */
    public static final String[] GLOW_NAMES = {"关", "柔光", "辉光"};
    public String scene = "classic";
    public String effect = "none";
    public String backing = "none";
    public String color = "theme";
    public int customColor = PALETTE[0];
    public int intensity = 70;
    public int speed = 100;
    public int glowLevel = 0;
    public String font = "";
    public int weight = 700;
    public int outline = 0;
    public String outlineInk = "dark";
    /**
     * Default custom outline ink, the same value outlineInkColor returns for the dark ink.
     */
    public int outlineColor = 0xFF0A0D0B;
    public String shadow = "auto";

    /**
     * json must be non-null because it is read directly; missing or unknown ids fall back to their
     * defaults through validOrDefault.
     */
    public static LyricStyle fromJson(JSONObject json) {
        LyricStyle style = new LyricStyle();
        style.scene = validOrDefault(json.optString("scene", "classic"), "classic", SCENE_IDS);
        style.effect = validOrDefault(json.optString("effect", style.effect), "none", EFFECT_IDS);
        style.color = validOrDefault(json.optString("color", style.color), "theme", COLOR_IDS);
        String backing = json.optString("backing", style.backing);
        // Older data stored the outline as a backing value
        if (json.has("outline") && "outline".equals(backing)) {
            backing = "none";
        }
        // Without an outline key, backing outline becomes a width-2 dark outline, and a theme
        // colour becomes white.
        if ("outline".equals(backing)) {
            style.backing = "none";
            style.outline = 2;
            style.outlineInk = "dark";
            if ("theme".equals(style.color)) {
                style.color = "white";
            }
        } else {
            style.backing = validOrDefault(backing, "none", BACKING_IDS);
        }
        // ORing in 0xFF000000 forces full opacity: a stored 0x00336699 reads back as 0xFF336699.
        style.customColor = json.optInt("customColor", style.customColor) | 0xFF000000;
        // Intensity is clamped to 0..100 and speed to 50..150; a stored speed of 200 becomes 150.
        style.intensity = Math.max(0, Math.min(100, json.optInt("intensity", style.intensity)));
        style.speed = Math.max(50, Math.min(150, json.optInt("speed", style.speed)));
        // glowLevel wins when present, clamped to 0..2; otherwise a boolean glow key gives 1 or 0;
        // with neither key the default 0 stays.
        boolean hasLevel = json.has("glowLevel");
        int level = json.optInt("glowLevel", style.glowLevel);
        boolean hasGlow = json.has("glow");
        int glow = json.optBoolean("glow") ? 1 : 0;
        if (hasLevel) {
            glow = Math.max(0, Math.min(2, level));
        } else if (!hasGlow) {
            glow = style.glowLevel;
        }
        style.glowLevel = glow;
        style.font = json.optString("font", style.font);
        int wanted = json.optInt("weight", style.weight);
        // Snap to the nearest supported weight
        style.weight = WEIGHTS[0];
        for (int w : WEIGHTS) {
            // Starts at 300 and only a strictly closer weight replaces it, so ties keep the
            // lighter one: 600 is 100 away from both 500 and 700 and snaps to 500, and 800 snaps
            // to 700.
            if (Math.abs(w - wanted) < Math.abs(style.weight - wanted)) {
                style.weight = w;
            }
        }
        // Outline is clamped to 0..3 to match OUTLINE_NAMES, and outlineColor gets the same
        // opaque-alpha treatment as customColor.
        style.outline = Math.max(0, Math.min(3, json.optInt("outline", style.outline)));
        style.outlineInk = validOrDefault(json.optString("outlineInk", style.outlineInk), "dark", OUTLINE_INK_IDS);
        style.outlineColor = json.optInt("outlineColor", style.outlineColor) | 0xFF000000;
        style.shadow = validOrDefault(json.optString("shadow", style.shadow), "auto", SHADOW_IDS);
        return style;
    }

    /**
     * A null or unrecognised preset yields the default classic style; each known preset changes
     * only the fields it sets, and toPreset maps each result back to the same name.
     */
    public static LyricStyle fromPreset(String preset) {
        LyricStyle style = new LyricStyle();
        if (preset == null) return style;
        switch (preset) {
            case "outline":
                style.outline = 2;
                style.color = "white";
                break;
            case "karaoke":
                style.effect = "karaoke";
                break;
            case "single":
                style.scene = "single";
                break;
            case "apple":
                style.scene = "apple";
                break;
            default:
                break;
        }
        return style;
    }

    /**
     * Returns the label at the matching index, or labels[0] when id is unknown or null, so
     * describe never shows a blank label.
     */
    public static String labelFor(String id, String[] ids, String[] labels) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(id)) return labels[i];
        }
        return labels[0];
    }

    /**
     * A null id matches no entry, so it also yields def.
     */
    public static String validOrDefault(String id, String def, String[] valid) {
        for (String v : valid) if (v.equals(id)) return id;
        return def;
    }

    /**
     * karaoke and rise are not counted here, although they are effects other than none.
     */
    public boolean isAnimatedEffect() {
        return "neon".equals(effect) || "sweep".equals(effect)
                || "wave".equals(effect) || "gradient".equals(effect);
    }

    /**
     * Every field is a primitive or an immutable String, so this field-by-field copy shares no
     * mutable state with the source.
     */
    public LyricStyle copy() {
        LyricStyle c = new LyricStyle();
        c.scene = scene;
        c.effect = effect;
        c.backing = backing;
        c.color = color;
        c.customColor = customColor;
        c.intensity = intensity;
        c.speed = speed;
        c.glowLevel = glowLevel;
        c.font = font;
        c.weight = weight;
        c.outline = outline;
        c.outlineInk = outlineInk;
        c.outlineColor = outlineColor;
        c.shadow = shadow;
        return c;
    }

    public boolean isOutlineDark() {
        // No outline counts as not dark, whatever the ink. Otherwise red, green and blue are
        // weighted 0.2126, 0.7152 and 0.0722 and divided by 255: the default ink 0xFF0A0D0B gives
        // about 0.05, so it is dark, while the light ink gives about 0.97.
        if (outline <= 0) return false;
        int ink = outlineInkColor();
        // Relative luminance of the outline colour
        return ((ink & 0xff) * 0.0722F + ((ink >> 8 & 0xff) * 0.7152F + (ink >> 16 & 0xff) * 0.2126F)) / 255.0F < 0.5F;
    }

    /** Whether the chosen lyric colour is a light one. */
    public boolean isLight() {
        // theme and cover count as not light; custom defers to StyledTextLayout.isLightColor.
        if ("white".equals(color) || "warm".equals(color)) return true;
        return "custom".equals(color) && app.widget.StyledTextLayout.isLightColor(customColor);
    }

    public String describe() {
        // Appends a " + " part for a non-none effect, a non-none backing, any outline and any
        // glow; classic with karaoke and glow 1 gives 经典 + 卡拉 OK + 柔光.
        StringBuilder sb = new StringBuilder(labelFor(scene, SCENE_IDS, SCENE_NAMES));
        if (!"none".equals(effect)) {
            sb.append(" + ").append(labelFor(effect, EFFECT_IDS, EFFECT_NAMES));
        }
        if (!"none".equals(backing)) {
            sb.append(" + ").append(labelFor(backing, BACKING_IDS, BACKING_NAMES));
        }
        if (outline > 0) {
            sb.append(" + 描边");
        }
        if (glowLevel > 0) {
            sb.append(" + ").append(GLOW_NAMES[Math.min(2, glowLevel)]);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Compares the same fourteen fields that copy and hashCode use, so equal styles hash
        // alike.
        if (!(o instanceof LyricStyle)) return false;
        LyricStyle s = (LyricStyle) o;
        return scene.equals(s.scene) && effect.equals(s.effect) && backing.equals(s.backing)
                && color.equals(s.color) && customColor == s.customColor && intensity == s.intensity
                && speed == s.speed && glowLevel == s.glowLevel && font.equals(s.font) && weight == s.weight
                && outline == s.outline && outlineInk.equals(s.outlineInk) && outlineColor == s.outlineColor
                && shadow.equals(s.shadow);
    }

    public String toPreset() {
        // Checks run in priority order: an apple scene with the karaoke effect still reports
        // apple, and outline only wins when neither scene nor effect names a preset.
        if ("apple".equals(scene)) return "apple";
        if ("single".equals(scene)) return "single";
        if ("karaoke".equals(effect)) return "karaoke";
        if (outline > 0) return "outline";
        return "classic";
    }

    /**
     * Keeps colour, outline, font and the other settings, forces the classic scene and no backing,
     * and keeps only the karaoke, gradient, sweep and neon effects; wave and rise become none.
     */
    public LyricStyle toBasic() {
        LyricStyle basic = copy();
        basic.scene = "classic";
        if (!"karaoke".equals(effect) && !"gradient".equals(effect) && !"sweep".equals(effect)
                && !"neon".equals(effect)) {
            basic.effect = "none";
        }
        basic.backing = "none";
        return basic;
    }

    @Override
    public int hashCode() {
        // Mixes the fields with multipliers 31, 7 and 131; int overflow simply wraps around.
        int h = scene.hashCode() * 31;
        h = (effect.hashCode() + h) * 31;
        h = (backing.hashCode() + h) * 31;
        h = color.hashCode() + h;
        h = ((intensity * 7 + h + speed + glowLevel) * 31 + customColor) * 31;
        h = (font.hashCode() + h + weight) * 31;
        h = outline * 131 + h;
        h = (outlineInk.hashCode() + h + outlineColor) * 31;
        return shadow.hashCode() + h;
    }

    public int outlineInkColor() {
        // Any ink id other than light or custom resolves to the dark colour.
        if ("light".equals(outlineInk)) return 0xFFF5F7F2;
        if ("custom".equals(outlineInk)) return outlineColor;
        return 0xFF0A0D0B;
    }

    /**
     * tilt, flow and step are the motion scenes; classic, apple and single are not.
     */
    public boolean isMotionScene() {
        return "tilt".equals(scene) || "flow".equals(scene) || "step".equals(scene);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("scene", scene);
        o.put("effect", effect);
        // A none backing with an outline is written as outline; since the outline key is written
        // too, fromJson maps it back to none and keeps the stored outline fields.
        o.put("backing", "none".equals(backing) && outline > 0 ? "outline" : backing);
        o.put("color", color);
        o.put("customColor", customColor);
        o.put("intensity", intensity);
        o.put("speed", speed);
        // Both the boolean glow and the exact glowLevel are written; fromJson prefers glowLevel
        // when it is present.
        o.put("glow", glowLevel > 0);
        o.put("glowLevel", glowLevel);
        o.put("font", font);
        o.put("weight", weight);
        o.put("outline", outline);
        o.put("outlineInk", outlineInk);
        o.put("outlineColor", outlineColor);
        o.put("shadow", shadow);
        return o;
    }

}
