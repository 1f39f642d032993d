/*
 * Runnable that refreshes MediaSessionHub when something has changed: kind 0 drops an invalid
 * lyric session, and other kinds react to a new widget key. In both cases a change calls
 * refreshActiveSession and then notifyListeners; otherwise run does nothing.
 */
package app.action;

import app.widget.WidgetUtils;

import java.util.Objects;

/**
 * 刷新 {@link MediaSessionHub} 的活儿：kind 0 查会话是否还有效，其他的查 key 是否变了。
 */
public final class UpdateTask implements Runnable {

    public final int kind;
    public final MediaSessionHub target;

    public UpdateTask(MediaSessionHub target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                // Acts only when a fallback controller exists and the session check fails.
                if (target.fallbackController != null && !target.isLyricSessionValid()) {
                    target.releaseLyricSession();
                    target.refreshActiveSession();
                    target.notifyListeners();
                }
            }
            default -> {
                final var latest = WidgetUtils.currentWidgetKey();
                // Objects.equals treats a change to or from null as a change; ownPackage is stored
                // first so the next run compares against the new key.
                if (!Objects.equals(latest, target.ownPackage)) {
                    target.ownPackage = latest;
                    target.refreshActiveSession();
                    target.notifyListeners();
                }
            }
        }
    }
}
