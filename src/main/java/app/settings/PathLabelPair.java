/*
 * Holds a file together with the label shown for it.
 */
package app.settings;

import java.io.File;

/** 文件及其显示名 */
public final class PathLabelPair {
    public final File file;
    public final String label;

    public PathLabelPair(File file, String label) {
        this.file = file;
        this.label = label;
    }
}
