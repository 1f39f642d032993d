/*
 * Immutable package key and label; clone keys end in "@" and a user.
 */
package app.action;

/** 应用列表里的一项：包名（分身带 "@用户"）和显示名。 */
public class AppEntry {
    public final String packageName;
    public final CharSequence label;

    public AppEntry(String packageName, CharSequence label) {
        this.packageName = packageName;
        this.label = label;
    }
}
