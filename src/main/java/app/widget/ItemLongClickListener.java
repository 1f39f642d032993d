/*
 * Long-press handler that opens DestinationCard.showEditDialog for its stored position, using the
 * card's context and model as they are at press time.
 */
package app.widget;

import android.view.View;

public final class ItemLongClickListener implements View.OnLongClickListener {
    public final DestinationCard host;
    public final int itemPosition;

    public ItemLongClickListener(DestinationCard destinationCard, int itemPosition) {
        this.host = destinationCard;
        this.itemPosition = itemPosition;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        DestinationCard destinationCard = this.host;
        DestinationCard.showEditDialog(destinationCard.getContext(), destinationCard.model, this.itemPosition, null);
        // Returning true consumes the long press, so no click fires after it.
        return true;
    }
}
