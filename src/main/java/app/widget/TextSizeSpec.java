/*
 * Value pair for one text size step: a level number and the scale factor it applies.
 */
package app.widget;

/**
 * 一档文字大小：{@link #level} 是档位编号，{@link #scale} 是缩放倍率。
 */
public final class TextSizeSpec {

    public final int level;
    public final float scale;

    public TextSizeSpec(int level, float scale) {
        this.level = level;
        this.scale = scale;
    }
}
