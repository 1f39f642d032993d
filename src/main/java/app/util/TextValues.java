package app.util;

/** Values that the settings take as text. */
public final class TextValues {
    /** A picked path or value: blank means none (null), else the text without surrounding spaces. */
    public static String parse(String text) {
        return text == null || text.trim().isEmpty() ? null : text.trim();
    }
}
