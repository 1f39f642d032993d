package app.action;

/**
 * Immutable key, title and body triple.
 */
public final class LabelledText extends AppEntry {
    public final String key;
    public final CharSequence title;
    // As an app entry the body is the app's name.
    public final CharSequence name;

    public LabelledText(String key2, CharSequence title2, CharSequence body2) {
        super(key2, title2);
        this.key = key2;
        this.title = title2;
        this.name = body2;
    }
}
