/*
 * Pre-draw listener that tracks the card's on-screen position. Each time the position changes, it
 * cancels the card's pending postRunnable and reschedules it 150 ms out, so a run of moves
 * triggers one call.
 */
package app.engine;

public final class PositionWatcher implements android.view.ViewTreeObserver.OnPreDrawListener {
    public final FloatMapCardView view;
    public PositionWatcher(FloatMapCardView v) { this.view = v; }
    @Override
    public boolean onPreDraw() {
        FloatMapCardView v = view;
        v.getLocationOnScreen(v.offsetBuffer);
        int x = v.offsetBuffer[0];
        int ty = v.offsetBuffer[1];
        if (x != v.tempLocation[0] || ty != v.tempLocation[1]) {
            v.tempLocation[0] = x;
            v.tempLocation[1] = ty;
            FloatMapCardView vv = v;
            vv.removeCallbacks(vv.postRunnable);
            vv.postDelayed(vv.postRunnable, 150);
        }
        // Returning true lets the draw proceed every time.
        return true;
    }
}
