/*
 * Runs home overlay timers and actions, picked by kind, on the HomeOverlay owner and its activity.
 * Kind 1 is the hide check. It reposts the overlay's hideTask while cards are busy and the
 * lastShownAt deadline is still ahead; otherwise it breaks out of the switch to cancelPending.
 * Every other kind returns inside the switch, so cancelPending runs only from kind 1.
 */
package app.launcher;

import android.os.SystemClock;

import cn.elrerex.launcher.HomeActivity;
import app.engine.Card;
import app.engine.CardEngine;

import java.util.HashSet;

public final class HomeRunnable implements Runnable {
    public final int kind;
    public final HomeOverlay owner;

    public HomeRunnable(HomeOverlay owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        HomeActivity activity;
        boolean busy;
        switch (kind) {
            case 0: {
                owner.handleBack();
                return;
            }
            case 1: {
                // When the overlay is no longer armed or the activity is destroyed, nothing
                // happens, not even cancelPending.
                if (!owner.armed) return;
                activity = owner.activity;
                if (activity.isDestroyed()) {
                    return;
                }
                CardEngine cardEngine = activity.cardEngine;
                // Busy while cards are queued or any allowed card is in state 1 or 3.
                busy = !cardEngine.waitQueue.isEmpty();
                if (!busy) {
                    for (String key : (HashSet<String>) cardEngine.allowed) {
                        Card card = (Card)cardEngine.cards.get(key);
                        if (card == null) continue;
                        int state = card.getState();
                        if (state != 1 && state != 3) continue;
                        busy = true;
                        break;
                    }
                }
                // Retries every second only while busy and before lastShownAt. Once idle or past
                // that uptime, control breaks out to cancelPending.
                if (busy && SystemClock.uptimeMillis() < owner.lastShownAt) {
                    activity.handler.postDelayed(owner.hideTask, 1000L);
                    return;
                }
                boolean running = HomeActivity.running;
                break;
            }
            case 2: {
                activity = owner.activity;
                // The dashboard's horizontal offset is reset first. It is hidden (8 is View.GONE)
                // only if the overlay is no longer visible.
                activity.dashboard.setTranslationX(0.0f);
                if (activity.overlayVisible) return;
                activity.dashboard.setVisibility(8);
                return;
            }
            case 3: {
                owner.activity.openSettings(null);
                return;
            }
            case 4: {
                activity = owner.activity;
                if (!activity.overlayVisible) return;
                // Visibility 4 is View.INVISIBLE, and the desktop is hidden only while the overlay
                // is showing.
                activity.desktopContainer.setVisibility(4);
                return;
            }
            default: {
                activity = owner.activity;
                activity.showToast("长按叶子可以进菜园");
                return;
            }
        }
        owner.cancelPending();
    }
}
