/*
 * TextureView that shows a card's picture for a VirtualDisplayWindow. Its draw listener is
 * registered only while the view is attached, added in onAttachedToWindow and removed in
 * onDetachedFromWindow. When the window becomes visible again it writes 3 into window.stateSerial,
 * sets window.lastEventTime 3 s past now, and invalidates so a new frame is drawn.
 */
package app.engine;

import android.content.Context;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;

/**
 * 卡片的 TextureView 内容视图，挂在窗口上时注册绘制监听。
 */
public final class ThumbnailView extends TextureView {

    public final VirtualDisplayWindow window;
    /**
     * One listener instance per view, so the same object is added on attach and removed on detach.
     */
    public final DrawCounterListener drawListener = new DrawCounterListener(this);

    public ThumbnailView(Context context, VirtualDisplayWindow window) {
        super(context);
        this.window = window;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnDrawListener(drawListener);
    }

    @Override
    public final void onDetachedFromWindow() {
        getViewTreeObserver().removeOnDrawListener(drawListener);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            // 重新可见：重置状态，并把时间点推后 3 秒
            window.stateSerial = 3;
            // Example: at uptime 50 000 ms this stores 53 000.
            window.lastEventTime = SystemClock.uptimeMillis() + 3000L;
            invalidate();
        }
    }
}
