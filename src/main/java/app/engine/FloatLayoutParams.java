/*
 * LinearLayout layout params built only from a width and height.
 */
package app.engine;

public final class FloatLayoutParams extends android.widget.LinearLayout.LayoutParams {
    public FloatLayoutParams(int w, int h) {
        super(w, h);
    }
}
