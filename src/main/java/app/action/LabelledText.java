package app.action;

/**
 * Immutable key, title and body triple.
 */
public final class LabelledText {
    public final String key;
    public final CharSequence title;
    public final CharSequence body;

    public LabelledText(String key2, CharSequence title2, CharSequence body2) {
        this.key = key2;
        this.title = title2;
        this.body = body2;
    }
}
