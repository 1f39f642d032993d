/*
 * Holds a fixed key, an editable title and an untyped, initially empty item list.
 */
package app.desktop;

import java.util.ArrayList;

public final class ItemGroup {
    public final String key;
    public final ArrayList items = new ArrayList<>();
    public String title;

    public ItemGroup(String key, String title) {
        this.key = key;
        this.title = title;
    }

}
