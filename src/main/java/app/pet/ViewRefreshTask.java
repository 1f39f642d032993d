/*
 * Runnable for one CardImage, chosen by kind. Kind 0 only redraws the view. Kind 1 forwards an
 * unhandled long press to an ancestor. Any other kind clears the four cached images and reloads
 * them.
 */
package app.pet;

import android.view.View;
import android.view.ViewParent;

public final class ViewRefreshTask implements Runnable {
    public final CardImage view;
    public final int kind;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                view.invalidate();
                break;
            case 1: {
                // Hand the long press to the nearest long-clickable parent (up to two levels)
                CardImage v = view;
                // If the card already handled the long press, nothing is forwarded.
                if (!v.longPressHandled) {
                    int i = 0;
                    ViewParent p = v.getParent();
                    // At most two ancestors are checked, and the walk stops early at a parent that
                    // is not a View, such as the view root.
                    while (i < 2 && p instanceof View) {
                        View lv = (View) p;
                        if (lv.isLongClickable()) {
                            // The flag is set before performLongClick runs, and only when some
                            // ancestor actually takes the press.
                            v.parentLongClicked = true;
                            lv.performLongClick();
                            break;
                        }
                        i++;
                        p = p.getParent();
                    }
                }
            }
            break;
            default: {
                // Drop the cached images and rebuild them
                CardImage v = view;
                // All four caches are cleared before reload() is called.
                v.renderedImage = null;
                v.sourceImage = null;
                v.maskImage = null;
                v.shadowImage = null;
                v.reload();
            }
            break;
        }
    }

    public ViewRefreshTask(CardImage view, int kind) {
        this.kind = kind;
        this.view = view;
    }
}
