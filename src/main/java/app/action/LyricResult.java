package app.action;

/** 一次查歌词的结果：status 0 = 找到，其余是没找到的原因（1 没有、2 时长不对、3 连不上、9 对不上）。 */
public final class LyricResult {
    public final int status;
    /** 歌词全文。 */
    public final String text;
    /** 用的版本（给人看的歌名、歌手、时长）。 */
    public final String lyric;
    /** 手动选过的版本。 */
    public final boolean checked;
    /** 曲库里的编号（hash 或 "netease:…" 这类）。 */
    public final String source;

    /**
     * Arguments are stored as given with no checks; text and source can be whatever the caller
     * passes, null included.
     */
    public LyricResult(int status, String text, String lyric, boolean checked, String source) {
        this.status = status;
        this.text = text;
        this.lyric = lyric;
        this.checked = checked;
        this.source = source;
    }
}
