/*
 * Turns a font download's status into UI feedback: a rounded percentage while it runs, the size
 * label plus an error message on failure, or a completion message and page refresh on success.
 */
package app.settings;

import android.widget.TextView;
import app.action.FontEntry;

public final class DownloadProgressListener {
    public final FontSettingsPage host;
    public final TextView progressView;
    public final FontEntry item;

    public DownloadProgressListener(FontSettingsPage fontSettingsPage, TextView textView, FontEntry fontEntry) {
        this.host = fontSettingsPage;
        this.progressView = textView;
        this.item = fontEntry;
    }

    public final void updateDownloadStatus(float f, String str, boolean z) {
        SettingsRowBuilder settingsRowBuilder = this.host;
        settingsRowBuilder.getClass();
        TextView textView = this.progressView;
        if (!z) {
            // A fraction f of 0.456 is shown as 46 percent.
            textView.setText("正在下载 " + Math.round(f * 100.0f) + "%");
            return;
        }
        FontEntry fontEntry = this.item;
        if (str != null) {
            textView.setText("下载 " + FontSettingsPage.formatSize(fontEntry.size));
            settingsRowBuilder.showMessage(str);
            return;
        }
        settingsRowBuilder.showMessage(fontEntry.name.concat("下好了"));
        // Skips the refresh when the progress view has been detached from its window during the
        // download.
        if (textView.isAttachedToWindow()) {
            settingsRowBuilder.refreshActivity();
        }
    }
}
