/*
 * Click handler for a media item in the immersive view: mode 0 opens the item, and any other mode
 * launches or plays it, both using the owner's context.
 */
package launcher.ui;

import android.view.View;

import app.action.MediaSessionHub;
import app.widget.WidgetUtils;

public final class WidgetClickListener implements View.OnClickListener {
    public final int mode;
    public final ImmersiveView owner;
    public final MediaSessionHub item;

    public WidgetClickListener(ImmersiveView immersiveView, MediaSessionHub item, int mode) {
        this.mode = mode;
        this.owner = immersiveView;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                WidgetUtils.openItem(owner.getContext(), this.item);
                break;
            default:
                WidgetUtils.launchOrPlay(owner.getContext(), this.item);
                break;
        }
    }
}
