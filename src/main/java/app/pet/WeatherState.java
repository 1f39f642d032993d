/*
 * Static speech-bubble state, driven through one main-thread handler. show and clear set the
 * spoken text, setText sets the pinned line and setTip the pending tip. Every change redraws by
 * invalidating bubbleView. hideTask, showTask and autoHideTask are DispatchTasks that callers post
 * on the handler. cards holds weak references to CardImages, which findVisibleCard searches and
 * removeCard prunes.
 */
package app.pet;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.launcher.DispatchTask;

public abstract class WeatherState {
    public static View bubbleView;
    public static String text;
    public static boolean persistent;
    public static String pinnedText;
    /**
     * Updated only when show gets a different text, so repeating the same line keeps the first
     * time.
     */
    public static long shownAt;
    public static long respeakAt;
    public static String tip;      // 待说的提示（canShowTip 判能否说）
    public static long tipAt;      // tip 上次变更的时刻
    /**
     * Set by markInteraction; canShowTip waits 3 s past it.
     */
    public static long idleSince;
    /**
     * The SpeechRunnable that cancelSpeech takes off the handler.
     */
    public static SpeechRunnable pending;
    public static final Handler handler;
    /** 已登记的卡片（弱引用）。 */
    public static final ArrayList<WeakReference<CardImage>> cards = new ArrayList<>();
    public static final DispatchTask hideTask;
    public static final DispatchTask showTask;
    public static final DispatchTask autoHideTask;
    // The names the voice finish step re-arms the bubble's show and hide tasks by.
    public static final DispatchTask refreshTask, expireTask;

    static {
        handler = new Handler(Looper.getMainLooper());
        hideTask = new DispatchTask(6);
        showTask = new DispatchTask(7);
        autoHideTask = new DispatchTask(8);
        // refreshTask and expireTask are the same objects as showTask and hideTask.
        refreshTask = showTask;
        expireTask = hideTask;
    }

    public static void redraw() {
        View view = bubbleView;
        if (view != null) view.invalidate();
    }

    public static void setTip(String value) {
        // A null-safe equality check; an unchanged value neither resets tipAt nor redraws.
        if (value == null ? tip == null : value.equals(tip)) return;
        tip = value;
        tipAt = SystemClock.uptimeMillis();
        redraw();
    }

    public static boolean canShowTip() {
        // A tip shows only when there is neither spoken nor pinned text and at least 3 s have
        // passed since idleSince.
        return tip != null && text == null && pinnedText == null && SystemClock.uptimeMillis() >= idleSince + 3000L;
    }

    public static void show(String text2, boolean persistent2) {
        // Removes any queued hideTask and showTask posts before the new text goes up.
        handler.removeCallbacks(hideTask);
        handler.removeCallbacks(showTask);
        if (!text2.equals(text)) shownAt = SystemClock.uptimeMillis();
        text = text2;
        persistent = persistent2;
        redraw();
    }

    /** Takes the current line off the bubble. */
    public static void clear() {
        // Only hideTask is removed here; a queued showTask stays.
        handler.removeCallbacks(hideTask);
        text = null;
        persistent = false;
        redraw();
    }

    /** Pins a line (the current lyric) on the bubble; null takes it off. */
    public static void setText(String value) {
        if (value == null ? pinnedText == null : value.equals(pinnedText)) return;
        pinnedText = value;
        redraw();
    }

    public static void cancelSpeech() {
        SpeechRunnable pending2 = pending;
        if (pending2 != null) handler.removeCallbacks(pending2);
        pending = null;
    }

    /** 气泡可见时找当前显示的卡：钉住的优先；否则取第一张够高（≥90dp）且可见部分 ≥60% 的。 */
    public static CardImage findVisibleCard() {
        View bubble = bubbleView;
        CardImage best = null;
        // Searches only when the bubble is laid out, shown and in a visible window; otherwise the
        // result is null.
        if (bubble != null && bubble.getWidth() > 0 && bubble.isShown() && bubble.getWindowVisibility() == View.VISIBLE) {
            Rect r = new Rect();
            for (WeakReference<CardImage> ref : cards) {
                CardImage card = ref.get();
                if (card != null && card.image != null && card.isShown()
                        && card.getWindowVisibility() == View.VISIBLE) {
                    // The first pinned card wins, even over an unpinned card found earlier.
                    if (card.pinned) {
                        return card;
                    }
                    // 90 dp in pixels; at density 3 that is 270 px.
                    float minD = card.getResources().getDisplayMetrics().density * 90f;
                    // Only the first card that qualifies is kept; later ones only matter if they
                    // are pinned.
                    if (best == null && card.getHeight() >= minD && card.getGlobalVisibleRect(r) && r.height() >= card.getHeight() * 0.6f)
                        best = card;
                }
            }
        }
        return best;
    }

    /** 移除该卡以及已被回收的引用。 */
    public static void removeCard(CardImage card) {
        // Walking backwards keeps removals from shifting indexes not yet visited.
        for (int idx = cards.size() - 1; idx >= 0; idx--) {
            CardImage inner = cards.get(idx).get();
            if (inner == null || inner == card) cards.remove(idx);
        }
    }

    public static void markInteraction() {
        // Only while nothing is shown: resets idleSince and restarts the 3 s autoHideTask.
        if (text == null && pinnedText == null) {
            idleSince = SystemClock.uptimeMillis();
            handler.removeCallbacks(autoHideTask);
            handler.postDelayed(autoHideTask, 3000L);
        }
    }
}
