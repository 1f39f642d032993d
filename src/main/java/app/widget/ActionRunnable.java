/*
 * Runnable that calls back into its PlayerWidget when run: kind 0 applies the text scale, and any
 * other kind refreshes the lyrics.
 */
package app.widget;

/**
 * 在 {@link PlayerWidget} 上执行一项延后操作：0 应用文字缩放，其他更新歌词。
 */
public final class ActionRunnable implements Runnable {
    public final PlayerWidget owner;
    public final int kind;

    public ActionRunnable(PlayerWidget owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> owner.applyTextScale();
            default -> owner.updateLyrics();
        }
    }
}
