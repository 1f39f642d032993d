/*
 * Runnable that does one of three things on a MediaCenterClient, chosen by mode. Mode 0 polls
 * playback info. In state 3 it asks the widget service for a binder; otherwise it asks the
 * controller service. It hands the binder to readPlaybackInfo and, while state is non-zero,
 * re-posts the client's mediaTask: every 2 s in state 3 and every 10 s otherwise. Mode 1 clears
 * the cached cover. Any other mode refreshes the active session of the MediaSessionHub behind the
 * listener and notifies its listeners.
 */
package app.action;

import android.os.Handler;
import android.os.IBinder;

import app.launcher.MultiCallback;

public final class MediaTask implements Runnable {
    public final int mode;
    public final MediaCenterClient owner;

    public MediaTask(MediaCenterClient owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MediaCenterClient client = owner;
                IBinder binder = null;
                try {
                    if (client.state == 3 && client.widgetBinder != null) {
                        binder = MediaCenterClient.callForBinder(client.widgetBinder, "ecarx.xsf.mediacenter.IMediaCenterWidgetApiSvc", 2, null);
                    } else if (client.controllerBinder != null && client.mediaCenterBinder != null) {
                        binder = MediaCenterClient.callForBinder(client.mediaCenterBinder, "ecarx.xsf.mediacenter.control.IMediaControllerApiSvc", 13, client.controllerBinder);
                    }
                } catch (Throwable error) {
                    // A failed call only skips this round; the reschedule below still runs, so a
                    // failing service keeps being polled.
                    client.log(MediaCenterClient.serviceLabel(client.state) + "：读播放信息出错 " + error.getClass().getSimpleName());
                }
                if (binder != null) {
                    client.readPlaybackInfo(binder);
                }
                // State 0 ends the polling loop, because nothing re-posts the task.
                if (client.state != 0) {
                    long delay = client.state == 3 ? 2000L : 10000L;
                    Handler handler = client.workHandler;
                    MediaTask task = client.mediaTask;
                    handler.removeCallbacks(task);
                    client.workHandler.postDelayed(task, delay);
                    return;
                }
                return;
            }
            case 1:
                owner.cover = null;
                return;
            default: {
                MultiCallback multiCallback = owner.listener;
                if (multiCallback != null) {
                    // The listener's target is cast without a check, so it must be a
                    // MediaSessionHub.
                    MediaSessionHub mediaSessionHub = (MediaSessionHub) multiCallback.target;
                    mediaSessionHub.refreshActiveSession();
                    mediaSessionHub.notifyListeners();
                    return;
                }
                return;
            }
        }
    }
}
