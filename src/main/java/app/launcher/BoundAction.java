package app.launcher;

import java.util.Collection;
import java.util.Map;

import app.desktop.LayoutConfig;
import app.desktop.RecipeCallback;

/**
 * A target bound to a kind. As a layout edit, kind 11 turns target, a map of folder names to the
 * apps sorted into them, into new folders.
 */
public final class BoundAction implements RecipeCallback {
    public final Object target;
    public final int kind;

    public BoundAction(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void deliver(LayoutConfig layout) {
        // kind is not read: target must be a Map of names to Collections whatever the kind.
        for (Map.Entry<String, Collection> e : ((Map<String, Collection>) target).entrySet()) {
            layout.createFolder(e.getKey()).items.addAll(e.getValue());
        }
    }
}
