package app.sysinfo;

/** One body line of a help article: code 1 numbered, 2 bullet, 0 plain paragraph. */
public class CodeLabel {
    public final String name;
    public final int code;

    public CodeLabel(String name, int code) {
        this.name = name;
        this.code = code;
    }
}
