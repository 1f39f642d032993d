/*
 * Handles media toolbar taps by code: open the player, skip back, launch or play, skip forward.
 * Codes 1 to 3 also restart the dashboard's popupHider task, so the popup hides three seconds
 * after the last of those taps.
 */
package launcher.ui;

import android.view.View;

import app.action.MediaSessionHub;
import app.widget.WidgetUtils;

public final class ToolbarClickListener implements View.OnClickListener {

	public final int action;
	public final DashboardView panel;
	public final MediaSessionHub playtool;

	public ToolbarClickListener( DashboardView panel,
	                MediaSessionHub info, int actionType) {
		action = actionType;
		this.panel = panel;
		playtool = info;
	}

	@Override
	public final void onClick( View v) {
		DelayedTask task; switch ( action) {
			case 0: {
				WidgetUtils.openItem(panel.getContext(), playtool);
				break;
			}
			case 1: {
				playtool.skipPrevious();
				task = panel.popupHider;
				// Removing the task before posting it keeps only one hide pending, timed from the
				// latest tap.
				panel.removeCallbacks(task);
				panel.postDelayed(task, 3000);
				break;
			}
			case 2: {
				WidgetUtils.launchOrPlay( panel.getContext(), playtool);
				task = panel.popupHider;
				panel.removeCallbacks(task);
				panel.postDelayed(task, 3000);
				break;
			}
			case 3: {
				playtool.skipNext();
				task = panel.popupHider;
				panel.removeCallbacks(task);
				panel.postDelayed(task, 3000);
				break;
			}
			// Unlisted codes launch or play like code 2 but leave the hide timer alone.
			default:
				WidgetUtils.launchOrPlay(
				panel.getContext(), playtool);
				break;
		}
	}
}
