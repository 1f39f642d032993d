/*
 * Click listener for the music card that acts on the controller of the card's host: kind 0 opens
 * the source, 1 launches or plays, 2 skips back, and any other kind skips forward.
 */
package app.widget;

import android.view.View;

/** 音乐卡片的点击：打开播放源 / 播放暂停 / 上一首 / 下一首 */
public final class PlaybackClickListener implements View.OnClickListener {
    public final MusicCard owner;
    public final int kind;

    public PlaybackClickListener(MusicCard card, int type) {
        owner = card;
        kind = type;
    }

    @Override
    public final void onClick(View targetView) {
        // The context comes from the card, while the session controller comes from its host.
        switch (kind) {
            case 0 -> 
                WidgetUtils.openItem(owner.getContext(), owner.host.controller);
            case 1 -> 
                WidgetUtils.launchOrPlay(owner.getContext(), owner.host.controller);
            case 2 -> 
                owner.host.controller.skipPrevious();
            default -> 
                owner.host.controller.skipNext();
        }
    }
}
