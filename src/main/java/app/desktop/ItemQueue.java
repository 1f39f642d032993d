/*
 * Mutable string list paired with a size limit, five by default.
 */
package app.desktop;

import java.util.ArrayList;

public final class ItemQueue {
    public final ArrayList<String> items = new ArrayList<>();
    public int maxItems = 5;
}
