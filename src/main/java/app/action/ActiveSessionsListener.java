/*
 * Receives the system's notice that the set of active media sessions has changed and passes the
 * new session list straight to the owning hub's updateSessions.
 */
package app.action;

import android.media.session.MediaSessionManager;

import java.util.List;

/**
 * 会话列表变化监听器。
 * 实现MediaSessionManager.OnActiveSessionsChangedListener接口，
 * 当活跃媒体会话列表发生变化时（如新播放器启动、播放器关闭等），
 * 系统回调此监听器，通知MediaSessionHub更新内部数据。
 * 将回调转发给owner的updateSessions方法处理。
 */
public final class ActiveSessionsListener implements MediaSessionManager.OnActiveSessionsChangedListener {
    public final MediaSessionHub owner;

    public ActiveSessionsListener(MediaSessionHub owner) {
        this.owner = owner;
    }

    @Override
    public final void onActiveSessionsChanged(List list) {
        // The list goes to the hub unchanged and unfiltered, so the hub decides what to do with an
        // empty list or with sessions it has not seen before.
        this.owner.updateSessions(list);
    }
}
