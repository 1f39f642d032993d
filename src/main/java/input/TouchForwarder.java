/*
 * Turns touches on a window's content view into touchscreen events on that window's virtual
 * display. Coordinates are scaled from the view's size to the display's size. The event then goes
 * through the display's input forwarder held by MathUtil, or, when none takes it, is injected with
 * the display id through InputManager. inject and sendMotion build single-pointer events, forward
 * copies a full event, and all three end in send. longPressFired links them: after a long press
 * has sent a down, a later down is swallowed and later events reuse that downTime until an up or
 * cancel clears the flag.
 */
package input;

import android.content.Context;
import android.graphics.Matrix;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.engine.VirtualDisplayWindow;
import app.launcher.ScheduledTask;

/**
 * 把窗口视图上的触摸转成虚拟屏上的触摸注入进去。按下先不转，成了拖动或松手时才补发按下；
 * 按住不动到长按时由 longPressTask 先补发按下。
 */
public class TouchForwarder {
    public final VirtualDisplayWindow window;
    public final Handler handler;
    public final Runnable longPressTask;
    public final int baseSlop;
    public int touchSlop;
    /** 允许按住不动时补发长按 */
    public boolean enabled = true;
    public boolean longPressFired;
    public boolean tracking;
    public boolean dragging;
    public long downTime;
    public float downX;
    public float downY;
    public int pointerId;

    public TouchForwarder(Context context, VirtualDisplayWindow window) {
        this.window = window;
        this.handler = window.handler;
        this.baseSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.touchSlop = baseSlop;
        this.longPressTask = new ScheduledTask(this, 2);
    }

    /** 补发一个单指事件；长按已经补发过按下时，不再重发按下。 */
    public void inject(int action, float x, float y, long downTime, long eventTime) {
        if (longPressFired) {
            if (action == MotionEvent.ACTION_DOWN) return;
            downTime = this.downTime;
        }
        sendMotion(action, x, y, downTime, eventTime);
    }

    public void sendMotion(int action, float x, float y, long downTime, long eventTime) {
        // Meta state 0 and a single pointer; send recycles the event once it has been delivered.
        MotionEvent e = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        send(e, action);
    }

    /** 原样转发（多指也一样），时间从补发的按下算起。 */
    public void forward(MotionEvent ev) {
        MotionEvent e = MotionEvent.obtain(ev);
        e.setDownTime(downTime);
        send(e, ev.getActionMasked());
    }

    private void send(MotionEvent e, int action) {
        VirtualDisplayWindow w = window;
        try {
            View view = w.contentView;
            if (view != null && view.getWidth() > 0 && view.getHeight() > 0 && w.displayWidth > 0) {
                Matrix m = new Matrix();
                // Example: a 540×300 view over a 1080×600 display scales by 2, so a touch at (100,
                // 50) lands at (200, 100). Scaling is skipped while the view has no size.
                m.setScale(w.displayWidth / (float) view.getWidth(), w.displayHeight / (float) view.getHeight());
                e.transform(m);
            }
            e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            // Old systems have no display id on events: their displays go through an input forwarder.
            if (w.displayId >= 0 && !MathUtil.forwardEvent(w.displayId, e)) {
                // Reached when no forwarder took the event, which includes API 29 and above, where
                // none are registered.
                e.setDisplayId(w.displayId);
                w.context.getSystemService(InputManager.class).injectInputEvent(e, 0);
            }
        } catch (Throwable t) {
            Log.w("YecaiTouch", "触摸注入失败: " + t);
        } finally {
            e.recycle();
        }
        // The flag is cleared only after sending, so the final up still carries the long-press
        // downTime.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) longPressFired = false;
    }
}
