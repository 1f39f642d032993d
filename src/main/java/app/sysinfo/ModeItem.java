package app.sysinfo;

import java.util.ArrayList;

/**
 * A help article: the section it sits in (parent), its id, title (prefix), search words (suffix),
 * the build it applies to (mode: "sys" only a privileged system build, "app" only an ordinary
 * install, anything else both), the summary (text), body lines and setting links (extras).
 */
public class ModeItem {
    public final String parent;
    public final String prefix;
    public final String id;
    public final String suffix;
    public final String mode;
    /**
     * Starts as "", so the summary is never null before it is set.
     */
    public String text = "";
    public final ArrayList<CodeLabel> entries = new ArrayList<>();
    public final ArrayList<String[]> extras = new ArrayList<>();

    public ModeItem(String parent, String prefix, String id, String suffix, String mode) {
        this.parent = parent;
        this.prefix = prefix;
        this.id = id;
        this.suffix = suffix;
        this.mode = mode;
    }

    public final String getId() {
        return id;
    }

    /** What a help link or voice command opens. */
    public final String path() {
        // Same as getId: links and voice commands open an article by its id.
        return id;
    }

    /**
     * The argument order is (notSystemUid, systemPrivileged). "sys" looks only at the second,
     * "app" only at the first, and a null or any other mode always passes.
     */
    public final boolean accepts(boolean notSystemUid, boolean systemPrivileged) {
        if ("sys".equals(mode)) return systemPrivileged;
        if ("app".equals(mode)) return notSystemUid;
        return true;
    }
}
