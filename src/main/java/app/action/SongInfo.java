/*
 * Search result holding a name, an artist, a prefixed id and a duration in ms. Its source label
 * comes from the id prefix, and describe and displayTitle format it for display.
 */
package app.action;

import java.util.Locale;

public final class SongInfo {
    public final String name;
    public final String artist;
    public final String id;
    public final long duration;
    public final String source;
    public long distanceError = -1;

    public SongInfo(long duration, String name, String artist, String id) {
        this.name = name == null ? "" : name;
        this.artist = artist == null ? "" : artist;
        this.id = id == null ? "" : id;
        this.duration = duration;
        // An id without one of the four listed prefixes, including an empty one, gets the final
        // label.
        this.source = this.id.startsWith("netease:")
                ? "网易云"
                : this.id.startsWith("qq:")
                        ? "QQ音乐"
                        : this.id.startsWith("kuwo:")
                                ? "酷我"
                                : this.id.startsWith("luna:")
                                        ? "汽水" : "酷狗";
    }

    public final String describe() {
        long seconds = duration / 1000L;
        // 215000 ms gives 215 s, shown as 3:35. A zero or negative duration omits the time.
        String value = name + " · " + artist + (duration > 0
                ? " · " + String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L)
                : "");
        // A distanceError of 1500 appends 1.5 seconds. The default -1, meaning no target duration,
        // omits it.
        return distanceError >= 0
                ? value + "（差 " + String.format(Locale.ROOT, "%.1f", distanceError / 1000.0F) + " 秒）"
                : value;
    }

    public final String displayTitle() {
        return source + "：" + describe();
    }

}
