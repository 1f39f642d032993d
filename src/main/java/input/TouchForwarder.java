package input;

import android.content.Context;

import app.engine.VirtualDisplayWindow;

/** 虚拟屏窗口的触摸转发器。 */
public final class TouchForwarder extends GestureDetector2 {
    public TouchForwarder(Context context, VirtualDisplayWindow window) {
        super(context, window);
    }
}
