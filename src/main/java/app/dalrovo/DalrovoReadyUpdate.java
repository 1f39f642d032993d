/*
 * Publishes a finished result into DalroVoUtil's shared static fields, marks the run complete and
 * asks the listener to refresh; a generation mismatch makes it do nothing.
 */
package app.dalrovo;

import java.io.File;

import app.settings.DalroVoProfileCallback;

/**
 * 动画完成后的主线程段：代数过期则跳过；否则写入结果，状态直接切到 9（进度 100）并通知 listener。
 */
public final class DalrovoReadyUpdate implements Runnable {
    public final int i;
    public final File dir;
    public final String key;
    public final String oid;
    public final String kind;
    public final boolean cached;

    public DalrovoReadyUpdate(int gen, File cd, String lr, String eo, String dk, boolean ca) {
        i = gen; dir = cd; key = lr; oid = eo; kind = dk; cached = ca;
    }

    @Override public void run() {
        if (i != DalroVoUtil.generation) return;
        DalroVoUtil.cacheDir = dir;
        DalroVoUtil.lastResult = key;
        DalroVoUtil.errorText = oid;
        DalroVoUtil.defaultKind = kind;
        DalroVoUtil.finished = cached;
        // 直接收口为完成态：state=9/pg=100。
        DalroVoUtil.state = 9;
        DalroVoUtil.progress = 100;
        // Any kind other than "calibration", including null, gets the boot-animation message;
        // equals is called on the literal, so a null kind cannot throw.
        DalroVoUtil.statusText = "calibration".equals(kind) ? "校准动画做好了" : "开机动画做好了";
        DalroVoProfileCallback listener = DalroVoUtil.listener;
        if (listener != null) listener.refreshProgress();
    }
}
