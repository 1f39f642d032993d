/*
 * Passes a download result (null means success) to one of three targets chosen by kind. Kind 0
 * runs a ViewRefreshTask, kind 1 reapplies the PetFloatController's pet state from the current
 * recipe, and any other kind updates an OfflineCard.
 */
package app.pet;

import cn.elrerex.launcher.YecaiApp;
import launcher.ui.PetFloatController;
import app.widget.OfflineCard;

public final class DownloadCallback implements ResultListener {
    public final int kind; public final Object target;
    /**
     * This constructor ignores its string and always sets kind 0.
     */
    public DownloadCallback(ViewRefreshTask task, String string) { kind = 0; this.target = task; }
    public DownloadCallback(Object target, int kind) { this.kind = kind; this.target = target; }

    @Override
    public final void onResult(String view) {
        switch (kind) {
            case 0: if (view == null) { ((ViewRefreshTask) target).run(); } return;
            case 1: { PetFloatController holder = (PetFloatController) target; if (view == null) { holder.applyPetState(YecaiApp.instance.ruleEngine.getRecipe()); } } return;
            // On error the status shows the reason, with a tap-to-retry hint unless the item is
            // generated. On success every image field is cleared, so reload decodes all layers
            // again.
            default: { OfflineCard card = (OfflineCard) target; if (view != null) card.statusView.setText(!card.item.generated ? (view + "（点一下重试）") : view); else { CardImage image = card.imageView; image.sprites = null; image.image = null; image.mouth = null; image.layer = null; image.reload(); card.updateActions(); } } return;
        }
    }
}
