/*
 * Click handler bound to one item position of a DestinationCard. When useSystemShare is set, it
 * calls DestinationCard.openDestination with the shareTargets. Otherwise it opens
 * DestinationCard.showEditDialog for that position. Both calls get the card's context and model as
 * they are at click time.
 */
package app.widget;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {
    public final DestinationCard host;
    public final int itemPosition;
    public final String[] shareTargets;
    public final boolean useSystemShare;

    public ItemClickListener(DestinationCard destinationCard, boolean useSystemShare, int itemPosition, String[] shareTargets) {
        this.host = destinationCard;
        this.useSystemShare = useSystemShare;
        this.itemPosition = itemPosition;
        this.shareTargets = shareTargets;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        DestinationCard destinationCard = this.host;
        boolean systemShare = this.useSystemShare;
        int position = this.itemPosition;
        if (systemShare) {
            DestinationCard.openDestination(destinationCard.getContext(), destinationCard.model, position, this.shareTargets);
        } else {
            DestinationCard.showEditDialog(destinationCard.getContext(), destinationCard.model, position, null);
        }
    }
}
