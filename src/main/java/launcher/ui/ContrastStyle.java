package launcher.ui;

/** Text colours, shadow and backing plate chosen by DashboardView.buildStyle for one slot's background. */
public final class ContrastStyle {
    public int textColor, subColor, accentColor, shadowColor;
    public boolean lightText;
    /** Whether the text needs a shadow to reach minContrast. */
    public boolean shadow;
    /** 0 no plate, 1 soft plate, 2 frosted plate. */
    public int backingMode;
    public float backingAlpha;
    /**
     * The contrast level the colours aim for.
     */
    public float minContrast;
}
