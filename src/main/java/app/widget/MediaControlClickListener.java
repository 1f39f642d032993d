/*
 * Skip-track click listener for the player widget: even kinds 0, 2 and 4 call skipNext on the
 * widget's controller, and every other kind calls skipPrevious.
 */
package app.widget;

import android.view.View;

/**
 * 播放器控件的切歌按钮：偶数 kind 下一首，奇数 kind 上一首。
 */
public final class MediaControlClickListener implements View.OnClickListener {

    public final PlayerWidget owner;
    public final int kind;

    public MediaControlClickListener(PlayerWidget widget, int type) {
        kind = type;
        owner = widget;
    }

    @Override
    public final void onClick(View v) {
        // Kinds above 5 and negative kinds fall to default, so they skip to the previous track.
        switch (kind) {
        case 0:
            owner.controller.skipNext();
            return;
        case 1:
            owner.controller.skipPrevious();
            return;
        case 2:
            owner.controller.skipNext();
            return;
        case 3:
            owner.controller.skipPrevious();
            return;
        case 4:
            owner.controller.skipNext();
            return;
        default:
            owner.controller.skipPrevious();
            return;
        }
    }
}
