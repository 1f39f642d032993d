/*
 * Single-method callback through which a picked colour is delivered as an int.
 */
package app.ui;

public interface ColorListener {
    void onColorChanged(int color);
}
