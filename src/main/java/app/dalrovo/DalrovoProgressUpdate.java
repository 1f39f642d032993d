/*
 * Applies one progress snapshot to DalroVoUtil's shared static fields and asks the listener to
 * refresh.
 */
package app.dalrovo;

import app.settings.DalroVoProfileCallback;

/** 主线程段：代数过期则跳过，否则写 state/progress/statusText 并通知 listener。 */
public final class DalrovoProgressUpdate implements Runnable {
    public final int i;
    public final int state;
    public final int progress;
    public final String statusText;
    public DalrovoProgressUpdate(int gen, int st, int pg, String s) {
        i = gen; state = st; progress = pg; statusText = s;
    }
    @Override public void run() {
        // A snapshot from a superseded generation is dropped, so an older run cannot overwrite the
        // current run's state.
        if (i != DalroVoUtil.generation) return;
        DalroVoUtil.state = state;
        DalroVoUtil.progress = progress;
        DalroVoUtil.statusText = statusText;
        DalroVoProfileCallback l = DalroVoUtil.listener;
        if (l != null) l.refreshProgress();
    }
}
