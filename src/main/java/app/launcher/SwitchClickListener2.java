package app.launcher;

import android.view.View;

import app.action.LyricController;
import app.settings.AboutSettingsPage;
import app.settings.AccountSection;
import app.settings.KeymapTaskPage;
import app.settings.LogoutClickListener;
import app.settings.LyricsSettingsPage;
import cn.elrerex.launcher.system.KeyMapService;

/**
 * A settings button whose action depends on an on/off state: 1 the about page's update button,
 * 2 logging out, 4 the key-mapping service switch, 5 the current song's lyrics switch.
 */
public final class SwitchClickListener2 implements View.OnClickListener {
    public final Object page;
    public final boolean on;
    public final int kind;

    public SwitchClickListener2(Object page, boolean on, int kind) {
        this.page = page;
        this.on = on;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        // There is no case 3: any kind other than 1, 2 and 4 runs the lyrics branch and casts page
        // to LyricsSettingsPage.
        switch (kind) {
            case 1: {
                // With an update found the button installs it, else it checks again.
                AboutSettingsPage about = (AboutSettingsPage) page;
                if (on) {
                    // checking is set and the old message is dropped before the refresh, so the
                    // page shows the install as running.
                    about.checking = true;
                    about.pendingMessage = null;
                    about.refreshActivity();
                    app.settings.InstallTask install = new app.settings.InstallTask(about, about.updateInfo);
                    // The install runs on the download thread, and UpdateCallback mode 0 takes its
                    // outcome.
                    app.net.AppExecutors.runOnDownloadThread(install, install, new app.settings.UpdateCallback(about, 0));
                } else {
                    about.startCheck();
                }
                return;
            }
            case 2: {
                AccountSection account = (AccountSection) page;
                // This calls the logout listener's action directly, with no dialog; the message
                // and refresh come after it returns.
                new LogoutClickListener(account, 0).onClick(null, 0);
                account.showMessage("已退出登录");
                account.refreshActivity();
                return;
            }
            case 4: {
                KeymapTaskPage keymap = (KeymapTaskPage) page;
                // on is the current state, so the opposite state is written. On failure the
                // message depends on the direction, and the page refreshes either way.
                if (!KeyMapService.writeEnabledServices(keymap.activity, !on)) {
                    keymap.showMessage(on ? "关不了，去系统设置里手动关" : "开不了，点右边去系统设置里手动开");
                }
                keymap.refreshActivity();
                return;
            }
            default: {
                // The song's lyric-off marker is written on the download thread, then the
                // controller and the page follow (ResultHandler2 mode 3).
                LyricsSettingsPage lyrics = (LyricsSettingsPage) page;
                LyricController controller = lyrics.colorScheme;
                // Both handlers get !on, the state the switch moves to; sessionKey is read at
                // click time.
                app.net.AppExecutors.runOnDownloadThread(new app.settings.ResultHandler2(3, controller, controller.sessionKey, !on),
                        new app.settings.ResultHandler2(controller, !on, new app.settings.ClearCacheRunnable(lyrics, 0)), null);
            }
        }
    }
}
