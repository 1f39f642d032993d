/*
 * Immutable font descriptor; the file name and the cache key both derive from id and extension.
 */
package app.action;

/** 一款可下载的字体：下到 files/fonts/dl-&lt;id&gt;.&lt;extension&gt;，按 "file:" + 文件名 加载。 */
public final class FontEntry {
    public final String id, extension;
    public final String name, description;
    public final boolean hidden;
    public final long size;

    public FontEntry(String id, String label, String description, boolean hidden, long sizeBytes, String extension) {
        this.id = id;
        this.name = label;
        this.description = description;
        this.hidden = hidden;
        this.size = sizeBytes;
        this.extension = extension;
    }

    /**
     * For example, id "kai" with extension "ttf" gives "dl-kai.ttf", and fontKey gives
     * "file:dl-kai.ttf".
     */
    public String fileName() {
        return "dl-" + id + "." + extension;
    }

    /** FontManager 缓存字体用的名字。 */
    public String fontKey() {
        return "file:" + fileName();
    }

}
