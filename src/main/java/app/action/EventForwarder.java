/*
 * Fans one layout-configuration change out to one of eight targets, picked by the kind number
 * given at construction. Most cases post their work to a handler or a view, so the update runs
 * later on that object's thread instead of inside this callback.
 */
package app.action;

import android.view.View;

import app.voice.TaskRunner;
import app.voice.VoiceController;
import app.widget.ClockView;
import app.widget.DestinationCard;
import app.widget.LyricCardView;
import app.widget.OfflineCard;
import app.widget.PlayerWidget;
import app.widget.TripDistanceView;
import app.desktop.LayoutConfig;
import app.desktop.RecipeListener;

// 按kind把布局配置变化分发给不同的目标对象
public class EventForwarder implements RecipeListener {
    public final int kind;
    public final Object target;

    public EventForwarder(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override // app.desktop.RecipeListener
    public final void onRecipeChanged(LayoutConfig layoutConfig) {
        // Kind values map to target types as follows: 0 hub, 1 voice controller, 2 clock, 3
        // destination card, 4 lyric card, 5 player widget, 6 offline card, and any other value a
        // trip-distance view. A kind that does not match its target's type fails at the cast.
        switch (this.kind) {
            case 0:
                MediaSessionHub hub = (MediaSessionHub) this.target;
                hub.mainHandler.post(new UpdateTask(hub, 1));
                return;
            case 1:
                VoiceController vc = (VoiceController) this.target;
                // The new wake word is read from the config now, while this callback runs, and
                // passed into the posted task.
                vc.mainHandler.post(new app.voice.StateTask(vc, layoutConfig.wakeWord, 0));
                return;
            case 2:
                ClockView cv = (ClockView) this.target;
                // The clock is rebuilt only when the lunar flag actually flips. lunarDate is
                // cleared before updateTexts, so no value from the old setting is reused.
                if (layoutConfig.clockLunar != cv.lunarEnabled) {
                    cv.lunarEnabled = layoutConfig.clockLunar;
                    cv.lunarDate = null;
                    cv.updateTexts();
                    cv.requestLayout();
                    return;
                }
                return;
            case 3:
                ((DestinationCard) this.target).clickListener.run();
                return;
            case 4:
                View lcv = (LyricCardView) this.target;
                lcv.post(new TaskRunner(lcv, 3));
                return;
            case 5:
                PlayerWidget pw = (PlayerWidget) this.target;
                pw.updateLyrics();
                // Lyrics are refreshed before the layout settings are applied.
                pw.applyLayoutSettings();
                return;
            case 6:
                View oc = (OfflineCard) this.target;
                oc.post(new TaskRunner(oc, 4));
                return;
            default:
                View tdv = (TripDistanceView) this.target;
                tdv.post(new TaskRunner(tdv, 6));
                return;
        }
    }
}
