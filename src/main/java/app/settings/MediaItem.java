package app.settings;

import android.net.Uri;

import java.io.File;

/**
 * A picture or video the media picker found: its uri, name, the folder it is listed under, and
 * (for files found by the folder scan) the file and its time.
 */
public final class MediaItem {
    public final Uri uri;
    public final String title;
    public final String folder;
    public final boolean isVideo;
    public final File file;
    public final long time;

    /**
     * file and time come only from the folder scan. Items listed another way carry whatever the
     * caller passes for them.
     */
    public MediaItem(Uri uri, String title, String folder, boolean video, File file, long time) {
        this.uri = uri;
        this.title = title;
        this.folder = folder;
        this.isVideo = video;
        this.file = file;
        this.time = time;
    }
}
