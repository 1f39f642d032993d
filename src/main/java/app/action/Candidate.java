/*
 * One immutable class serves both uses, and each constructor fills its own fields and zeroes the
 * others. A satellite has a null pkg and every flag false; an app candidate has zero angles and
 * cn0, and usedInFix false. Nothing in an instance records which constructor made it, so readers
 * must know from context.
 */
package app.action;

/**
 * 两种用法：一颗卫星（方位、仰角、信噪比、是否参与定位），或找音乐 / 地图窗口时的一个候选应用
 * （包名、在哪一格、最近什么时候用过）。
 */
public final class Candidate {
    public final float azimuth, elevation;
    // The signal strength in dB-Hz.
    public final float cn0;
    public final boolean usedInFix;

    public final String pkg;
    public final boolean maximized, focused, current, window;
    public final long lastUsed;

    public Candidate(float azimuth, float elevation, float cn0, boolean usedInFix) {
        this.azimuth = azimuth;
        this.elevation = elevation;
        this.cn0 = cn0;
        this.usedInFix = usedInFix;
        this.pkg = null;
        this.maximized = this.focused = this.current = this.window = false;
        this.lastUsed = 0L;
    }

    public Candidate(String pkg, boolean maximized, boolean focused, boolean current, boolean window, long lastUsed) {
        this.pkg = pkg;
        this.maximized = maximized;
        this.focused = focused;
        this.current = current;
        this.window = window;
        this.lastUsed = lastUsed;
        this.azimuth = this.elevation = this.cn0 = 0f;
        this.usedInFix = false;
    }
}
