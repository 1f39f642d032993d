/*
 * Shows queued lines one at a time through WeatherState.show and reposts itself on
 * WeatherState.handler. After the last line it clears pending, cancels speech and posts the hide
 * and show tasks with no delay.
 */
package app.pet;

import java.util.ArrayList;

/** 对话队列：逐行显示，每行按长度停留；说完后收尾。 */
public final class SpeechRunnable implements Runnable {
    /**
     * Holds the next line index in element 0, which advances on each run.
     */
    public final int[] cursor;
    public final ArrayList<String> line;
    public final boolean sticky;

    public SpeechRunnable(int[] i, ArrayList<String> lines, boolean sticky2) {
        this.cursor = i;
        this.line = lines;
        this.sticky = sticky2;
    }

    @Override
    public final void run() {
        if (cursor[0] >= line.size()) {
            WeatherState.pending = null;
            WeatherState.cancelSpeech();
            WeatherState.handler.removeCallbacks(WeatherState.hideTask);
            WeatherState.handler.removeCallbacks(WeatherState.showTask);
            WeatherState.handler.postDelayed(WeatherState.hideTask, 0L);
            WeatherState.handler.postDelayed(WeatherState.showTask, 0L);
            return;
        }
        String current = line.get(cursor[0]++);
        WeatherState.show(current, sticky);
        // The last line stays 3 s; the others stay 260 ms per character, kept between 2.2 s and 6
        // s. For example, 5 characters give 1300 ms, raised to 2200, and 30 characters give 7800
        // ms, cut to 6000.
        WeatherState.handler.postDelayed(this, cursor[0] >= line.size() ? 3000L : Math.max(2200L, Math.min(6000L, ((long) current.length()) * 260L)));
    }
}
