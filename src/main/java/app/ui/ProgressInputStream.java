/*
 * Counts the bytes read through it and posts download progress for one font to the main thread.
 */
package app.ui;

import app.action.FontEntry;
import app.pet.PetFader;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

// 下载字体的进度
public final class ProgressInputStream extends FilterInputStream {
    public long totalBytes;
    public long lastReportedBytes;

    public final FontEntry font;
    public final long totalSize;

    public ProgressInputStream(InputStream in, FontEntry font, long totalSize) {
        super(in);
        this.font = font;
        this.totalSize = totalSize;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        int read = super.read(buffer, offset, count);
        if (read > 0) {
            totalBytes += read;
            // Progress is reported only after more than 256 KiB since the last report. The
            // fraction is capped at 0.99, so this stream never signals completion, and Math.max
            // guards against a zero total size.
            if (totalBytes - lastReportedBytes > 256 * 1024) {
                lastReportedBytes = totalBytes;
                float percent = Math.min(0.99f, (float) totalBytes / Math.max(1L, totalSize));
                FontDownloader.mainHandler.post(new PetFader(font, percent, 1));
            }
        }
        return read;
    }
}
