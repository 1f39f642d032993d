/*
 * Shows a track count and total size in a label from a two-element long array, or an error message
 * on failure. mode only changes the error text.
 */
package app.settings;

import android.widget.TextView;

import app.dalrovo.StringConcatUtil;
import app.net.ErrorCallback;
import app.net.ResultCallback;

import java.util.Locale;

/** app.settings.SizeTextCallback — 显示曲目数与总大小的回调;出错时显示错误文字。 */
public final class SizeTextCallback implements ErrorCallback, ResultCallback {

    public final int mode;
    public final TextView label;

    public SizeTextCallback(TextView label, int mode) {
        this.mode = mode; this.label = label;
    }

    @Override
    public void accept(Object arg) {
        long[] r = (long[]) arg;
        // Under 1024 bytes the size shows in B, under 1048576 it shows as rounded KB, and above
        // that as MB with one decimal. For example, 1536 gives 2 KB and 5242880 gives 5.0 MB, with
        // Locale.ROOT keeping a dot separator.
        String text = r[0] + " 首 · " + (r[1] < 1024 ? r[1] + " B"
            : r[1] < 1048576 ? Math.round(r[1] / 1024f) + " KB"
            : String.format(Locale.ROOT, "%.1f MB", r[1] / 1048576f));
        label.setText(text);
    }

    @Override
    public void onError(String message, Exception e) {
        switch (mode) {
        case 0:
            label.setText(message);
            return;
        default:
            // Other modes append a hint that the field can be cleared to pick a duration directly.
            label.setText(StringConcatUtil.concat(message, "（不想填可以清空，直接选时长）"));
        }
    }
}
