/*
 * Click handler for the lyrics settings page; kind selects the action. The actions are: searching
 * for other versions of the playing song, clearing the lyric cache, getting notification-listener
 * access, expanding or collapsing the rules, opening the style or font links, and picking or
 * clearing the default music app. Background work goes through AppExecutors.runOnDownloadThread,
 * which takes a task plus success and error callbacks. Settings changes edit the recipe from
 * pendingGroup and then call AppUtils.applyState.
 */
package app.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import app.action.LyricSearchConfig;
import app.action.LyricController;
import app.action.LyricSearchTask;
import app.desktop.RecipeStore;
import app.launcher.ActionConsumer;
import app.launcher.AppUtils;
import app.launcher.MultiCallback;
import app.launcher.TaskCallback;
import app.net.AppExecutors;

import cn.elrerex.launcher.system.LyricNotificationListener;

public final class LyricActionListener implements View.OnClickListener {
    public final int kind;
    public final LyricsSettingsPage owner;
    public LyricActionListener(LyricsSettingsPage owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
    @Override public final void onClick(View view) {
        switch (kind) {
            case 0:
                LyricsSettingsPage p = owner;
                LyricController lc2 = p.lyricController;
                // The song title at click time is captured and handed to the success callback
                // together with the page.
                final String sessionKey = lc2.songTitle;
                p.showMessage("正在找这首歌的其它版本…");
                final TaskCallback okSet = new TaskCallback(18, p, sessionKey);
                VersionSwitchCallback nope = new VersionSwitchCallback(p, 0);
                String title = lc2.songTitle;
                String artist = lc2.playingArtist;
                long dsec = lc2.songDuration;
                // With no title there is nothing to search, so the error callback runs at once and
                // the current lyrics are not copied aside.
                if (title == null || title.isEmpty()) {
                    nope.onError("没有正在播放的歌", null);
                    return;
                }
                LyricSearchConfig config = lc2.settings.getOnlineConfig();
                // The current lyric and its source are copied into the previous fields before the
                // background search starts.
                lc2.previousLyrics = lc2.currentLyric;
                lc2.previousSource = lc2.lyricSource;
                AppExecutors.runOnDownloadThread(new LyricSearchTask(config, title, artist, dsec), okSet, nope);
                return;
            case 1:
                LyricsSettingsPage p3;
                ClearCacheRunnable cb222;
                p3 = owner;
                cb222 = new ClearCacheRunnable(p3, 1);
                LyricController lc5 = p3.lyricController;
                // The success step wraps ClearCacheRunnable kind 1, so the cleared message and
                // refresh come after the clearing task; no error callback is given.
                AppExecutors.runOnDownloadThread(new MultiCallback(lc5, 17), new MultiCallback(cb222, 18), null);
                return;
            case 2: {
                Activity activity = owner.activity;
                boolean granted = LyricNotificationListener.isEnabled(activity);
                // connectionState 2 is treated as connected and only needs a refresh. Granted but
                // not connected waits 2.5 seconds, then refreshes through ClearCacheRunnable kind
                // 0. Without a grant, the user is sent to the settings screen.
                if (LyricNotificationListener.connectionState(activity) == 2) {
                    owner.showMessage("通知使用权已连接");
                    owner.refreshActivity();
                } else if (granted) {
                    owner.showMessage("已授权，正在请系统重新连接，稍等几秒");
                    owner.uiHandler.postDelayed(new ClearCacheRunnable(owner, 0), 2500L);
                } else {
                    try {
                        activity.startActivity(LyricNotificationListener.createSettingsIntent(activity));
                        owner.showMessage("在列表里找到“野菜桌面”，打开开关后返回");
                    } catch (ActivityNotFoundException e) {
                        // 退回系统的通知使用权列表页
                        try {
                            activity.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                        } catch (ActivityNotFoundException e1) {
                            owner.showMessage("本机没有通知使用权设置页");
                        }
                    }
                }
                return;
            }
            case 3:
                owner.rulesExpanded = true;
                owner.refreshActivity();
                return;
            case 4:
                owner.rulesExpanded = false;
                owner.refreshActivity();
                return;
            case 5:
                owner.openSettingsLink("lyricstyle");
                return;
            case 6:
                owner.openSettingsLink("font");
                return;
            case 7:
                // The chosen app comes back through ActionConsumer kind 6.
                ImagePicker.loadItems(owner, "选默认音乐应用", new ActionConsumer(owner, 6));
                return;
            default:
                RecipeStore ms = owner.pendingGroup;
                // An empty string clears the default music app from the recipe.
                ms.getRecipe().musicApp = "";
                AppUtils.applyState(ms, ms.recipe);
        }
    }

}
