/*
 * One-shot pre-draw listener: on the first pre-draw pass it unregisters itself and posts task to
 * the Handler held in owner.host, then returns true so that frame still draws.
 */
package app.engine;

import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import app.dalrovo.OrientationHelper;
import app.voice.DispatchTask;

/** 首次绘制前移除自身，并把任务投递到 owner 的 Handler */
public final class PreDrawHook implements ViewTreeObserver.OnPreDrawListener {
    public final View view;
    public final OrientationHelper owner;
    public final DispatchTask task;

    public PreDrawHook(View view, OrientationHelper owner, DispatchTask task) {
        this.view = view;
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final boolean onPreDraw() {
        View view = this.view;
        // Removing a listener from an observer that is no longer alive throws
        // IllegalStateException; the observer is fetched fresh and checked first.
        if (view.getViewTreeObserver().isAlive()) {
            view.getViewTreeObserver().removeOnPreDrawListener(this);
        }
        ((Handler) owner.host).post(task);
        return true;
    }
}
