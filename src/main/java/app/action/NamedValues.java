/*
 * Holds a title, a summary and named string values kept in insertion order.
 */
package app.action;

import java.util.LinkedHashMap;

public final class NamedValues {
    public String title, summary;
    public final LinkedHashMap<String, String> values = new LinkedHashMap<>();
}
