/*
 * Drives a ShortcutEditor with synthetic touches under Robolectric and checks how a horizontal
 * drag of its last tile reorders the tabs list. The editor is measured and laid out at 900×200
 * first, so the tiles have real bounds to aim the drags at. Each drag is a DOWN, MOVE, UP sequence
 * sent through touch, and the order is read back from e.tabs after the UP.
 */
package app.widget;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.ScaledContext;

@RunWith(RobolectricTestRunner.class)
public class ShortcutEditorTest {

    /**
     * Each event uses the current uptime as both its down time and its event time, with meta state
     * 0.
     */
    private static void touch(ShortcutEditor e, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        e.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aTileDraggedALittleBackInEditModeKeepsItsPlaceAndOnePastItsNeighbourSwaps() {
        // The tab list is an ArrayList, so it can be changed; the assertions read the order back
        // from e.tabs.
        ShortcutEditor e = new ShortcutEditor(new ScaledContext(RuntimeEnvironment.getApplication(), 1f),
                new ArrayList<>(Arrays.asList("clock", "media", "weather")), null, null, null, null, null,
                new int[0], null, null, true, 60);
        // Exact specs followed by layout give the tile row's children real bounds, which the x
        // positions below are taken from.
        e.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        e.layout(0, 0, 900, 200);
        View last = e.tileRow.getChildAt(2);
        // x is the horizontal centre of the third tile, where both drags start.
        float x = (last.getLeft() + last.getRight()) / 2f;
        // Just past the touch slop, toward the middle tile.
        touch(e, MotionEvent.ACTION_DOWN, x, 100);
        touch(e, MotionEvent.ACTION_MOVE, x - e.touchSlopPx - 20, 100);
        touch(e, MotionEvent.ACTION_UP, x - e.touchSlopPx - 20, 100);
        assertEquals(Arrays.asList("clock", "media", "weather"), e.tabs);
        // Past the middle tile's centre it takes that place.
        View middle = e.tileRow.getChildAt(1);
        touch(e, MotionEvent.ACTION_DOWN, x, 100);
        touch(e, MotionEvent.ACTION_MOVE, x - (last.getLeft() - middle.getLeft()), 100);
        touch(e, MotionEvent.ACTION_UP, x - (last.getLeft() - middle.getLeft()), 100);
        // The second drag starts from the unchanged order the first one left. It ends where the
        // middle tile's centre sits when the tiles are equal in width, so media and weather trade
        // places.
        assertEquals(Arrays.asList("clock", "weather", "media"), e.tabs);
    }
}
