/*
 * Reacts to connection events of a media browser that BgStarter keeps in its static fields. Every
 * callback first checks that BgStarter.browser is still the browser held here, so events from a
 * browser that has since been replaced change nothing. On connect it builds the shared
 * MediaController and asks the app bridge to reload sessions. On failure it drops the pending
 * connection and may launch the app. On suspension it only drops the controller.
 */
package app.action;

import android.content.Context;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.os.SystemClock;
import android.util.Log;

import cn.elrerex.launcher.YecaiApp;

public final class BrowserConnectionCallback extends MediaBrowser.ConnectionCallback
{
    /**
     * Holder with one slot, read on each callback rather than copied in the constructor, so the
     * slot can be filled after this callback exists.
     */
    public final MediaBrowser[] mediaBrowser;
    public final Context context;
    public final String label;
    /**
     * When true, a failed connection does not fall back to launching the app.
     */
    public final boolean skipLaunch;

    public BrowserConnectionCallback(MediaBrowser[] mediaBrowser, Context context, String label, boolean skipLaunch)
    {
        this.mediaBrowser = mediaBrowser;
        this.context = context;
        this.label = label;
        this.skipLaunch = skipLaunch;
    }

    @Override
    public final void onConnected()
    {
        if (BgStarter.browser != mediaBrowser[0]) return;
        try
        {
            BgStarter.mediaController = new MediaController(context, mediaBrowser[0].getSessionToken());
            BgStarter.lastConnectTime = SystemClock.elapsedRealtime();
            YecaiApp app = YecaiApp.instance;
            // Sessions are reloaded only once the app exists, is initialized and its bridge
            // reports sessions ready. Otherwise only the controller and the time are stored.
            if (app != null && app.initialized && app.bridge.sessionsReady)
                app.bridge.loadActiveSessions();
        }
        catch (Throwable t)
        {
            Log.w("YecaiBgStart", label + " 连上了但拿不到会话: " + t);
            // On any failure the controller is cleared, so callers never see one built from a bad
            // token.
            BgStarter.mediaController = null;
        }
    }

    @Override
    public final void onConnectionFailed()
    {
        if (BgStarter.browser != mediaBrowser[0]) return;
        // The browser and pending package are cleared before the launch, so a later connection
        // attempt starts from empty state.
        BgStarter.browser = null;
        BgStarter.pendingPackage = null;
        if (!skipLaunch)
            BgStarter.launchApp(context, label);
    }

    @Override
    public final void onConnectionSuspended()
    {
        if (BgStarter.browser != mediaBrowser[0]) return;
        // The browser stays recorded, so a later onConnected for the same browser is still
        // accepted.
        BgStarter.mediaController = null;
    }
}
