package app.widget;

import android.graphics.Typeface;

/** Inputs of one lyric frame, filled by LyricView and read by StyledTextLayout. */
public final class FrameState {
    public String style, text, caption, effect;
    /**
     * The frame's box: the left/top corner, then width and height.
     */
    public float left, top, width, height;
    public float fontSize, captionSize;
    /** 0..1 of the line reached by the karaoke position, or -1 without a current line. */
    public float progress;
    /** Time since the line started; 1e9 or more counts as fully revealed. */
    public float revealPosition;
    /** Animation clock in ms that drives waves, neon pulses and the sweep. */
    public float time;
    public float effectStrength, density, alpha;
    /**
     * The three colour fields hold packed ARGB ints, as Android colours are.
     */
    public int fillColor, inactiveColor, outlineColor, alignment, effectLevel;
    public int shadowColor;
    public float shadowRadius, shadowDx, shadowDy;
    public float outlineRatio, minOutlineWidth;
    public boolean animating;
    public Typeface typeface;
}
