/*
 * Builds the settings screen's views into rootLayout for one SettingsActivity: titled rows, hints,
 * expandable info icons, text inputs, link and bordered buttons, slider rows with minus/plus
 * steppers, themed dialogs and wallpaper thumbnails. Sizes come from UiStyle plus the compact and
 * labelWidth values fixed at construction. Thumbnails go through a static bitmap cache keyed by
 * wallpaper, theme, size and file time, and are decoded on the download thread when missing.
 * Static helpers cover dialog dismissal, time and price formatting, press binding and cached
 * bitmap memory.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.launcher.ActionRunnable3;
import app.launcher.AppUtils;
import app.launcher.BackgroundTask2;
import app.launcher.TaggedClickListener;
import app.launcher.TaskCallback;
import app.launcher.ValueDispatcher;
import app.net.AppExecutors;
import app.ui.MediaItem;
import app.ui.ThemeColors;
import app.ui.UiStyle;
import app.ui.WallpaperRenderer;
import app.ui.WallpaperUtils;
import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.qcom.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

public final class SettingsUiBuilder {
    /**
     * Static, so thumbnails are shared by every builder instance. totalBitmapBytes counts this
     * cache together with WallpaperPanel's.
     */
    public static final HashMap bitmapCache;
    /**
     * Identity marker set as the tag of the link-style buttons that addButton makes.
     */
    public static final Object tagKey;
    /**
     * Main-thread handler shared by all instances.
     */
    public static final Handler uiHandler;
    public final SettingsActivity activity;
    /**
     * Labels whose info text is currently expanded. buildInfoIcon reads this set to choose the
     * initial visibility and tint.
     */
    public final HashSet expandedKeys;
    /**
     * When true, labels are 110dp wide and bordered buttons use 10dp side padding, instead of
     * labelWidth and 14dp.
     */
    public final boolean compact;
    public final int labelWidth;
    public final boolean twoColumn;
    public final LinearLayout rootLayout;
    public String pendingText;
    public LinearLayout extraRow;
    // A title row waiting for its info text (see SettingsRowBuilder.addSettingRow).
    public LinearLayout pendingRow;
    public String pendingKey;
    public String selectedKey;
    public Toast toast;
    public final HashMap viewCache;

    public SettingsUiBuilder(SettingsActivity activity, LinearLayout rootLayout, boolean compact, int labelWidth, boolean twoColumn) {
        this.expandedKeys = new HashSet();
        this.viewCache = new HashMap();
        this.activity = activity;
        this.rootLayout = rootLayout;
        this.compact = compact;
        this.labelWidth = labelWidth;
        this.twoColumn = twoColumn;
    }

    static {
        bitmapCache = new HashMap();
        tagKey = new Object();
        uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Dismisses only a non-null, showing dialog whose host activity, when one is found, is neither
     * finishing nor destroyed. An IllegalArgumentException from dismiss is swallowed.
     */
    public static void dismissSafely(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        if (!dialog.isShowing()) {
            return;
        }
        Context context = dialog.getContext();
        Activity activity = UiStyle.getActivity(context);
        if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException iae) {
        }
    }

    /**
     * Zero or negative times print "-". Anything else prints as yyyy-MM-dd HH:mm.
     */
    public static String formatTime(long millis) {
        if (millis <= 0) {
            return "-";
        } else {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
        }
    }

    /**
     * Wires one button for tap, long press and touch. A click runs the action once through
     * RunnableClickListener. The long-click and touch listeners share a one-element holder whose
     * slot holds a BackgroundTask2, which also receives the holder, so all three refer to the same
     * task object.
     */
    public static void bindPressAction(FrameLayout target, final Runnable action) {
        Runnable[] holder = new Runnable[1];
        holder[0] = new BackgroundTask2(action, target, holder, 9);
        target.setOnClickListener(new RunnableClickListener(action, 4));
        target.setOnLongClickListener(new SettingsLongClickListener(2, target, holder));
        target.setOnTouchListener(new TouchRouter(target, holder, 0));
    }

    /**
     * Returns the first index whose element equals query, or fallback when none does or the array
     * is empty. Elements must be non-null; a null query simply never matches.
     */
    public static int indexOfOr(String[] array, String query, int fallback) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(query)) {
                return i;
            }
        }
        return fallback;
    }

    /**
     * Sums allocation bytes over both static caches, skipping null entries. Two empty caches give
     * 0.
     */
    public static long totalBitmapBytes() {
        long total = 0;
        for (Bitmap bitmap : (Collection<Bitmap>) WallpaperPanel.bitmapCache.values()) {
            if (bitmap != null) {
                total += bitmap.getAllocationByteCount();
            }
        }
        for (Bitmap bitmap : (Collection<Bitmap>) bitmapCache.values()) {
            if (bitmap != null) {
                total += bitmap.getAllocationByteCount();
            }
        }
        return total;
    }

    /**
     * Whole amounts drop the decimals: 1200 gives "12", 1250 gives "12.50" and -150 gives "-1.50".
     */
    public static String formatPrice(int cents) {
        if (cents % 100 == 0) {
            return String.valueOf(cents / 100);
        } else {
            return String.format(Locale.CHINA, "%.2f", Double.valueOf(cents / 100.0));
        }
    }

    /**
     * Picks the app's dark dialog theme when the current theme config is dark, otherwise the light
     * Material alert theme.
     */
    public final ThemedDialogBuilder createDialog() {
        int themeRes = UiStyle.themeConfig.isDark ? R.style.Theme_Yecai_Dialog : android.R.style.Theme_Material_Light_Dialog_Alert;
        return new ThemedDialogBuilder(this, activity, themeRes);
    }

    /**
     * Full-width, wrap-height params with a top margin converted from dp.
     */
    public final LinearLayout.LayoutParams topMarginParams(int dp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = UiStyle.dpToPx(activity, dp);
        return params;
    }

    /**
     * Wrap-size params with a left margin in dp; fillStepper uses them to space the minus button
     * from the slider.
     */
    public final LinearLayout.LayoutParams leftMarginParams(int dp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.leftMargin = UiStyle.dpToPx(activity, dp);
        return params;
    }

    /**
     * Horizontal row whose children are centred vertically (gravity 16).
     */
    public final LinearLayout newRow() {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(0);
        row.setGravity(16);
        return row;
    }

    /**
     * Visibility and tint start from expandedKeys, so a rebuilt page keeps earlier expansions. The
     * click handler receives the message, the icon and the label, and the label is also the key
     * looked up in expandedKeys.
     */
    public final FrameLayout buildInfoIcon(TextView message, String accessibilityLabel) {
        boolean expanded = expandedKeys.contains(accessibilityLabel);
        message.setVisibility(expanded ? 0 : 8);

        int tint = expanded ? UiStyle.highlightColor : UiStyle.hintColor;
        ImageView icon = UiStyle.createTintedImage(activity, R.drawable.ic_info, tint);

        FrameLayout toggle = new FrameLayout(activity);
        toggle.setBackground(UiStyle.createRippleBackground(activity, 0, 18.0f));
        toggle.setContentDescription("展开说明：" + accessibilityLabel);
        toggle.addView(icon, new FrameLayout.LayoutParams(UiStyle.dpToPx(activity, 18.0f), UiStyle.dpToPx(activity, 18.0f), 17));
        toggle.setOnClickListener(new TaggedClickListener(2, this, message, icon, accessibilityLabel));
        return toggle;
    }

    /**
     * Single-line rounded input with 16dp side padding and a 52dp minimum height. Password mode
     * sets input type 129, the text password variation, which masks the characters.
     */
    public final EditText buildInput(String hint, boolean password) {
        EditText editText = new EditText(this.activity);
        editText.setHint(hint);
        editText.setSingleLine(true);
        editText.setTextSize(UiStyle.scaleDimension(16.0F));
        editText.setTextColor(UiStyle.inactiveTextColor);
        editText.setHintTextColor(UiStyle.hintColor);
        editText.setBackground(UiStyle.createRoundedDrawable(this.activity, UiStyle.accentColor, 14.0F));
        int horizontalPadding = UiStyle.dpToPx(this.activity, 16.0F);
        editText.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        int minHeight = UiStyle.dpToPx(this.activity, 52.0F);
        editText.setMinHeight(minHeight);
        if (password) {
            editText.setInputType(129);
        }
        return editText;
    }

    /**
     * A fixed label width lines values up across rows: 110dp when compact, otherwise labelWidth
     * dp, with wrapped height.
     */
    public final LinearLayout.LayoutParams labelParams() {
        float widthDp = this.compact ? 110.0f : (float)this.labelWidth;
        int widthPx = UiStyle.dpToPx(this.activity, widthDp);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthPx, -2);
        return params;
    }

    /**
     * Text without a newline becomes one 15sp label. Otherwise the part before the first newline
     * becomes a 15sp title and everything after it a dimmer 13sp subtitle, each single-line and
     * ellipsized; e.g. "Volume\nMedia" gives two stacked lines.
     */
    public final View buildTitle(String title) {
        int newline = title.indexOf('\n');
        View label;
        if (newline < 0) {
            int color = UiStyle.inactiveTextColor;
            TextView singleLine = UiStyle.createTextView(this.activity, title, 15.0F, color);
            label = singleLine;
        }
        else {
            ViewGroup group = AppUtils.createLayout(1, this.activity);
            int primaryColor = UiStyle.inactiveTextColor;
            TextView textView = UiStyle.createTextView(this.activity, title.substring(0, newline), 15.0F, primaryColor);
            textView.setSingleLine(true);
            TextUtils.TruncateAt truncateAt = TextUtils.TruncateAt.END;
            textView.setEllipsize(truncateAt);
            group.addView(textView);
            int secondaryColor = UiStyle.disabledColor;
            TextView textView2 = UiStyle.createTextView(this.activity, title.substring(newline + 1), 13.0F, secondaryColor);
            textView2.setSingleLine(true);
            textView2.setEllipsize(truncateAt);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.topMargin = UiStyle.dpToPx(this.activity, 3.0F);
            group.addView(textView2, params);
            label = group;
        }
        return label;
    }

    /**
     * Null or empty hints add nothing. Others are appended to rootLayout below the last added
     * view.
     */
    public final void addHint(String hintText) {
        if (hintText != null && !hintText.isEmpty()) {
            int hintColor = UiStyle.hintColor;
            TextView textView = UiStyle.createTextView(this.activity, hintText, 13.0F, hintColor);
            textView.setLineSpacing(0.0F, 1.35F);
            LinearLayout.LayoutParams params = this.topMarginParams(6);
            this.rootLayout.addView(textView, params);
        }
    }

    /**
     * Returns a pixel height for dialog content: the wanted dp times uiScale, capped by the screen
     * height minus 165dp minus scaled (reserved+40)dp, and never below 120dp. E.g. screen 720dp,
     * scale 1, reserved 60, content 400 gives min(400, 555-100=455)=400, and density 2 turns that
     * into 800px.
     */
    public final int calcDialogHeight(int reservedDp, int contentDp) {
        float pixelDensity = this.activity.getResources().getDisplayMetrics().density;
        float available = this.activity.getResources().getConfiguration().screenHeightDp - 165;
        float scale = UiStyle.uiScale;
        float height = Math.min((float)contentDp * scale, available - (reservedDp + 40) * scale);
        float maxHeight = Math.max(120.0f, height);
        return Math.round(maxHeight * pixelDensity);
    }

    public final void addSlider(String title, int value, int min, int max, final String annotation, final IntConsumer callback, final IntConsumer completion) {
        // The sizing sample is the larger absolute bound plus the annotation, e.g. min -10, max 30
        // and "%" give "30%", so the value label is sized for the widest bound's text.
        this.addSliderRow(title, value, min, max, new IndexedLabelFunction(annotation), Math.max(Math.abs(min), Math.abs(max)) + annotation, callback, completion);
    }

    public final void addSliderRow(String title, int value, int min, int max, IntFunction function, String annotation2, final IntConsumer callback, final IntConsumer completion) {
        LinearLayout linearLayout = this.newRow();
        int disabledColor = UiStyle.disabledColor;
        TextView label = UiStyle.createTextView(this.activity, title, 15.0F, disabledColor);
        LinearLayout.LayoutParams labelParams = this.labelParams();
        linearLayout.addView(label, labelParams);
        SeekBar seekBar = new SeekBar(this.activity);
        // The SeekBar runs from 0 to max-min, and progress is value-min clamped into that span,
        // e.g. min 10, max 50, value 60 gives progress 40.
        int span = max - min;
        seekBar.setMax(span);
        int progress = Math.max(0, Math.min(span, value - min));
        seekBar.setProgress(progress);
        UiStyle.styleSeekBar(seekBar);
        int touchTargetHeight = UiStyle.getTouchTargetHeight(this.activity);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(0, touchTargetHeight, 1.0F);
        linearLayout.addView(seekBar, barParams);
        // The shown value is clamped the same way, so 60 displays as the function's text for 50.
        int clamped = Math.max(min, Math.min(max, value));
        CharSequence valueText = (CharSequence)function.apply(clamped);
        float textSize = 15.0F;
        int secondaryText = UiStyle.inactiveTextColor;
        TextView valueLabel = UiStyle.createBoldTextView(this.activity, valueText, textSize, secondaryText);
        int widthPx = this.measureButtonWidth(valueLabel, annotation2);
        // Stepper presses go through this consumer, built from callback and min. Drags go through
        // SeekBarListener, which also receives completion.
        IndexedIntConsumer handler = new IndexedIntConsumer(callback, min, 0);
        this.fillStepper(linearLayout, seekBar, valueLabel, widthPx, title, handler);
        SeekBarListener listener = new SeekBarListener(valueLabel, function, min, completion, callback);
        seekBar.setOnSeekBarChangeListener(listener);
        LinearLayout.LayoutParams rowParams = this.topMarginParams(4);
        this.rootLayout.addView(linearLayout, rowParams);
    }

    public final TextView addButton(String text, View.OnClickListener listener) {
        // Text starting with 去, or exactly 更多设置 or 收起, becomes a borderless link button.
        // Everything else, including null text, becomes a bordered button.
        SettingsActivity activity = this.activity;
        // link-style buttons get an arrow suffix instead of a bordered background
        if (text != null && (text.startsWith("去") || text.equals("更多设置") || text.equals("收起"))) {
            float size = 14.0F;
            // 更多设置 gets a down triangle, 收起 an up triangle, and anything else starting with 去 a
            // right chevron.
            String label = text.concat(text.equals("更多设置") ? "  ▾" : (text.equals("收起") ? "  ▴" : "  ›"));
            int color = 0;
            TextView button = UiStyle.createBoldTextView(activity, label, size, UiStyle.highlightColor);
            button.setGravity(16);
            button.setPadding(UiStyle.dpToPx(activity, 10.0F), 0, UiStyle.dpToPx(activity, 8.0F), 0);
            int height = UiStyle.getTouchTargetHeight(activity);
            button.setMinHeight(height);
            Drawable ripple = UiStyle.createRippleBackground(activity, color, 10.0F);
            button.setBackground(ripple);
            button.setOnClickListener(listener);
            // The tag marks link buttons. ClickOnAttachListener receives this builder and the same
            // click listener.
            button.setTag(tagKey);
            ClickOnAttachListener attachListener = new ClickOnAttachListener(this, listener);
            button.addOnAttachStateChangeListener(attachListener);
            return button;
        } else {
            float size = 14.0F;
            int color = UiStyle.inactiveTextColor;
            TextView button = UiStyle.createTextView(activity, text, 14.0F, color);
            button.setGravity(17);
            int paddingLeft = UiStyle.dpToPx(activity, this.compact ? 10.0F : 14.0F);
            float paddingScale = this.compact ? 10.0F : size;
            int paddingRight = UiStyle.dpToPx(activity, paddingScale);
            button.setPadding(paddingLeft, 0, paddingRight, 0);
            int height = UiStyle.getTouchTargetHeight(activity);
            button.setMinHeight(height);
            // Bordered style: accent fill with a 1.2 highlight stroke and radius 10, wrapped in a
            // ripple.
            Drawable ripple = UiStyle.createRipple(activity, UiStyle.createStrokedDrawable(activity, UiStyle.accentColor, 10.0F, UiStyle.highlightColor, 1.2F), 10.0F);
            button.setBackground(ripple);
            button.setOnClickListener(listener);
            return button;
        }
    }

    public final void fillStepper(LinearLayout linearLayout, SeekBar seekBar, TextView textView, int valueWidth, String title, IntConsumer intConsumer) {
        // Both stepper buttons share one dispatcher bound to the seekBar and the step action. The
        // minus and plus tasks differ only by their index, 0 and 1.
        ActionRunnable3 applyStep = new ActionRunnable3(14, intConsumer, seekBar);
        ValueDispatcher stepDispatcher = new ValueDispatcher(4, seekBar, applyStep);
        int inactiveTextColor = UiStyle.inactiveTextColor;
        FrameLayout downButton = UiStyle.createIconButton(this.activity, R.drawable.ic_minus, inactiveTextColor, 48, 20, null);
        int inactiveTextColor2 = UiStyle.inactiveTextColor;
        FrameLayout upButton = UiStyle.createIconButton(this.activity, R.drawable.ic_plus, inactiveTextColor2, 48, 20, null);

        // Accessibility labels append the step words to the row title.
        String downLabel = title.concat("减一格");
        downButton.setContentDescription(downLabel);
        String upLabel = title.concat("加一格");
        upButton.setContentDescription(upLabel);

        ConsumerCallbackRunnable downTask = new ConsumerCallbackRunnable(stepDispatcher, 0);
        bindPressAction(downButton, downTask);
        ConsumerCallbackRunnable upTask = new ConsumerCallbackRunnable(stepDispatcher, 1);
        bindPressAction(upButton, upTask);

        // Children are added after whatever the row already holds, which from addSliderRow gives
        // label, bar, minus, value, plus.
        linearLayout.addView(downButton, this.leftMarginParams(4));
        textView.setGravity(17);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(valueWidth, -2);
        linearLayout.addView(textView, valueParams);
        LinearLayout.LayoutParams upParams = new LinearLayout.LayoutParams(-2, -2);
        linearLayout.addView(upButton, upParams);
    }

    /**
     * Resolves the source file. "custom" picks the custom wallpaper for the theme's dark flag, and
     * "custom:day" always picks the light one. A library item found under the name overrides both
     * with its thumbnail file.
     */
    public final void loadImage(ImageView imageView, String wallpaperName, ThemeColors themeColors, int targetWidth, int targetHeight, int noDimmerFlag) {
        SettingsActivity activity = this.activity;
        MediaItem libraryItem = WallpaperRenderer.findLibraryItem(activity, wallpaperName);
        File wallpaperFile = null;
        if ("custom".equals(wallpaperName)) {
            wallpaperFile = WallpaperRenderer.getCustomWallpaperFile(activity, themeColors.isDark);
        } else if ("custom:day".equals(wallpaperName)) {
            wallpaperFile = WallpaperRenderer.getCustomWallpaperFile(activity, false);
        }
        if (libraryItem != null) {
            wallpaperFile = WallpaperUtils.getThumbFile(activity, libraryItem);
        }
        // The key combines name, dark flag, target size, highlight and primary colours, the file's
        // modification time when a file exists, and noDimmerFlag only when it is 0 or more.
        // Changing any of these gives a new key, e.g. custom, dark, 320x180 starts with
        // "custom|true|320x180|".
        StringBuilder cacheKey = new StringBuilder(wallpaperName);
        cacheKey.append('|');
        cacheKey.append(themeColors.isDark);
        cacheKey.append('|');
        cacheKey.append(targetWidth);
        cacheKey.append('x');
        cacheKey.append(targetHeight);
        cacheKey.append('|');
        cacheKey.append(Integer.toHexString(themeColors.highlightColor));
        cacheKey.append(Integer.toHexString(themeColors.primaryColor));
        if (wallpaperFile != null) {
            cacheKey.append('|');
            cacheKey.append(wallpaperFile.lastModified());
        }
        if (noDimmerFlag >= 0) {
            cacheKey.append('|');
            cacheKey.append("nd").append(noDimmerFlag);
        }
        String key = cacheKey.toString();
        Bitmap cached = (Bitmap) bitmapCache.get(key);
        // A hit is set right away. A miss starts CoverBitmapTask on the download thread and hands
        // the key and view to TaskCallback, so the image appears later.
        if (cached != null) {
            imageView.setImageBitmap(cached);
        } else {
            CoverBitmapTask coverTask = new CoverBitmapTask(wallpaperFile, libraryItem, noDimmerFlag, themeColors, wallpaperName, targetWidth, targetHeight);
            TaskCallback taskCallback = new TaskCallback(25, key, imageView);
            AppExecutors.runOnDownloadThread(coverTask, taskCallback, null);
        }
    }

    public final void showToast(String message) {
        // Cancels the previous toast so a new message replaces it rather than waiting; duration 0
        // is the short length.
        Toast previous = this.toast;
        if (previous != null) {
            previous.cancel();
        }
        this.toast = Toast.makeText(this.activity, message, 0);
        this.toast.show();
    }

    /**
     * Width is the measured text plus 8dp, rounded, and never under 56dp.
     */
    public final int measureButtonWidth(TextView textView, String sample) {
        float width = textView.getPaint().measureText(sample);
        int padding = UiStyle.dpToPx(this.activity, 8.0f);
        int minWidth = UiStyle.dpToPx(this.activity, 56.0f);
        int measured = Math.round(width + (float)padding);
        return Math.max(minWidth, measured);
    }
}
