/*
 * Backs a grid of cover choices. Each cell is a vertical layout with a frame as child 0 and a
 * one-line, end-ellipsized title as child 1. The frame holds a center-cropped, rounded thumbnail
 * and a centered play mark. A cell is built once and reused through convertView, and its views are
 * found again by child position, so getView depends on that fixed build order. Thumbnails come
 * from the shared BitmapCache, keyed by the item's Uri. On a miss, a load is queued on the
 * download thread, and a MultiTask receives the cache, the item and the image view.
 */
package app.settings;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.launcher.AppUtils;
import app.launcher.ImageLoadTask;
import app.launcher.MultiTask;
import app.net.AppExecutors;
import app.pet.BitmapCache;
import app.ui.UiStyle;

import cn.elrerex.launcher.SettingsActivity;

import java.util.ArrayList;

/**
 * app.settings.CoverGridAdapter — 封面选择格的适配器。
 *
 * 每格一张裁切缩略图(视频项叠一个 ▶ 标记),下方单行标题;
 * 缩略图先查缓存,缺失时异步加载。
 */
public final class CoverGridAdapter extends BaseAdapter {
    /**
     * Read by MultiCallback.onError for kind 1; its value is 0.
     */
    public static final int DEFAULT_MODE = 0;
    
    /**
     * Holds MediaItem objects; getView casts each entry.
     */
    public final ArrayList items;
    public final SettingsActivity activity;
    /**
     * Cell width in pixels. It sets the thumbnail height and is also passed to the image load.
     */
    public final int itemWidth;
    public final BitmapCache cache;

    public CoverGridAdapter(ArrayList items, SettingsActivity activity, int itemWidth, BitmapCache cache) {
        this.items = items;
        this.activity = activity;
        this.itemWidth = itemWidth;
        this.cache = cache;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids follow list order rather than items.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        Object holder;
        // The thumbnail frame is three quarters of this width. For example, a width of 300 gives a
        // frame 225 px tall.
        int width = this.itemWidth;
        SettingsActivity activity = this.activity;
        
        if (convertView == null) {
            holder = AppUtils.createLayout(1, activity);

            ViewGroup imageContainer = new FrameLayout(activity);
            ImageView imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackground(UiStyle.createRoundedDrawable(activity, UiStyle.surfaceColor, 10f));
            // Clips the image to the rounded background's outline so the cropped bitmap keeps the
            // corners.
            imageView.setClipToOutline(true);
            imageContainer.addView(imageView, new FrameLayout.LayoutParams(-1, -1));

            TextView playIndicator = UiStyle.createBoldTextView(activity, "▶", 18f, Color.WHITE);
            playIndicator.setShadowLayer(6f, 0f, 0f, 0xAA000000);
            // The play mark is child 1 of the frame, and getView shows it only for video items.
            imageContainer.addView(playIndicator, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
            
            ((LinearLayout) holder).addView(imageContainer, new LinearLayout.LayoutParams(-1, width * 3 / 4));

            // The title is the cell's child 1, below the frame at child 0.
            TextView titleView = UiStyle.createTextView(activity, "", 12f, UiStyle.disabledColor);
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
            titleParams.topMargin = UiStyle.dpToPx(activity, 4f);
            ((LinearLayout) holder).addView(titleView, titleParams);
        } else {
            holder = convertView;
        }
        
        MediaItem mediaItem = (MediaItem) items.get(i);
        // These child indexes match the build order above. Changing that layout means changing
        // these lookups too.
        ViewGroup imageContainer = (FrameLayout) ((LinearLayout) holder).getChildAt(0);
        ImageView imageView = (ImageView) imageContainer.getChildAt(0);
        imageContainer.getChildAt(1).setVisibility(mediaItem.isVideo ? View.VISIBLE : View.GONE);
        
        TextView titleView = (TextView) ((LinearLayout) holder).getChildAt(1);
        titleView.setText(mediaItem.title);
        
        Uri uri = mediaItem.uri;
        // Records which item's Uri the view currently shows, since a recycled cell can outlive a
        // pending load.
        imageView.setTag(uri);
        
        BitmapCache cache = this.cache;
        Bitmap bitmap = (Bitmap) cache.get(uri);
        // The bitmap is set even when null, so a reused cell drops the previous item's picture
        // instead of showing it until the load ends.
        imageView.setImageBitmap(bitmap);
        
        if (bitmap == null) {
            // Failures go to MultiCallback kind 1, whose onError leaves the cell unchanged.
            AppExecutors.runOnDownloadThread(new ImageLoadTask(activity, mediaItem, width, 2), new MultiTask(cache, mediaItem, imageView, 14), new MultiCallback(1));
        }
        
        return (LinearLayout) holder;
    }
}
