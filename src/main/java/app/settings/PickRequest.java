package app.settings;

import java.util.function.Consumer;

/**
 * What a file pick asks for: the request code for the system chooser, the MIME type and the
 * accepted MIME types, which media kinds to list (1 pictures, 2 videos, 0 any file), the accepted
 * extensions, a label for the prompts, and who gets the picked uri.
 */
public final class PickRequest {
    public final int requestCode;
    public final String mimeType;
    public final String[] mimeTypes;
    public final int mediaTypes;
    public final String[] fileFilter;
    public final String label;
    public final Consumer onPicked;

    /**
     * The arrays are stored as passed, with no copy, so later changes by the caller show through.
     */
    public PickRequest(int requestCode, String mimeType, String[] mimeTypes, int mediaTypes,
            String[] fileFilter, String label, Consumer onPicked) {
        this.requestCode = requestCode;
        this.mimeType = mimeType;
        this.mimeTypes = mimeTypes;
        this.mediaTypes = mediaTypes;
        this.fileFilter = fileFilter;
        this.label = label;
        this.onPicked = onPicked;
    }
}
