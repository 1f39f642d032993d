/*
 * Wraps a base Context and adds a fixed text scale factor that callers read from the public scale
 * field.
 */
package app.ui;

import android.content.Context;
import android.content.ContextWrapper;

public final class ScaledContext extends ContextWrapper {
    public final float scale;

    public ScaledContext(Context baseContext, float textScale) {
        super(baseContext);
        scale = textScale;
    }
}
