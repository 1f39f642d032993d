/*
 * Handles a click in a dialog that holds payment-channel panels, building the order submission
 * task from the dialog's state and either running it at once or first binding an invite code the
 * user typed. The fields are captured at construction and copied into a new OrderSubmitTask on
 * every click, so each click gets its own task. Invite binding goes through AppExecutors with
 * three callbacks, and on that path the order task travels inside the BackgroundTask instead of
 * being run directly.
 */
package app.settings;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.launcher.BackgroundTask;
import app.net.AppExecutors;
import app.net.PaySession;

public final class InviteBindClickListener implements View.OnClickListener {
    public final AccountSection activity;
    public final PaySession callback;
    public final AlertDialog dialog;
    public final PaymentChannelPanel[] devices;
    public final EditText inputField;
    public final LinearLayout inputLayout;
    public final String[] items;
    public final LinearLayout layout;
    public final TextView messageView;
    public final boolean showInput;
    public final ImageView iconView;
    public final String title;
    public final String token;
    public final TextView statusView;

    public InviteBindClickListener(AccountSection accountSection, LinearLayout linearLayout, String[] strArr, String str, boolean z, TextView textView, String str2, PaymentChannelPanel[] paymentChannelPanelArr, ImageView imageView, PaySession paySession, AlertDialog alertDialog, TextView textView2, LinearLayout linearLayout2, EditText editText) {
        this.activity = accountSection;
        this.layout = linearLayout;
        this.items = strArr;
        this.token = str;
        this.showInput = z;
        this.statusView = textView;
        this.title = str2;
        this.devices = paymentChannelPanelArr;
        this.iconView = imageView;
        this.callback = paySession;
        this.dialog = alertDialog;
        this.messageView = textView2;
        this.inputLayout = linearLayout2;
        this.inputField = editText;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        AccountSection accountSection = this.activity;
        accountSection.getClass();
        LinearLayout linearLayout = this.layout;
        String[] strArr = this.items;
        TextView textView = this.statusView;
        PaymentChannelPanel[] paymentChannelPanelArr = this.devices;
        ImageView imageView = this.iconView;
        PaySession paySession = this.callback;
        AlertDialog alertDialog = this.dialog;
        TextView textView2 = this.messageView;
        OrderSubmitTask orderSubmitTask = new OrderSubmitTask(accountSection, linearLayout, strArr, this.token, this.showInput, textView, this.title, paymentChannelPanelArr, imageView, paySession, alertDialog, textView2);
        LinearLayout linearLayout2 = this.inputLayout;
        // The invite code is read only while its input row is visible (0 is View.VISIBLE) and is
        // trimmed, so a hidden row or whitespace-only text counts as no code.
        String trim = linearLayout2.getVisibility() == 0 ? this.inputField.getText().toString().trim() : "";
        if (trim.isEmpty()) {
            // Without a code, the order task's run is called directly here and no binding request
            // is made.
            orderSubmitTask.run();
            return;
        }
        // The status view shows progress text before the background binding starts, and the same
        // view is also handed to the SizeTextCallback.
        textView.setText("正在绑邀请码…");
        AppExecutors.runOnDownloadThread(new InviteBindCallback(accountSection, trim, 4), new BackgroundTask(accountSection, alertDialog, linearLayout2, orderSubmitTask, 3), new SizeTextCallback(textView, 1));
    }
}
