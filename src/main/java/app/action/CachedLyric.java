/*
 * Immutable record set once by the constructor; manual separates a user-chosen version from
 * automatic matches.
 */
package app.action;

/** 歌词缓存（&lt;key&gt;.json）里的一条：歌词全文和当时对上的歌。 */
public final class CachedLyric {
    public final String lyric, song, singer, hash;
    public final long duration;
    /** 用户手动选的版本。 */
    public final boolean manual;

    public CachedLyric(String lyric, String song, String singer, String hash, long duration, boolean manual) {
        this.lyric = lyric;
        this.song = song;
        this.singer = singer;
        this.hash = hash;
        this.duration = duration;
        this.manual = manual;
    }
}
