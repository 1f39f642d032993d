/*
 * Routes the keymap page's two navigation buttons to KeymapTaskPage; the second one drops any edit
 * in progress before returning to the list.
 */
package app.settings;

import android.view.View;

/**
 * 页面的两个操作：action 0 以 -1 打开按键编辑器，其余回到按键列表。
 */
public final class NavClickListener implements View.OnClickListener {
    public final int action;
    public final KeymapTaskPage host;

    public NavClickListener(KeymapTaskPage host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                host.openKeymapEditor(-1);
                break;
            default:
                // Clearing pendingEdit first means the list page opens with no edit pending.
                host.pendingEdit = null;
                host.openPage("keymap");
                break;
        }
    }
}
