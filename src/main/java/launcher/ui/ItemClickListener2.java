/*
 * Click handler for a keyed item of the immersive view: mode 0 applies a request built from the
 * key, and any other mode shows a hidden element again while editing.
 */
package launcher.ui;

import android.view.HapticFeedbackConstants;
import android.view.View;

import app.launcher.RequestHandler;

public final class ItemClickListener2 implements View.OnClickListener {
    public final int mode;
    public final ImmersiveView owner;
    public final String key;

    public ItemClickListener2(ImmersiveView immersiveView, String key, int mode) {
        this.mode = mode;
        this.owner = immersiveView;
        this.key = key;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                ImmersiveView view = this.owner;
                RequestHandler card = new RequestHandler(this.key, 6);
                view.applySong(card);
                break;
            default:
                String key = this.key;
                ImmersiveView panel = this.owner;
                // hiddenViews is set only while editing; the key is removed and saved, then the
                // layout and menu are rebuilt without it.
                if (panel.hiddenViews != null) {
                    panel.hiddenViews.remove(key);
                    panel.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    panel.savePositions();
                    panel.relayoutElements();
                    panel.rebuildMenu();
                }
                break;
        }
    }
}
