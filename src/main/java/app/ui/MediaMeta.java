package app.ui;

/**
 * Basic metadata of a media file: pixel size, timestamps and name.
 */
public final class MediaMeta {
    /**
     * The pixel size of the media file.
     */
    public int width;
    public int height;
    public long createdAt;
    public long modifiedAt;
    public String name;
}
