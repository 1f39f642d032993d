/*
 * Turns raw touches into floating-ball gestures or into input for an app shown in a virtual
 * display, depending on mode. In mode 0 all gesture state lives on the BallService. A down records
 * the start point and arms a long-press task. Moves past touch slop either drag the ball or, when
 * the recipe locks it, mark the gesture blocked. The up either saves the dropped position or fires
 * the configured tap. In other modes, a down first records the touch and focuses the window's
 * slot. TouchForwarder fields then decide whether the gesture is forwarded as a drag or replayed
 * as a synthetic tap.
 */
package app.action;

import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.engine.CardEngine;
import app.engine.VirtualDisplayWindow;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.system.BallService;
import input.TouchForwarder;
import launcher.ui.WindowFrame;

/**
 * 触摸监听：mode 0 处理悬浮球的点击、长按与拖动；其余 mode 把触摸转发给虚拟显示窗口。
 */
public final class TouchDispatcher implements View.OnTouchListener {
    public final Object target;
    public final int mode;

    public TouchDispatcher(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent ev) {
        switch (mode) {
            case 0: {
                int i = BallService.instanceState;
                BallService svc = (BallService) target;
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Raw screen coordinates and the window position at press let each move be
                        // applied as an offset from the start, not from the previous event.
                        svc.downRawX = ev.getRawX();
                        svc.downRawY = ev.getRawY();
                        svc.startX = svc.layoutParams.x;
                        svc.startY = svc.layoutParams.y;
                        svc.dragging = false;
                        svc.dragBlocked = false;
                        svc.longPressed = false;
                        // The fade is cancelled and the ball made fully opaque for the whole
                        // gesture; only up or cancel re-arms the fade.
                        svc.handler.removeCallbacks(svc.fadeTask);
                        svc.ballView.setAlpha(1.0f);
                        svc.cancelLongPress();
                        // Long-press detection after the system long-press timeout.
                        BallTask longPressTask = new BallTask(svc, 1);
                        svc.longPressTask = longPressTask;
                        svc.handler.postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout());
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Once the long press has fired, movement is ignored, so a long press
                        // never turns into a drag.
                        if (svc.longPressed) break;
                        float dx = ev.getRawX() - svc.downRawX;
                        float dy = ev.getRawY() - svc.downRawY;
                        // The negated less-than counts a distance equal to touchSlop as exceeding
                        // it. Example: slop 8 and a move of (6, 8) gives length 10, so the gesture
                        // leaves the tap zone.
                        boolean exceededSlop = !(Math.hypot(dx, dy) < svc.touchSlop);
                        // Once dragging has started, every later move follows the finger, even if
                        // it comes back within the slop.
                        if (svc.dragging || exceededSlop) {
                            // With ballLock set the ball stays put, and dragBlocked later stops
                            // the up from counting as a tap.
                            if (YecaiApp.instance.ruleEngine.getRecipe().ballLock) {
                                // cancelLongPress runs only on the first move that blocks or
                                // starts a drag, not on each later move.
                                if (!svc.dragBlocked) {
                                    svc.cancelLongPress();
                                }
                                svc.dragBlocked = true;
                            } else {
                                if (!svc.dragging) {
                                    svc.cancelLongPress();
                                }
                                svc.dragging = true;
                                // The new position is the start plus the total rounded offset.
                                // Example: start x 100 and dx 37.6 give x 138.
                                svc.layoutParams.x = svc.startX + Math.round(dx);
                                svc.layoutParams.y = svc.startY + Math.round(dy);
                                svc.updateLayout();
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        svc.cancelLongPress();
                        if (svc.dragging) {
                            boolean snapEdge = YecaiApp.instance.ruleEngine.getRecipe().ballSnap;
                            Point bounds = svc.getScreenSize();
                            int w = svc.layoutParams.width;
                            if (snapEdge) {
                                // Snapping uses the ball's centre. Example: on a screen 1080 wide
                                // with a ball 120 wide, x 400 has centre 460, which is less than
                                // 540, so x becomes 0. x 500 has centre 560, so x becomes 1080 -
                                // 120 = 960.
                                svc.layoutParams.x = (svc.layoutParams.x + w / 2) < bounds.x / 2 ? 0 : bounds.x - w;
                            }
                            // clampToScreen gets the same bounds after the snap and before
                            // updateLayout, so the values it leaves are the ones shown and stored.
                            svc.clampToScreen(bounds);
                            svc.updateLayout();
                            // The dropped position is kept in the "ball" preferences under x and
                            // y; apply writes them asynchronously.
                            svc.getSharedPreferences("ball", 0).edit()
                                    .putInt("x", svc.layoutParams.x).putInt("y", svc.layoutParams.y).apply();
                        } else if (!svc.longPressed && !svc.dragBlocked) {
                            BallService.performTap(svc, YecaiApp.instance.ruleEngine.getRecipe().ballTap);
                        }
                        // longPressed is reset here and on cancel so the next gesture starts
                        // clean, and the fade is re-armed for 2.5 s after release.
                        svc.longPressed = false;
                        svc.handler.postDelayed(svc.fadeTask, 2500L);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        svc.cancelLongPress();
                        svc.longPressed = false;
                        svc.handler.postDelayed(svc.fadeTask, 2500L);
                        break;
                    }
                    default:
                        // Other actions, such as extra pointers, are not consumed in this mode.
                        return false;
                }
                return true;
            }
            default: {
                VirtualDisplayWindow window = (VirtualDisplayWindow) target;
                // On each press, before any forwarding, the owning package is recorded as last
                // touched and its card is kept alive.
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    String packageName = window.packageName;
                    // The holder's state is cast to CardEngine. With no activity attached, this
                    // bookkeeping is skipped but forwarding still runs.
                    HomeActivity activity = ((CardEngine) window.engineHolder.state).activity;
                    if (activity != null) {
                        // lastTouchTime and the package's entry in touchTimes get the same uptime
                        // value.
                        long now = activity.lastTouchTime = SystemClock.uptimeMillis();
                        activity.touchTimes.put(packageName, now);
                        VirtualDisplayWindow taskWindow = (VirtualDisplayWindow) activity.cardEngine.cards.get(packageName);
                        if (taskWindow != null) {
                            taskWindow.keepAlive();
                        }
                        int index = activity.findSlotOf(packageName);
                        // Only a non-negative slot index is focused, and a visible toolbar on that
                        // frame is hidden first.
                        if (index >= 0) {
                            WindowFrame frame = activity.windowFrames[index];
                            if (frame.toolbar.getVisibility() == View.VISIBLE) {
                                frame.hideToolbar();
                            }
                            activity.focusSlot(index);
                        }
                    }
                }
                // tracking means a gesture began with a down seen here. dragging means a down for
                // it has already been injected into the display.
                TouchForwarder forwarder = window.touchForwarder;
                Handler handler = forwarder.handler;
                Runnable longPress = forwarder.longPressTask;
                switch (ev.getActionMasked()) {
                    // The press is not forwarded yet. Its time, position and pointer are stored
                    // and longPressTask is armed for 300 ms, so a quick release can still become a
                    // tap.
                    case MotionEvent.ACTION_DOWN: {
                        handler.removeCallbacks(longPress);
                        forwarder.tracking = true;
                        forwarder.dragging = false;
                        forwarder.downTime = ev.getEventTime();
                        forwarder.downX = ev.getX();
                        forwarder.downY = ev.getY();
                        forwarder.pointerId = ev.getPointerId(0);
                        handler.postDelayed(longPress, 300L);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // An up with no tracked down is dropped.
                        if (forwarder.tracking) {
                            forwarder.tracking = false;
                            handler.removeCallbacks(longPress);
                            // When dragging, the display already has a down, so this up is
                            // forwarded to complete that stream.
                            if (forwarder.dragging) {
                                forwarder.forward(ev);
                            } else {
                                // A tap: inject a down/up pair at the press position.
                                long eventTime = ev.getEventTime();
                                forwarder.inject(MotionEvent.ACTION_DOWN, forwarder.downX, forwarder.downY, eventTime, eventTime);
                                // The up's last time argument is one millisecond later than the
                                // down's, so the two injected events do not share a timestamp.
                                forwarder.inject(MotionEvent.ACTION_UP, forwarder.downX, forwarder.downY, eventTime, eventTime + 1L);
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (forwarder.tracking) {
                            if (!forwarder.dragging) {
                                float dx = ev.getX() - forwarder.downX;
                                float dy = ev.getY() - forwarder.downY;
                                float slop = forwarder.touchSlop;
                                // Squared distances avoid a square root. Unlike the ball, a move
                                // exactly at the slop does not start a drag. Example: slop 8 and
                                // an offset of (5, 6) give 61, below 64, so nothing is sent yet.
                                if (dy * dy + dx * dx > slop * slop) {
                                    handler.removeCallbacks(longPress);
                                    forwarder.dragging = true;
                                    long downTime = forwarder.downTime;
                                    // On crossing the slop, the held press is replayed at its
                                    // original position and time, then the current move is
                                    // forwarded. The display thus sees a stream that starts where
                                    // the finger went down.
                                    forwarder.inject(MotionEvent.ACTION_DOWN, forwarder.downX, forwarder.downY, downTime, downTime);
                                    forwarder.forward(ev);
                                }
                            } else {
                                forwarder.forward(ev);
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        handler.removeCallbacks(longPress);
                        // A cancel is passed on only when the display has received a down;
                        // otherwise it has nothing to cancel.
                        if (forwarder.tracking && forwarder.dragging) {
                            forwarder.forward(ev);
                        }
                        forwarder.tracking = false;
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        // A second finger turns the gesture into a drag at once, even without
                        // movement, so multi-touch gestures reach the display.
                        if (forwarder.tracking) {
                            if (!forwarder.dragging) {
                                handler.removeCallbacks(longPress);
                                forwarder.dragging = true;
                                long downTime = forwarder.downTime;
                                forwarder.inject(MotionEvent.ACTION_DOWN, forwarder.downX, forwarder.downY, downTime, downTime);
                            }
                            forwarder.forward(ev);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_UP: {
                        // A pointer-up is forwarded only when the display already has the matching
                        // down.
                        if (forwarder.tracking && forwarder.dragging) {
                            forwarder.forward(ev);
                        }
                        break;
                    }
                }
                // Every event is consumed in this mode, including actions the switch ignores.
                return true;
            }
        }
    }
}
