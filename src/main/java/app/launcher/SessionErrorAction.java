package app.launcher;

import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import app.net.PayListener;
import app.net.PaySession;

/** The order-placing form of CloudResultHandler (mode 1). */
public final class SessionErrorAction extends CloudResultHandler {
    public SessionErrorAction(AlertDialog dialog, ImageView host, TextView label, PaySession state,
                              String prepayId, PayListener[] buttons) {
        super(dialog, host, label, state, prepayId, buttons);
    }
}
