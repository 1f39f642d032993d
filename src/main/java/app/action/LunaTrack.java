/*
 * Immutable holder of one lyric string, set once.
 */
package app.action;

/** 汽水音乐一首歌的歌词（没有时为 null）。 */
public final class LunaTrack {
    public final String lyric;

    public LunaTrack(String lyric) {
        this.lyric = lyric;
    }
}
