package app.sysinfo;

import java.util.ArrayList;

/** A help section: its id (title), the heading shown (subtitle) and its articles. */
public final class Group {
    public final String subtitle;
    /**
     * title is the section id that ModeItem.parent refers to; subtitle is the heading shown. The
     * constructor takes subtitle first.
     */
    public final String title;
    public final ArrayList<ModeItem> entries = new ArrayList<>();

    public Group(String subtitle, String title) {
        this.subtitle = subtitle;
        this.title = title;
    }
}
