package app.action;

import cn.elrerex.launcher.YecaiApp;

/**
 * Kind 1: one re-check of a play request. A newer play or pause (another musicSeq) ends the chain;
 * otherwise, if nothing plays yet, play is asked again and the next check is scheduled.
 */
public final class RetryRunnable implements Runnable {
    public final int seq, index, kind;

    public RetryRunnable(int seq, int index, int kind) {
        this.seq = seq;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public void run() {
        YecaiApp app = YecaiApp.instance;
        if (seq != ActionDispatcher.musicSeq || app == null) return;
        MediaSessionHub bridge = app.bridge;
        if (bridge.isPlayingState()) return;
        bridge.playOrResume();
        ActionDispatcher.scheduleRetry(seq, index + 1);
    }
}
