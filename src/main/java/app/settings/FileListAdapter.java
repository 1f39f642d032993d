/*
 * Feeds a list view from a list of files, with one recycled row per entry. getView builds a row
 * only once, with a fixed child layout: the icon at index 0, and at index 1 a vertical text column
 * holding the name and then the details. Every later call rebinds the row through those indices.
 * The adapter reads the list live and uses positions as ids, so after changing the list the caller
 * must call notifyDataSetChanged.
 */
package app.settings;

import static app.ui.UiStyle.createRippleBackground;
import static app.ui.UiStyle.createTextView;
import static app.ui.UiStyle.createTintedImage;
import static app.ui.UiStyle.dp;
import static app.ui.UiStyle.highlightColor;
import static app.ui.UiStyle.hintColor;
import static app.ui.UiStyle.inactiveTextColor;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.qcom.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** Backs the in-app file manager: one row per entry — a folder icon (hidden for files),
 *  the filename, and (for files) size + modified date. */
public final class FileListAdapter extends BaseAdapter {
    public final SettingsActivity ctx;
    public final ArrayList<File> data;

    public FileListAdapter(SettingsActivity ctx, ArrayList<File> data) { this.ctx = ctx; this.data = data; }

    @Override public int getCount() { return data.size(); }
    @Override public Object getItem(int p) { return data.get(p); }
    @Override public long getItemId(int p) { return p; }

    @Override public View getView(int pos, View conv, ViewGroup parent) {
        // A recycled view is taken to be a row this method built earlier. The cast and the
        // child-index lookups below depend on that structure.
        LinearLayout row = (LinearLayout) conv;
        if (row == null) {
            row = new LinearLayout(ctx);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(dp(ctx, 6), dp(ctx, 10), dp(ctx, 6), dp(ctx, 10));
            row.setBackground(createRippleBackground(ctx, 0, 10f));

            ImageView folder = createTintedImage(ctx, R.drawable.ic_folder, highlightColor);
            row.addView(folder, new LinearLayout.LayoutParams(dp(ctx, 24), dp(ctx, 24)));

            LinearLayout texts = new LinearLayout(ctx);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView name = createTextView(ctx, "", 15, inactiveTextColor);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(name);
            TextView meta = createTextView(ctx, "", 12, hintColor);
            meta.setSingleLine(true);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(meta);
            // Zero width with weight 1 lets the text column take the space left after the icon, so
            // long names are cut with an ellipsis instead of widening the row.
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
            tp.leftMargin = dp(ctx, 12);
            row.addView(texts, tp);
        }
        File f = data.get(pos);
        boolean isDir = f.isDirectory();
        // INVISIBLE rather than GONE keeps the icon's 24dp slot, so file and folder names line up
        // in one column.
        row.getChildAt(0).setVisibility(isDir ? View.VISIBLE : View.INVISIBLE);
        LinearLayout texts = (LinearLayout) row.getChildAt(1);
        ((TextView) texts.getChildAt(0)).setText(f.getName());
        TextView meta = (TextView) texts.getChildAt(1);
        if (isDir) {
            meta.setText("文件夹");
        } else {
            // Size falls into three bands in steps of 1024. Example: 512 gives "512 B", 1536 gives
            // "2 KB" because %.0f rounds 1.5 up, and 3145728 gives "3.0 MB".
            long s = f.length();
            String sz = s < 1024 ? s + " B"
                    : s < 1024 * 1024 ? String.format(Locale.ROOT, "%.0f KB", s / 1024.0)
                    : String.format(Locale.ROOT, "%.1f MB", s / (1024.0 * 1024.0));
            // Locale.ROOT keeps the digits and separators fixed whatever the device locale is. A
            // file that reports lastModified as 0, such as a missing or unreadable one, shows the
            // start of the epoch in the device time zone.
            meta.setText(sz + " · " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(f.lastModified())));
        }
        return row;
    }
}
