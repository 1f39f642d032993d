package app.launcher;

import java.util.List;
import java.util.function.Consumer;

import app.desktop.WidgetSpec;
import app.widget.WidgetUtils;

/**
 * Writes a choice back into the widget of one home slot: kind 0 takes the quick-toggle list, kind
 * 1 a character id. The slot keeps its font settings.
 */
public final class ActivityState implements Consumer {
    public final HomeMenus menus;
    public final int slot;
    public final String key;
    public final int kind;

    public ActivityState(HomeMenus menus, int slot, String key, int kind) {
        this.menus = menus;
        this.slot = slot;
        this.key = key;
        this.kind = kind;
    }

    @Override
    public final void accept(Object value) {
        // Kind 0 expects a List<String> and any other kind a String; a value of the other type
        // fails the cast.
        String widget = kind == 0 ? WidgetUtils.toQuickKey((List<String>) value) : WidgetUtils.toPetKey((String) value);
        WidgetSpec next = WidgetSpec.ofWidget(widget);
        // Fonts come from the slot's current spec in the stored recipe, so slot must be inside its
        // slots array.
        next.copyFontsFrom(menus.activity.recipeStore.getRecipe().slots[slot]);
        menus.activity.applyWidgetSpec(slot, next);
    }
}
