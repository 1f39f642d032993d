/*
 * Adapts a network-style result or error into a StateCallback call: success relays the returned
 * text with true, and failure passes false with a message.
 */
package app.action;

import app.net.ErrorCallback;
import app.net.ResultCallback;

public final class TimeSetCallback implements ResultCallback, ErrorCallback {
    public final StateCallback owner;

    public TimeSetCallback(StateCallback owner) {
        this.owner = owner;
    }

    @Override
    public void accept(Object obj) {
        this.owner.onStateChanged((String) obj, true);
    }

    @Override
    public void onError(String note, Exception e) {
        // A SecurityException is replaced by a missing-permission message; other errors keep the
        // given note.
        this.owner.onStateChanged(e instanceof SecurityException ? "没有权限修改系统时间（需要平台签名版）" : note, false);
    }
}
