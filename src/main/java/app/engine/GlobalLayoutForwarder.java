/*
 * Layout listener that makes the card re-check its state through refreshState after every global
 * layout pass.
 */
package app.engine;

public final class GlobalLayoutForwarder implements android.view.ViewTreeObserver.OnGlobalLayoutListener {
    public final FloatMapCardView view;
    public GlobalLayoutForwarder(FloatMapCardView v) { this.view = v; }
    @Override
    public void onGlobalLayout() { view.refreshState(); }
}
