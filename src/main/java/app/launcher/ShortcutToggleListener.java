/*
 * Click handler for one quick-toggle entry: it adds its key to or removes it from a shared
 * selection list, reports the list to onChanged and rebuilds the toggle grid from it.
 */
package app.launcher;

import android.view.View;
import android.widget.LinearLayout;

import app.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.function.Consumer;

/** 快捷开关里的一项：点一下在选中清单里增/删。 */
public final class ShortcutToggleListener implements View.OnClickListener {
    public final HomeMenus host;

    /*>= 0 表示这项已在选中清单里*/
    public final int position;

    public final ArrayList selected;

    public final String key;

    public final LinearLayout container;

    public final Consumer onChanged;

    public ShortcutToggleListener(HomeMenus host, int position, ArrayList selected, String key, LinearLayout container, Consumer onChanged) {
        this.host = host;
        this.position = position;
        this.selected = selected;
        this.key = key;
        this.container = container;
        this.onChanged = onChanged;
    }

    @Override
    public final void onClick(View v) {
        host.getClass();
        ArrayList selected = this.selected;
        String key = this.key;
        if (position >= 0) {selected.remove(key);}//按各项所占格数计总数，最多 4 格
        else {int used = 0;for (String id : (ArrayList<String>)selected) {used += WidgetUtils.spanOf(id);};
        // Example: selected entries with spans 2 and 1 give used 3, so a key of span 2 reaches 5
        // and is refused with a toast. The early return skips both onChanged and the rebuild.
        if (used + WidgetUtils.spanOf(key) > 4) {host.activity.showToast("最多 4 个按钮，先点掉一个；要更多就再加一个快捷开关");return;}
        selected.add(key);}
        // The list is changed in place, so onChanged and the grid rebuild both receive the same
        // updated object.
        onChanged.accept(selected);
        host.buildQuickToggleGrid(container, selected, onChanged);
    }
}
