/*
 * Runs the given Runnable when a dialog button is clicked, whichever button it was and for any
 * mode value.
 */
package app.settings;

import android.content.DialogInterface;

/** 弹窗按钮点了就跑 action。 */
public final class RunnableClickListener2 implements DialogInterface.OnClickListener {
    public final int mode;
    public final Runnable action;

    public RunnableClickListener2(Runnable ok, int mode) {
        this.mode = mode;
        this.action = ok;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: action.run(); break;
            default: action.run(); break;
        }
    }
}
