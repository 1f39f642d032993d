package app.launcher;

import cn.elrerex.launcher.HomeActivity;

/** Closes the home notice bar from one of its buttons ("先这样", "先不用", "知道了"). */
public final class DismissAction implements Runnable {
    public final int kind;

    public DismissAction(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // current may be null; kind is not read, so every button closes the sheet alike.
        HomeActivity home = HomeActivity.current;
        if (home != null && home.menuSheet.isOpen()) {
            home.menuSheet.hide();
        }
    }
}
