/*
 * Maps a fixed action code to a track skip on the shared media session hub: codes 1 and 2 skip
 * back, and code 0 and every other code skip forward.
 */
package launcher.ui;

import android.view.View;

import app.action.MediaSessionHub;

public final class PanelClickListener implements View.OnClickListener {

	public final int action;
	public final MediaSessionHub hub;

	public PanelClickListener( MediaSessionHub base, int actionType) {
		action = actionType;
		hub = base;
	}

	@Override
	public final void onClick( View v) {
		MediaSessionHub base = hub;
		switch ( action) {
			case 0:
				base.skipNext();
				break;
			case 1:
				base.skipPrevious();
				break;
			case 2:
				base.skipPrevious();
				break;
			default:
				hub.skipNext();
				break;
		}
	}
}
