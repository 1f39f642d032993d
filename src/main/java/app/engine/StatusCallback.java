/*
 * Receives the background protocol lookup started by the card's diagnostic click. It rewrites the
 * card's subtitle with buildStatusText, using the rectangle captured at click time.
 */
package app.engine;

import android.graphics.Rect;
import android.widget.TextView;

import app.net.ErrorCallback;
import app.net.ResultCallback;

/**
 * 后台查询悬浮协议的结果回写到卡片的状态文字——卡片还挂着且仍是同一个包时才写。
 */
public final class StatusCallback implements ResultCallback, ErrorCallback {
    public final FloatMapCardView view;
    public final String packageName;
    public final Rect rect;

    public StatusCallback(FloatMapCardView v, String pkg, Rect r) {
        this.view = v;
        this.packageName = pkg;
        this.rect = r;
    }

    @Override
    public void accept(Object result) {
        final Boolean hasProtocol = (Boolean) result;
        final FloatMapCardView view = this.view;
        if (view.isAttachedToWindow()) {
            FloatMapItem item = view.item;
            // The card may have been rebound to another package since the click; on a mismatch the
            // result is dropped.
            if (packageName.equals(item.mapKey))
                view.subtitleView.setText(item.mapController.buildStatusText(rect, hasProtocol));
        }
    }

    @Override
    public void onError(String message, Exception e) {
        final FloatMapCardView view = this.view;
        if (view.isAttachedToWindow()) {
            FloatMapItem item = view.item;
            if (packageName.equals(item.mapKey)) {
                TextView subtitle = view.subtitleView;
                // A failed lookup is reported as protocol not found.
                subtitle.setText(item.mapController.buildStatusText(rect, Boolean.FALSE));
            }
        }
    }
}
