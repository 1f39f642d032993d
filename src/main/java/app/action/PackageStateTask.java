/*
 * Runs on a handler and does one of two jobs. Type 0 turns a uid importance change into open or
 * close events for monitored packages; any other type runs one round of a music-playback retry.
 * For type 0, the uid's package names are cached in AppOpenTracker.uidPackages, and an importance
 * code of 100 or less counts as opened. For retries, uid holds a sequence number and code a round
 * number. A task whose sequence no longer equals ActionDispatcher.musicSeq does nothing, which
 * ends an older retry chain. A round that finds nothing playing tries to play, on round 1 may
 * start the music app in the background, then schedules the next round.
 */
package app.action;

import android.content.ComponentName;
import android.content.Context;
import android.media.session.MediaController;

import app.engine.Card;
import cn.elrerex.launcher.YecaiApp;

import java.util.HashMap;

public final class PackageStateTask implements Runnable {

    public final int type;
    public final int uid, code;

    public PackageStateTask(int uid, int code, int type) {
        this.type = type;
        this.uid = uid;
        this.code = code;
    }

    @Override
    public final void run() {

        switch (type) {
        case 0:
            // All lookups are skipped while no package is monitored.
            if (!AppOpenTracker.monitoredPackages.isEmpty()) {
                String[] uid_arr = AppOpenTracker.uidPackages.get(this.uid);
                if (uid_arr == null) {
                    uid_arr = null;

                    try {
                        // getPackagesForUid may throw or return null; in either case an empty
                        // array is cached, so the lookup is not repeated for that uid.
                        uid_arr = AppOpenTracker.context.getPackageManager().getPackagesForUid(this.uid);
                    } catch (Throwable e) {
                    }

                    if (uid_arr == null)
                        uid_arr = new String[0];
                    AppOpenTracker.uidPackages.put(this.uid, uid_arr);
                }

                // A lower importance value means more visible: for example 100 counts as opened,
                // while 125 or 200 counts as closed.
                boolean isForeground = this.code <= 100;

                // Every monitored package that shares the uid gets the event.
                for (String pkg_unused : uid_arr) {
                    if (AppOpenTracker.monitoredPackages.contains(pkg_unused)) {
                        if (isForeground)
                            AppOpenTracker.onAppOpened(pkg_unused);
                        else
                            AppOpenTracker.onAppClosed(pkg_unused);
                    }
                }
            }
            return;
        default:
            if (this.uid == ActionDispatcher.musicSeq) {
                // 当前这一轮音乐重试：控制器没在播就尝试播放，第 1 轮还要确保音乐应用起来，然后排下一轮
                YecaiApp appHandle = YecaiApp.instance;
                // Without an initialized app instance no next round is scheduled, so the chain
                // ends.
                if (appHandle != null && appHandle.initialized) {
                    MediaSessionHub sessionManager = appHandle.bridge;
                    if (sessionManager.sessionsReady) // 会话就绪时先刷新会话列表
                        sessionManager.loadActiveSessions();
                    // 已经在播就不用再动
                    MediaController controller = sessionManager.pickController();
                    // When a controller is already playing, no retry is scheduled, and the chain
                    // ends here.
                    if (controller == null || !sessionManager.isPlaying(controller)) {
                        MediaController ctl_main = sessionManager.pickController();
                        if (ctl_main != null)
                            sessionManager.playOrResume();
                        if (this.code == 1) { // 第 1 轮：音乐应用没有显示中的卡片、没被排除、也没在后台连着，就把它拉起来
                            // Without a controller, the package comes from findMusicApp; a null
                            // result means there is no app to start.
                            String pickPkg = ctl_main != null ? ctl_main.getPackageName() : ActionDispatcher.findMusicApp(appHandle, null);
                            if (pickPkg != null) {
                                Card card_pkg = appHandle.floatManager.getCard(pickPkg);
                                // Acts only when the app has no card on a display (a display id
                                // below 0 counts as not shown) and is not in floatManager.allowed.
                                if ((card_pkg == null || card_pkg.getDisplayId() < 0)
                                        && !appHandle.floatManager.allowed.contains(pickPkg)) {
                                    boolean isLive = false;
                                    // The app counts as live if it is the pending package with a
                                    // connected browser, or if it already has a virtual display;
                                    // that map is read under its own lock.
                                    if (pickPkg.equals(BgStarter.pendingPackage) && BgStarter.browser != null)
                                        isLive = true;
                                    else {
                                        HashMap hm_lock = BgStarter.virtualDisplays;
                                        synchronized (hm_lock) {
                                            isLive = hm_lock.containsKey(pickPkg);
                                        }
                                    }

                                    if (!isLive) {
                                        // With system privileges a launch is scheduled; otherwise
                                        // the task connects to the app's media browser service, if
                                        // one is found.
                                        if (MapLaunchHelper.isSystemPrivileged())
                                            BgStarter.scheduleLaunch(appHandle, pickPkg);
                                        else if (!pickPkg.isEmpty() && !(pickPkg.equals(BgStarter.pendingPackage) && BgStarter.browser != null)) {
                                            Context context = appHandle.getApplicationContext();
                                            ComponentName comp = BgStarter.findBrowserService(context, pickPkg);
                                            if (comp != null)
                                                BgStarter.connectBrowser(context, pickPkg, comp, true);
                                        }
                                    }
                                }
                            }
                        }
                        // Schedules the next round with the same sequence number and the round
                        // number plus one.
                        ActionDispatcher.scheduleRetry(this.uid, 1 + this.code);
                    }
                }
            }
        }
    }
}
