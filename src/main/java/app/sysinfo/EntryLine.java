package app.sysinfo;

/** The name the help parser gives a CodeLabel. */
public final class EntryLine extends CodeLabel {
    public EntryLine(String name, int code) {
        super(name, code);
    }
}
