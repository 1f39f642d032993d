package dropbox.report;

/**
 * One DropBox entry kept for the report: its time, tag, display title and excerpt. priority 1
 * marks another app's crash, 0 our own process or a system tag; lower sorts first.
 */
public final class LogEntry {
    public final long time;
    public final String tag;
    public final String title;
    public final String text;
    public final int priority;

    /**
     * Values are kept as given. Sorting is ascending on priority, so 0 comes before 1.
     */
    public LogEntry(long time, String tag, String title, String text, int priority) {
        this.time = time;
        this.tag = tag;
        this.title = title;
        this.text = text;
        this.priority = priority;
    }
}
