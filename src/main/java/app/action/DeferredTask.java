/*
 * Runs a stored batch of key actions when invoked. Kind MEDIA hands the whole list to
 * KeyMapService with the shared application context. Any other kind casts items to {command,
 * argument} string arrays and sends each to the current HomeActions.
 */
package app.action;

import app.launcher.HomeActions;

import cn.elrerex.launcher.system.KeyMapService;

import java.util.ArrayList;

/** 延后执行一批按键动作：MEDIA 交给无障碍服务，其余逐条交给 HomeActions。 */
public final class DeferredTask implements Runnable {
    static final int MEDIA = 0;
    public final int kind;
    // MEDIA: KeyBindings; other kinds: {command, argument} pairs.
    public final ArrayList items;
    public DeferredTask(int kind, ArrayList items) { this.kind = kind; this.items = items; }
    @Override public void run() {
        switch (kind) {
            case MEDIA:
                KeyMapService.runActions(KeyLogHelper.appContext, items);
                break;
            default:
                for (String[] e : (ArrayList<String[]>) items) {
                    // homeRef is read for each entry, so entries are skipped while it is null.
                    HomeActions a = ActionDispatcher.homeRef;
                    if (a != null) a.handleCommand(e[0], e[1]);
                }
                break;
        }
    }
}
