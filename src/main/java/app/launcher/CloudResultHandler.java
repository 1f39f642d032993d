/*
 * Receives the success and failure callbacks of a network request and reads its untyped fields
 * according to the constructor and mode used. On success it expects a list of cloud hits. An empty
 * list runs the fallback UiUpdateTask kept in host; otherwise LauncherUtils picks a launch
 * candidate from the hits. On failure, mode 0 resets an update dialog so the user can retry. Any
 * other mode, including the payment constructor's mode 1, starts a payment order through the
 * session while the dialog is still showing.
 */
package app.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.action.LauncherUtils;
import app.action.NavLog;
import app.action.RouteTarget;
import app.net.ErrorCallback;
import app.net.PayListener;
import app.net.PaySession;
import app.net.ResultCallback;
import app.settings.AppTask;
import app.ui.UiStyle;

import java.io.Serializable;
import java.util.List;

public class CloudResultHandler implements ResultCallback, ErrorCallback {
    public final int mode;
    public final Object host;
    public final Object state;
    public final Object label;
    public final Object target;
    public final Serializable buttons;
    public final Object dialog;

    /**
     * The payment constructor always sets mode 1 and keeps the prepay id in target, for use by
     * onError.
     */
    public CloudResultHandler(AlertDialog dialog, ImageView host, TextView label, PaySession state,
                          String prepayId, PayListener[] buttons) {
        this.mode = 1;
        this.dialog = dialog;
        this.host = host;
        this.label = label;
        this.state = state;
        this.target = prepayId;
        this.buttons = buttons;
    }

    /**
     * The general constructor; what each field must hold depends on the path. accept casts host to
     * UiUpdateTask, state to Context, label, buttons and dialog to String, and target to
     * RouteTarget. Mode 0 errors expect the Activity, boolean[], TextView, Button, Button[] and
     * AlertDialog types.
     */
    public CloudResultHandler(int mode, Serializable buttons, Object host, Object state, Object label,
                          Object target, Object dialog) {
        this.mode = mode;
        this.host = host;
        this.state = state;
        this.label = label;
        this.target = target;
        this.buttons = buttons;
        this.dialog = dialog;
    }

    @Override
    public void accept(Object v) {
        List hits = (List) v;
        UiUpdateTask fallback = (UiUpdateTask) host;
        if (hits.isEmpty()) {
            NavLog.append("  云端没查到，按名字搜");
            fallback.run();
        } else {
            String summary = "云端查到 " + hits.size() + " 个";
            RouteTarget route = (RouteTarget) target;
            // The resolve task gets the same fallback and the code 2, so both branches can end in
            // the fallback.
            AppTask resolve = new AppTask((Context) state, (String) buttons, route, (String) dialog,
                    fallback, 2);
            LauncherUtils.pickLaunchCandidate((String) label, hits, route, summary, resolve, fallback);
        }
    }

    @Override
    public void onError(String s, Exception e) {
        switch (mode) {
            case 0:
                LauncherUtils.clearUpdateCache(((Activity) host).getApplicationContext());
                ((boolean[]) state)[0] = false;
                TextView tv = (TextView) label;
                tv.setTextColor(UiStyle.dangerColor);
                tv.setText("更新失败：" + s);
                Button upd = (Button) target;
                upd.setText("重试");
                upd.setEnabled(true);
                // Null entries in the button array are skipped; every other button is enabled
                // again.
                for (Button b : (Button[]) buttons) {
                    if (b != null) b.setEnabled(true);
                }
                ((AlertDialog) dialog).setCancelable(true);
                break;
            default:
                AlertDialog dlg = (AlertDialog) dialog;
                // Once the dialog has been dismissed, the error is dropped and no order is placed.
                if (!dlg.isShowing()) {
                    return;
                }
                ((ImageView) host).setVisibility(View.VISIBLE);
                ((TextView) label).setText("正在下单…");
                PayListener[] listeners = (PayListener[]) buttons;
                PaySession session = (PaySession) state;
                // Only the first listener in the array is passed to the session.
                session.start((String) target, "wechat", listeners[0]);
                break;
        }
    }
}
