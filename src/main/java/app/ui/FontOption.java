package app.ui;

// A font choice: the stored value (also read as key) and its display label.
public final class FontOption { public final String value; public final String key; public final String label; public FontOption(String value, String label) { this.value = value; this.key = value; this.label = label; } }
