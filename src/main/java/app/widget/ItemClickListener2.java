/*
 * Click listener for the player widget that opens the playback source for kind 0, or launches the
 * source or toggles playback for any other kind, through WidgetUtils with the widget's context.
 */
package app.widget;

import android.view.View;

import app.action.MediaSessionHub;

/**
 * 播放器控件上的点击：kind 0 打开播放源，其他为播放 / 暂停。
 */
public final class ItemClickListener2 implements View.OnClickListener {

    public final int kind;
    public final PlayerWidget owner;
    public final MediaSessionHub item;

    public ItemClickListener2(PlayerWidget controller, MediaSessionHub controller2, int kind)
    {
        this.kind = kind;
        owner = controller;
        item = controller2;
    }

    @Override
    public final void onClick(View v) {
        // Any non-zero kind takes the launch-or-play path; only kind 0 opens the source.
        if (this.kind != 0)
        {
          WidgetUtils.launchOrPlay(owner.getContext(), item);
          return;
        } else {
            WidgetUtils.openItem(owner.getContext(), this.item);
            return;
        }
    }
}
