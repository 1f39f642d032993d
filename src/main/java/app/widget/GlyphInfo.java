package app.widget;

/** One laid-out glyph or segment of a StyledTextLayout: char range, code point range and position. */
public final class GlyphInfo {
    /**
     * The char range and the code point range differ once a surrogate pair comes earlier in the
     * text.
     */
    public int start, end, codePointStart, codePointEnd;
    public float x, y, width, offsetY, angle;
}
