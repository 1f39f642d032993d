package app.sysinfo;

/** The name the help parser gives a ModeItem. */
public final class Entry extends ModeItem {
    public Entry(String parent, String prefix, String id, String suffix, String mode) {
        super(parent, prefix, id, suffix, mode);
    }
}
