/*
 * Result callback for settings pages that handles three kinds of loaded result. Kind 0 shows a
 * rendered lyric preview and, for "garden" mode, derives text and backing colours from a 16x16
 * luminance sample. Kind 1 takes a list of found media and builds a picker dialog. That dialog is
 * either an empty-result hint or folder chips, a status line and a thumbnail grid whose pick goes
 * to the stored Consumer. Other kinds cache a wallpaper thumbnail and show it. The view, tag and
 * index fields change meaning per kind and are cast to match.
 */
package app.settings;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.desktop.LayoutConfig;
import app.launcher.ActionRunnable3;
import app.launcher.AppUtils;
import app.launcher.TaskRunnable;
import app.net.ResultCallback;
import app.net.SortComparator;
import app.pet.BitmapCache;
import app.ui.UiStyle;
import app.ui.WallpaperRenderer;
import launcher.ui.DashboardView;
import launcher.ui.ContrastStyle;

import cn.elrerex.launcher.SettingsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

public final class ImageResultHandler implements ResultCallback {
    public final int kind;
    public final SettingsRowBuilder owner;
    public final Object view;
    public final Object tag;
    public final int index;

    /**
     * Wallpaper-thumbnail constructor: always kind 2, with the cache key as tag and the slot in
     * thumbnailCache as index.
     */
    public ImageResultHandler(WallpaperPanel screen, String key, int idx, ImageView dest) {
        this.kind = 2;
        this.owner = screen;
        this.tag = key;
        this.index = idx;
        this.view = dest;
    }

    public ImageResultHandler(SettingsRowBuilder builder, int mode, Object item, Object second, int type) {
        this.kind = type;
        this.owner = builder;
        this.index = mode;
        this.tag = item;
        this.view = second;
    }

    @Override
    public final void accept(Object obj) {
        int action = this.kind;
        Object targetView = this.view;
        int modeOrIndex = this.index;
        Object tagKey = this.tag;
        SettingsRowBuilder scope = this.owner;

        switch (action) {
        case 0:
            Bitmap loaded = (Bitmap) obj;
            LyricStyleSection element = (LyricStyleSection) scope;
            // modeOrIndex holds the render sequence the request was made with. A stale result
            // whose number no longer equals renderSeq is dropped, as is one arriving after the
            // views are cleared.
            if (modeOrIndex == element.renderSeq && element.lyricView != null && element.preview != null && loaded != null) {
                element.preview.setImageBitmap(loaded);
                if ("garden".equals((String) tagKey)) {
                    // Downsampling to 16x16 gives 256 samples. The scaled copy is recycled only
                    // when it is a different object from loaded.
                    Bitmap mini = Bitmap.createScaledBitmap(loaded, 16, 16, true);
                    int[] pix = new int[256];
                    mini.getPixels(pix, 0, 16, 0, 0, 16, 16);
                    if (mini != loaded) mini.recycle();
                    
                    float[] lums = new float[256];
                    float sum = 0f;
                    for (int i = 0; i < 256; i++) {
                        lums[i] = DashboardView.luminance(pix[i]);
                        sum += lums[i];
                    }
                    
                    float mean = sum / 256f;
                    float varSum = 0f;
                    for (int i = 0; i < 256; i++) {
                        float diff = lums[i] - mean;
                        varSum += diff * diff;
                    }
                    
                    // After sorting, lums[25] and lums[230] act as roughly the 10th and 90th
                    // percentiles of the 256 values. The variance was already summed, and that sum
                    // does not depend on order.
                    Arrays.sort(lums);
                    float stdDev = (float)Math.sqrt((double)(varSum / 256f));
                    ContrastStyle styles = DashboardView.buildStyle(new float[]{mean, lums[25], lums[230], stdDev}, false, true, (LayoutConfig)targetView, 0);
                    
                    // Sub-text alpha is 204 when a shadow or any backing mode is used, otherwise
                    // 158. It is combined with subColor's RGB.
                    int shadowAlpha = styles.shadow || styles.backingMode != 0 ? 204 : 158;
                    element.lyricView.setColors(styles.textColor, (shadowAlpha << 24) | (styles.subColor & 0xFFFFFF), styles.shadowColor);
                    
                    int shadowMode = styles.backingMode;
                    float sStrength = styles.backingAlpha;
                    Bitmap bg = null;
                    
                    // Backing mode 2 needs a blurred backdrop. The image is shrunk to 1/16 per
                    // side (at least 4 px) and blurred twice, and the small copy is recycled if
                    // blurring returned a new bitmap.
                    if (shadowMode == 2) {
                        Bitmap small = Bitmap.createScaledBitmap(loaded, Math.max(4, loaded.getWidth() / 16), Math.max(4, loaded.getHeight() / 16), true);
                        bg = WallpaperRenderer.blurBitmap(WallpaperRenderer.blurBitmap(small));
                        if (bg != small) {
                            small.recycle();
                        }
                    }
                    
                    element.lyricView.styleMode = shadowMode;
                    element.lyricView.glowStrength = sStrength;
                    element.lyricView.backgroundBitmap = bg;
                    element.lyricView.invalidate();
                    element.previewLabel.setTextColor(styles.lightText ? -2131823894 : -1726209509);
                }
            }
            break;
            
        case 1:
            List<MediaItem> items = (List<MediaItem>) obj;
            SettingsActivity targetAct = scope.activity;
            
            // Mode 3 lists images and videos, mode 2 videos only, and any other value images only.
            // This sets the title word and the initial type filter.
            boolean isAll = modeOrIndex == 3;
            boolean isVid = modeOrIndex == 2;
            String mediaType = isAll ? "图片或视频" : (isVid ? "视频" : "图片");
            
            LinearLayout box = AppUtils.createLayout(1, targetAct);
            int pad = UiStyle.dpToPx(targetAct, 16.0f);
            box.setPadding(pad, UiStyle.dpToPx(targetAct, 4.0f), pad, 0);
            
            if (items.isEmpty()) {
                String msg = AppUtils.concat("本机（相册、下载、图片、视频这几个文件夹）和 U 盘里都没找到", mediaType, "。拷到这些文件夹或 U 盘里再试，或者点「按文件夹找」自己点进去找。");
                TextView hint = UiStyle.createTextView(targetAct, msg, 14.0f, UiStyle.disabledColor);
                hint.setLineSpacing(0f, 1.35f);
                box.addView(hint);
                
                AlertDialog.Builder dial = scope.viewBuilder.createDialog().setTitle("选".concat(mediaType)).setView(box).setPositiveButton("知道了", null);
                dial.setNeutralButton("按文件夹找", new DialogActionDelegate((ActionRunnable3)targetView, 1));
                dial.show();
            } else {
                // The filters live in one-element arrays shared with CategoryListBuilder and
                // TaskRunnable, so a value stored in slot 0 is seen by both.
                String[] vFilter = {isAll ? "all" : (isVid ? "video" : "image")};
                String[] fFilter = new String[]{null};
                LinkedHashMap<String, Integer> fMap = new LinkedHashMap<String, Integer>();
                
                // Counts items per folder, keeping first-seen order until the sort; e.g. three
                // photos in one folder give it 3.
                for (MediaItem item : items) {
                    fMap.merge(item.folder, 1, new IntSumFunction());
                }
                
                List<String> topFolders = new ArrayList<String>(fMap.keySet());
                topFolders.sort(new SortComparator(fMap, 2));
                
                // Only the first 8 folders after sorting get chips.
                if (topFolders.size() > 8) {
                    topFolders = topFolders.subList(0, 8);
                }
                
                ArrayList<MediaItem> workData = new ArrayList<MediaItem>(items);
                BitmapCache cache = new BitmapCache(25165824, 2);
                int cw = UiStyle.dpToPx(targetAct, 112.0f);
                
                GridView grid = new GridView(targetAct);
                grid.setColumnWidth(cw);
                grid.setNumColumns(-1);
                grid.setStretchMode(2);
                grid.setHorizontalSpacing(UiStyle.dpToPx(targetAct, 8.0f));
                grid.setVerticalSpacing(UiStyle.dpToPx(targetAct, 8.0f));
                
                CoverGridAdapter adapter = new CoverGridAdapter(workData, targetAct, cw, cache);
                grid.setAdapter(adapter);
                
                TextView statTxt = UiStyle.createTextView(targetAct, "", 12.0f, UiStyle.hintColor);
                TaskRunnable loader = new TaskRunnable(workData, items, vFilter, fFilter, statTxt, adapter);
                LinearLayout chips = AppUtils.createLayout(0, targetAct);
                
                // The holder array is filled before the first run(), so the builder can reach
                // itself through it. That first run draws the initial chips.
                Runnable[] helper = new Runnable[1];
                helper[0] = new CategoryListBuilder(chips, isAll, targetAct, vFilter, helper, loader, fFilter, topFolders, fMap);
                helper[0].run();
                
                HorizontalScrollView hSc = new HorizontalScrollView(targetAct);
                hSc.setHorizontalScrollBarEnabled(false);
                hSc.addView(chips);
                box.addView(hSc, new LinearLayout.LayoutParams(-1, -2));
                
                LinearLayout.LayoutParams stParams = new LinearLayout.LayoutParams(-1, -2);
                stParams.topMargin = UiStyle.dpToPx(targetAct, 8.0f);
                box.addView(statTxt, stParams);
                
                int gridH = Math.round(targetAct.getResources().getDisplayMetrics().heightPixels * 0.55f);
                LinearLayout.LayoutParams gParams = new LinearLayout.LayoutParams(-1, gridH);
                gParams.topMargin = UiStyle.dpToPx(targetAct, 8.0f);
                box.addView(grid, gParams);
                
                // The loader runs once here to fill the grid and status line before the dialog
                // appears.
                loader.run();
                
                AlertDialog.Builder dial2 = scope.viewBuilder.createDialog().setTitle("选".concat(mediaType)).setView(box).setNegativeButton("取消", null);
                dial2.setNeutralButton("按文件夹找", new DialogActionDelegate((ActionRunnable3)targetView, 0));
                
                AlertDialog finalDial = dial2.show();
                // The item listener is attached after show() because it takes the AlertDialog that
                // show() returns.
                grid.setOnItemClickListener(new FileItemClickListener(workData, finalDial, (Consumer<String>)tagKey));
            }
            break;
            
        default:
            Bitmap final2 = (Bitmap)obj;
            WallpaperPanel builder = (WallpaperPanel)scope;
            // A null result leaves the view unchanged. A non-null one goes into the shared static
            // cache by key and into this panel's slot before it is shown.
            if (final2 != null) {
                WallpaperPanel.bitmapCache.put((String)tagKey, final2);
                builder.thumbnailCache[modeOrIndex] = final2;
                ((ImageView)targetView).setImageBitmap(final2);
            }
        }
    }
}
