package app.action;

/** One icon that an IconCache is asked to load. */
public final class IconRequest {
    public final String key;

    public IconRequest(String key) {
        this.key = key;
    }
}
