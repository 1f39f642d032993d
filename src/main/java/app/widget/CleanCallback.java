/*
 * Handles the result of a background clean for a status panel. On success or error it clears the
 * panel's redraw flag, resets the clean button's label and highlight colour, and shows a toast;
 * only success also refreshes the readings.
 */
package app.widget;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import app.net.ResultCallback;
import app.net.ErrorCallback;
import app.ui.UiStyle;

public final class CleanCallback implements ResultCallback, ErrorCallback {
    public final SystemStatusView owner;
    public final Context context;

    public CleanCallback(SystemStatusView panel, Context context) {
        this.owner = panel;
        this.context = context;
    }

    @Override
    public void accept(Object o) {
        // The result must be a Long counting megabytes freed; zero or less shows the
        // nothing-to-clean message instead.
        Long result = (Long) o;
        long freed = result.longValue();
        this.owner.needsRedraw = false;
        this.owner.cleanButton.setText("清理");
        this.owner.cleanButton.setTextColor(UiStyle.highlightColor);
        Toast.makeText(this.context,
                freed > 0L ? "释放了 " + freed + " MB" : "没有可清理的后台",
                Toast.LENGTH_SHORT).show();
        this.owner.updateReadings();
    }

    @Override
    public void onError(String reason, Exception ex) {
        this.owner.needsRedraw = false;
        this.owner.cleanButton.setText("清理");
        this.owner.cleanButton.setTextColor(UiStyle.highlightColor);
        // Unlike accept, this path does not refresh the readings.
        Toast.makeText(this.context, "清理失败：" + reason, Toast.LENGTH_SHORT).show();
    }
}
