/*
 * Pairs a fixed key with a label and value, both initially empty.
 */
package app.desktop;

public final class NamedValue {

    public String label = "";
    public String value = "";
    public final String key;

    public NamedValue(String key) {
        this.key = key;
    }

}
