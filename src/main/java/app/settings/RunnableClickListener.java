/*
 * Lets a Runnable serve as a view's click handler, which is how the setup page's buttons start
 * permission steps.
 */
package app.settings;

import android.view.View;

/** 点一下就跑 action（各 mode 都一样）。 */
public final class RunnableClickListener implements View.OnClickListener {
    public final int mode;
    public final Runnable action;

    public RunnableClickListener(Runnable action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override public void onClick(View view) {
        action.run();
    }
}
