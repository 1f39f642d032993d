package app.launcher;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

import app.action.EventCallback;
import app.action.MediaCenterClient;
import app.action.ServiceLink;
import app.desktop.WidgetSpec;
import app.voice.MusicSearchLauncher;
import app.voice.PeriodicTask;
import app.voice.RecognizerCallback;
import app.voice.VoiceController;
import app.widget.ShortcutEditor;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.system.KeyMapService;
import launcher.ui.DashboardView;
import voice.ipc.VoiceService;

/**
 * Posted work with two arguments; kind picks the branch and the argument types that go with it.
 * The three-argument form (a music app opened a second ago) runs as kind 1.
 */
public final class ActionTask2 implements Runnable {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;

    /**
     * kind comes last here, and the types of first and second depend on it.
     */
    public ActionTask2(Object target, Object first, Object second, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    /** The music app was opened a second ago; plays it once it has a media session. */
    public ActionTask2(int unused, Context context, String pkg) {
        this.kind = 1;
        this.target = context;
        this.first = pkg;
        this.second = null;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Puts the float-map app into the chosen slot.
                ((HomeActivity) target).openInSlot((String) second, (Integer) first);
                return;
            case 1: {
                MediaController controller = YecaiApp.instance.bridge.findControllerByPackage((String) first);
                // No controller means the app has no session yet, so nothing is sent.
                if (controller == null) return;
                PlaybackState state = controller.getPlaybackState();
                // play is sent only when not already playing, so a playing app is left alone.
                if (state == null || state.getState() != PlaybackState.STATE_PLAYING) {
                    controller.getTransportControls().play();
                }
                return;
            }
            case 4:
                // The rebuilt widget strip replaces the one in the slot.
                ((ComponentPickCallback) target).owner.activity.applyWidgetSpec((Integer) first, (WidgetSpec) second);
                return;
            case 5: {
                // The old video has faded out; a newer change makes this one stale.
                WallpaperController controller = (WallpaperController) target;
                // A newer wallpaper change raises changeId, so this stale task does nothing.
                if ((Integer) first == controller.changeId) {
                    controller.setVideoSource((String) second);
                }
                return;
            }
            case 6:
                ((DashboardView) target).actions.setTintColor((String) first, (Integer) second);
                return;
            case 8:
                onServiceBound((ServiceLink) target, (Integer) first, (IBinder) second);
                return;
            case 9:
                ((EventCallback) target).onEvent((String) second, (Integer) first);
                return;
            case 10: {
                // The key is still held: the long-press bindings fire and the release is only
                // consumed.
                KeyMapService service = (KeyMapService) target;
                // longPressTask is cleared and longPressFired is set before the actions fire, so
                // the release sees the long press as done.
                service.longPressTask = null;
                service.longPressFired = true;
                service.fireActions((Integer) second, (ArrayList) first);
                return;
            }
            case 13:
                // A later search for another source makes the repeat stale.
                if (((MusicSearchLauncher) target).sourceIndex == (Integer) first) {
                    ((Runnable) second).run();
                }
                return;
            case 15:
                ping((PeriodicTask) target, (VoiceService) first, (Integer) second);
                return;
            case 16: {
                // The wake listener failed: counted as a restart, then listening starts over.
                VoiceController controller = ((RecognizerCallback) target).owner;
                Log.w("YecaiVoice", "wake: " + second);
                controller.recordReply((String) second);
                controller.stopListening();
                // Listening restarts after 500 ms through PeriodicTask kind 1.
                controller.mainHandler.postDelayed(new PeriodicTask(controller, 1), 500L);
                return;
            }
            default: {
                // Every kind without its own case lands here, so target must then be a
                // ShortcutEditor.
                ShortcutEditor editor = (ShortcutEditor) target;
                editor.longPressTask = null;
                editor.performHapticFeedback(0);
                editor.setEditing(true);
            }
        }
    }

    /**
     * Kind 8, on the work thread: takes the bound service's binder by its path (1 EAS, 2 OpenAPI,
     * 3 the XSF widget service); a path that gives nothing is unbound and the next one is tried.
     */
    static void onServiceBound(ServiceLink link, int svc, IBinder binder) {
        MediaCenterClient client = link.owner;
        boolean ok;
        // Any throwable from a path counts as failure and is logged with the path's label.
        try {
            if (svc == 1) {
                ok = client.connectEas(binder);
            } else if (svc == 2) {
                ok = client.connectOpenApi(binder);
            } else {
                // widgetBinder is set before the read, so it stays set even if readPlaybackInfo
                // throws.
                client.widgetBinder = binder;
                client.readPlaybackInfo(binder);
                ok = true;
            }
        } catch (Throwable e) {
            client.log(MediaCenterClient.serviceLabel(svc) + "：" + e.getClass().getSimpleName());
            ok = false;
        }
        if (ok) {
            // state records the path that worked.
            client.state = svc;
            return;
        }
        // A failed path hands over to ActionTask kind 6 with the same path number.
        new ActionTask(client, svc, 6).run();
    }

    /**
     * Kind 15, on the "voice-ping" thread: a voice service that answers clears the reply timeout,
     * unless a newer ping was sent meanwhile.
     */
    static void ping(PeriodicTask task, VoiceService service, int requestId) {
        VoiceController controller = task.owner;
        try {
            // This call blocks on this thread, not on the main thread.
            service.getStatus();
        } catch (Throwable e) {
            // No answer: the reply timeout handles it.
            return;
        }
        // requestId and awaitingReply are checked and changed on the main thread. An older ping's
        // answer finds a newer requestId and leaves the timeout in place.
        controller.mainHandler.post(() -> {
            if (controller.requestId == requestId) {
                controller.awaitingReply = false;
                controller.mainHandler.removeCallbacks(controller.replyTimeout);
            }
        });
    }
}
