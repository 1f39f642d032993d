/*
 * Desktop lyric card that shows album art and the current lyric lines for the session held by
 * MediaSessionHub. Lines come from LyricController at the player position shifted by the
 * configured offset. Player, lyric and rule-engine listeners are registered in onAttachedToWindow
 * and removed in onDetachedFromWindow. Their callbacks reach refreshLyrics either directly through
 * update or through the posted refreshTask. With no session, the card shows a status message
 * chosen from the session and notification-listener state.
 */
package app.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import app.action.EventForwarder;
import app.action.LyricController;
import app.action.MapLaunchHelper;
import app.action.MediaSessionHub;
import app.action.TimedProgress;
import app.action.Updatable;
import app.action.Updatable2;
import app.desktop.LayoutConfig;
import app.desktop.LyricStyle;
import app.launcher.ScheduledTask;
import app.ui.ScaledContext;
import app.ui.UiStyle;
import cn.elrerex.launcher.YecaiApp;
import cn.elrerex.launcher.system.LyricNotificationListener;

/**
 * 桌面歌词卡片：封面 + 歌词区，点击打开播放源。
 * 跟随播放进度显示当前歌词；无播放源或没有歌词时显示提示文字。
 */
public final class LyricCardView extends FrameLayout implements Updatable2, Updatable, Refreshable {

    public final MediaSessionHub player;
    public final LyricController lyrics;
    public final LyricView lyricView;
    public final boolean compact;
    /**
     * Posted by onUpdate and on attach. Posts are deduplicated by removing any pending copy first.
     */
    public final ScheduledTask refreshTask = new ScheduledTask(this, 14);
    /**
     * Registered with the rule engine while attached, so configuration changes reach this card.
     */
    public final EventForwarder lyricsListener = new EventForwarder(this, 4);

    public LyricCardView(
        ScaledContext context,
        MediaSessionHub sessionManager,
        LyricController lyricsEngine,
        boolean compactMode,
        int lyricScalePct) {
        
        super(context);
        player = sessionManager;
        lyrics = lyricsEngine;
        compact = compactMode;
        setBackground(
            UiStyle.createRippleBackground(
                context,
                Color.TRANSPARENT,
                14F));

        setOnClickListener(
            new QuickSettingsClickListener(
                0,
                this,
                player));

        // Compact mode uses 12dp sides and 4dp top and bottom; the full card uses 20dp and 16dp.
        int sidePadding = UiStyle.dpToPx(context, compactMode ? 12.0F : 20.0F);
        int topBottomPadding = UiStyle.dpToPx(context, compactMode ? 4.0F : 16.0F);
        setPadding(sidePadding, topBottomPadding, sidePadding, topBottomPadding);

        lyricView = new LyricView(context);
        // Base text sizes for the current line and the other lines: 17/13.5 in compact mode and
        // 22/16 otherwise, before the relative scale below.
        lyricView.setBaseSizes(compactMode ? 17.0F : 22.0F, compactMode ? 13.5F : 16.0F);
        lyricView.setColors(UiStyle.highlightColor, UiStyle.disabledColor, Color.TRANSPARENT);
        lyricView.setAlign(1);
        lyricView.setLineCount(0);
        // A percentage of 0 or less keeps the default scale; 150 becomes a relative scale of 1.5.
        if (lyricScalePct > 0) {
            lyricView.setRelScale(lyricScalePct / 100F);
        }

        addView(lyricView, new LayoutParams(-1, -1));
        // Fills the view before the first attach so it is never blank.
        refreshLyrics();
    }

    @Override
    public final void onUpdate() {
        // Removing before posting keeps at most one pending refresh, however many updates arrive
        // in one frame.
        ScheduledTask runnable = refreshTask;
        removeCallbacks(runnable);
        post(runnable);
    }

    @Override
    public final void update() {
        refreshLyrics();
    }

    /**
     * Refreshes normally, but with no session it overwrites the message with four sample lines,
     * index 1 being the current one. The view then stops scrolling and redraws so the sample shows
     * at once.
     */
    @Override
    public final void refresh() {
        refreshLyrics();

        boolean isValid = player.hasSession();
        if (!isValid) {
            lyricView.setLines(
                new String[] {
                    "上一句歌词",
                    "这里显示正在唱的那一句",
                    "下一句歌词",
                    "再下一句"
                },
                1);
        }

        lyricView.cancelScroll();
        lyricView.invalidate();
    }

    public final void refreshLyrics() {
        LayoutConfig desktopConfig = YecaiApp.instance.ruleEngine.getRecipe();
        // Compact cards use the basic form of the configured lyric look, full cards use it as
        // configured.
        LyricStyle theme = compact ? desktopConfig.widgetLyricLook.toBasic() : desktopConfig.widgetLyricLook;
        lyricView.setLook(theme);

        // Without a session the text explains why. If sessions are ready, nothing is playing.
        // Otherwise the notification-listener state is checked: state 1 gives a
        // connected-but-not-working message, worded differently when MapLaunchHelper.isXiaomi
        // holds, and any other state asks for notification access.
        if (!player.hasSession()) {
            String title;
            if (player.sessionsReady) {
                title = "没有正在播放";
            } else if (player.sessionsReady) {
                title = "打开音乐应用后这里会显示";
            } else {
                int notifAccess = LyricNotificationListener.connectionState(getContext());
                if (notifAccess == 1) {
                    boolean hasServiceBlock = MapLaunchHelper.isXiaomi();
                    title = hasServiceBlock ? "通知使用权开了但被拦：到小米「自启动」里允许野菜" : "通知使用权开了但服务没连上";
                } else {
                    title = "要开「通知使用权」才能读到";
                }
            }
            
            String displayText = title;
            lyricView.setMessage(displayText);
            return;
        }

        lyricView.setCover(player.getAlbumArt());

        long currentPosition = player.getPosition();
        // The configured offset shifts the lookup time: position 10000 ms with offset 500 finds
        // the line at 10500 ms.
        long lyricTime = currentPosition + desktopConfig.lyricOffsetMs;
        TimedProgress progress = lyrics.findLineAt(lyricTime);
        // A null result means no line is available, so the engine's status text is shown instead,
        // after sanitizeLyric.
        if (progress != null) {
            lyricView.setLines(progress.labels, progress.index);
            // The same shifted time and the play state are passed so the view can advance within
            // the line while playing.
            lyricView.setTimedProgress(progress, lyricTime, player.isPlayingState());
        } else {
            String statusMsg = PlayerWidget.sanitizeLyric(lyrics.describeStatus());
            lyricView.setMessage(statusMsg);
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        player.addListener(this);
        // addIfAbsent keeps repeated attaches from registering this card twice.
        lyrics.listeners.addIfAbsent(this);
        YecaiApp.instance.ruleEngine.addListener(lyricsListener);
        // Listeners are added before start so that updates produced by starting are not missed.
        player.start();

        // An immediate refresh picks up any change made while the card was detached.
        ScheduledTask runnable = refreshTask;
        removeCallbacks(runnable);
        post(runnable);
    }

    @Override
    public final void onDetachedFromWindow() {
        player.removeListener(this);
        lyrics.listeners.remove(this);
        YecaiApp.instance.ruleEngine.removeListener(lyricsListener);
        // Drops a pending refresh so it cannot run against a detached view.
        removeCallbacks(refreshTask);
        super.onDetachedFromWindow();
    }
}
