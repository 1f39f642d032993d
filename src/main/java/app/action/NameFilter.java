/*
 * Selects directory entries by a name pattern chosen by kind: 0 keeps .json files, 1 keeps .words
 * files, 2 keeps thermal_zone entries, and any other kind keeps cpu entries.
 */
package app.action;

import java.io.File;
import java.io.FilenameFilter;

public final class NameFilter implements FilenameFilter {
    public final int kind;

    public NameFilter(int kind) {
        this.kind = kind;
    }

    @Override // java.io.FilenameFilter
    public final boolean accept(File dir, String name) {
        switch (this.kind) {
            case 0:
                return name.endsWith(".json");
            case 1:
                return name.endsWith(".words");
            case 2:
                return name.startsWith("thermal_zone");
            default:
                // matches must cover the whole name, so cpu0 passes but cpufreq does not.
                return name.matches("cpu\\d+");
        }
    }
}
