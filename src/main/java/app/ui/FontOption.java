package app.ui;

// A font choice: the stored value and its display label.
public final class FontOption { public final String value; public final String label; public FontOption(String value, String label) { this.value = value; this.label = label; } }
