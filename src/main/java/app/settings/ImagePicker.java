/*
 * Static helpers for the settings screens. They build pickers and dialogs (paired Bluetooth
 * devices, saved Wi-Fi networks, grouped action choices, toggle checkboxes, key capture), lay out
 * slider and time-picker rows, and render wallpaper thumbnails. They also route file and media
 * picking through permission checks and score search queries against settings entries.
 * showPickSourceDialog falls back to openFilePicker, which then requests permissions, loads media
 * on the download thread, asks for all-files access or opens FileChooser. Before each permission
 * request the host and request are parked in static fields, together with request code 31.
 * matchScore relies on matchesByPieces and the two word lists, while collectSettingPairs gathers
 * the rows being searched.
 */
package app.settings;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.action.ActionCatalog;
import app.action.ActionInfo;
import app.action.MapLaunchHelper;
import app.action.TriggerHub;
import app.action.WirelessHelper;
import app.dalrovo.StringConcatUtil;
import app.desktop.LayoutConfig;
import app.launcher.ActionRunnable3;
import app.launcher.AppUtils;
import app.launcher.ConditionPredicate;
import app.launcher.DialogClickListener;
import app.launcher.DialogShowListener;
import app.launcher.MultiTask;
import app.launcher.SwitchClickListener;
import app.launcher.UiUpdateTask;
import app.net.AppExecutors;
import app.ui.FlowLayout;
import app.ui.ThemeColors;
import app.ui.UiStyle;
import app.ui.WallpaperAdjust;
import app.ui.WallpaperRenderer;

import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.qcom.R;
import cn.elrerex.launcher.system.KeyMapService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly and serves purely
 * as a namespace.
 */
public abstract class ImagePicker {
    /**
     * Set together with pendingRequest just before requestPermissions is called with code 31;
     * permissionPending is reset to false at the same moment.
     */
    public static SettingsRowBuilder pendingHost;
    public static boolean permissionPending;
    public static PickRequest pendingRequest;
    /**
     * Matched with endsWith against names already lowercased, so every entry must stay lowercase
     * and keep its leading dot.
     */
    public static final String[] imageExtensions = {".jpg", ".jpeg", ".png", ".webp", ".bmp", ".gif", ".heic", ".heif"};
    public static final String[] videoExtensions = {".mp4", ".mkv", ".mov", ".webm", ".3gp", ".m4v", ".avi", ".ts"};
    public static final String[] mediaFolderNames = {"DCIM", "Pictures", "Download", "Movies", "Video", "壁纸", "wallpaper"};
    /**
     * Removed from the query in array order, so longer phrases come before their own substrings;
     * "在哪里" listed before "在哪" and "哪里" is stripped whole rather than leaving a stray character.
     */
    public static final String[] questionWords = {"在哪里", "怎么样", "怎么", "如何", "怎样", "在哪", "哪里", "一下", "的", "了", "吗", "呢"};
    /**
     * Stripped after the question words to produce an object-only candidate; two-character verbs
     * precede their single-character prefixes so "调整" is removed intact instead of leaving "整".
     */
    public static final String[] verbWords = {"调整", "调节", "设置", "修改", "调", "改", "换"};

    /**
     * Appends each row array by reference, in source order; the rows are not copied, so later
     * edits to a source row show up in the list.
     */
    public static void addAllPairs(ArrayList list, String[][] pairs) {
        for (String[] pair : pairs) {
            list.add(pair);
        }
    }

    /**
     * Wraps the task in a click listener on a tab-style button; only buttons after the first get
     * an 8dp left margin, so the first sits flush with the row edge.
     */
    public static void addSwitch(SettingsActivity activity, LinearLayout layout, String title, boolean initialState, Runnable task) {
        TextView button = UiStyle.createTabButton(activity, title, initialState, new RunnableClickListener(task, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        if (layout.getChildCount() > 0) {
            params.leftMargin = UiStyle.dpToPx(activity, 8.0f);
        }
        layout.addView(button, params);
    }

    /**
     * Hands the page opening to dialogHost.openPage, adapting the Consumer into its callback type.
     */
    public static void loadItems(SettingsRowBuilder rowBuilder, String function, Consumer consumer) {
        rowBuilder.dialogHost.openPage(function, new ConsumerCallback(consumer), false);
    }

    /**
     * Lists bonded devices as {address, name} pairs, using the address as the name when the name
     * is null or empty. When showSystemDefault is true an extra first row is prepended and the
     * listener is given offset 1 to map a tapped row back to the list. For example, with two
     * devices the rows are [any, dev0, dev1] and row 2 maps to devices.get(1).
     */
    public static void showBluetoothDevicePicker(SettingsRowBuilder rowBuilder, String title, boolean showSystemDefault, BiConsumer biConsumer) {
        Context context = rowBuilder.activity;
        Handler handler = TriggerHub.handler;
        ArrayList devices = new ArrayList();
        // Any failure while reading the adapter, such as a missing Bluetooth permission, is logged
        // and swallowed; the dialog still opens with whatever was collected, possibly nothing.
        try {
            BluetoothManager manager = context.getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter != null) {
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    String name = device.getName();
                    String address = device.getAddress();
                    if (name == null || name.isEmpty()) {
                        name = device.getAddress();
                    }
                    devices.add(new String[]{address, name});
                }
            }
        } catch (Throwable th) {
            AppUtils.logError("读已配对设备失败: ", th, "YecaiTrigger");
        }
        // Sized for the devices plus the optional leading "any device" row.
        String[] items = new String[devices.size() + (showSystemDefault ? 1 : 0)];
        if (showSystemDefault) {
            items[0] = "任意设备";
        }
        for (int i = 0; i < devices.size(); i++) {
            // Each label is the name on the first line and the address on the second.
            items[i + (showSystemDefault ? 1 : 0)] = ((String[]) devices.get(i))[1] + "\n" + ((String[]) devices.get(i))[0];
        }
        AlertDialog.Builder builder = rowBuilder.viewBuilder.createDialog().setTitle(title).setItems(items, new ChoiceDialogListener2(showSystemDefault, biConsumer, devices, showSystemDefault ? 1 : 0)).setNegativeButton("取消", null);
        // An empty device list still shows the dialog, with an explanatory message that also
        // points at the "any device" row when that row exists.
        if (devices.isEmpty()) {
            String message = "没读到已配对的设备：蓝牙没开，或者这台机器还没配对过。先在系统设置里配对一次";
            builder.setMessage(showSystemDefault ? message.concat("，或者选「任意设备」。") : message.concat("。"));
        }
        builder.show();
    }

    public static void openFilePicker(SettingsRowBuilder rowBuilder, PickRequest request) {
        SettingsActivity activity = rowBuilder.activity;
        // Records the built-in picker as the last-used source; showPickSourceDialog reads this key
        // to decide which option to list first.
        activity.getSharedPreferences("pick_file", 0).edit().putString("last", "builtin").apply();
        // mediaTypes is a bitmask where bit 1 means images and bit 2 means videos; a non-zero mask
        // goes through the media gallery path, while zero falls through to the plain file chooser.
        if (request.mediaTypes != 0) {
            ArrayList permissions = new ArrayList();
            // From API 33 each requested media type needs its own READ_MEDIA_* permission; older
            // releases need only the single legacy storage read permission.
            if (Build.VERSION.SDK_INT >= 33) {
                if ((request.mediaTypes & 1) != 0) {
                    permissions.add("android.permission.READ_MEDIA_IMAGES");
                }
                if ((request.mediaTypes & 2) != 0) {
                    permissions.add("android.permission.READ_MEDIA_VIDEO");
                }
            } else {
                permissions.add("android.permission.READ_EXTERNAL_STORAGE");
            }
            // Entries matched by the predicate are dropped; if none remain, the media load starts
            // at once without a permission request.
            permissions.removeIf(new ConditionPredicate(activity, 1));
            String[] permissionsArray = permissions.isEmpty() ? null : (String[]) permissions.toArray(new String[0]);
            if (permissionsArray != null) {
                // Host and request are parked in static fields before the asynchronous permission
                // request, which completes through the activity's result callback.
                pendingHost = rowBuilder;
                pendingRequest = request;
                permissionPending = false;
                activity.requestPermissions(permissionsArray, 31);
                return;
            }
            ActionRunnable3 action = new ActionRunnable3(12, rowBuilder, request);
            // Runs MediaLoader off the main thread for the requested types, and ImageResultHandler
            // receives its result along with the onPicked consumer and the fallback action.
            AppExecutors.runOnDownloadThread(new MediaLoader(request.mediaTypes, rowBuilder.activity), new ImageResultHandler(rowBuilder, request.mediaTypes, request.onPicked, action, 1), new CityQueryTask(rowBuilder, 0));
            return;
        }
        // uid % 100000 strips the per-user offset from the app UID, so a result of 1000 means the
        // process runs as the system UID on any user (1001000 → 1000). Only non-system apps on API
        // 30+ without all-files access must first send the user to the settings screen.
        boolean gotNeedAll = Build.VERSION.SDK_INT >= 30 && android.os.Process.myUid() % 100000 != 1000 && !Environment.isExternalStorageManager();
        String fileLabel = request.label;
        if (gotNeedAll) {
            // The positive button's listener is given the host, request and activity, so the pick
            // can carry on once access is granted.
            rowBuilder.viewBuilder.createDialog().setTitle("要开「所有文件访问」").setMessage("野菜自带的要直接读本机和 U 盘里的" + fileLabel + "，安卓 11 起得在系统设置里给野菜开「所有文件访问」。野菜只读你点选的那一个文件。开好返回这里就接着选。").setPositiveButton("去开", new DialogClickListener(rowBuilder, request, activity, 8)).setNegativeButton("取消", null).show();
            return;
        } else if (Build.VERSION.SDK_INT < 30 && android.os.Process.myUid() % 100000 != 1000 && activity.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != 0) {
            pendingHost = rowBuilder;
            pendingRequest = request;
            permissionPending = false;
            activity.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 31);
            return;
        } else {
            // Every check passed, so the built-in chooser opens directly with the request's label,
            // filter and callback.
            FileChooser.showFileChooser(rowBuilder, fileLabel, request.fileFilter, request.onPicked);
            return;
        }
    }

    /**
     * Concatenates the image and/or video extension lists selected by the bitmask; types 3 yields
     * all 16 extensions, images first, and 0 yields an empty array.
     */
    public static String[] mediaExtensionsFor(int types) {
        ArrayList list = new ArrayList();
        if ((types & 1) != 0) {
            list.addAll(Arrays.asList(imageExtensions));
        }
        if ((types & 2) != 0) {
            list.addAll(Arrays.asList(videoExtensions));
        }
        return (String[]) list.toArray(new String[0]);
    }

    /**
     * Draws a width×height preview of the wallpaper for the current theme. Mode "system" draws the
     * device wallpaper, and mode "music" blurs the given bitmap; any other mode string is handed
     * to decodeThumbnail as a wallpaper key.
     */
    public static Bitmap loadWallpaperThumbnail(SettingsActivity activity, LayoutConfig layoutConfig, Bitmap bitmap, int width, int height) {
        boolean isDark = UiStyle.themeConfig.isDark;
        ThemeColors colors = ThemeColors.fromSeed(layoutConfig.accent, isDark);
        String mode = WallpaperRenderer.getEffectiveMode(layoutConfig, isDark);
        if ("system".equals(mode)) {
            Bitmap result2 = null;
            try {
                Drawable result = WallpaperManager.getInstance(activity).getDrawable();
                // Drawables with no intrinsic size are skipped, so the method returns null for
                // them and on any exception.
                if (result != null && result.getIntrinsicWidth() > 0 && result.getIntrinsicHeight() > 0) {
                    Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // Center-crop scaling: the larger ratio makes the image cover the whole
                    // target. Example: a 200×100 target and a 1000×1000 drawable give scale
                    // max(0.2, 0.1) = 0.2, so the image is 200×200 with bounds top -50 and 50
                    // pixels cropped from top and bottom.
                    float scale = Math.max((float) width / result.getIntrinsicWidth(), (float) height / result.getIntrinsicHeight());
                    int w = Math.round(result.getIntrinsicWidth() * scale);
                    int h = Math.round(result.getIntrinsicHeight() * scale);
                    result.setBounds((width - w) / 2, (height - h) / 2, (width - w) / 2 + w, (height - h) / 2 + h);
                    result.draw(new Canvas(bmp));
                    result2 = bmp;
                }
            } catch (Throwable th) {
            }
            return result2;
        }
        if ("music".equals(mode)) {
            if (bitmap != null) {
                // wallMusicFit from the layout config chooses how the blurred image fills the
                // target.
                return WallpaperRenderer.createBlurredBitmap(bitmap, width, height, layoutConfig.wallMusicFit);
            }
            // With no bitmap to blur, music mode falls back to whichever wallpaper key the
            // renderer resolves for this config.
            mode = WallpaperRenderer.resolveWallpaperKey(activity, layoutConfig);
        }
        return decodeThumbnail(activity, mode, colors, width, height);
    }

    /**
     * Offers a choice between the system document picker and the built-in picker, provided one of
     * the two document intents has a usable handler; otherwise it goes straight to openFilePicker.
     */
    public static void showPickSourceDialog(SettingsRowBuilder rowBuilder, PickRequest request) {
        Context context = rowBuilder.activity;
        String mimeType = request.mimeType;
        boolean stillThere = app.action.FileChooser.externalAppLaunched;
        PackageManager packageManager = context.getPackageManager();
        Intent[] intents = app.action.FileChooser.buildDocumentIntents(mimeType, request.mimeTypes);
        // Reads exactly the first two entries of the intent array, trying them in order; the first
        // acceptable intent opens the dialog and returns.
        for (int i = 0; i < 2; i++) {
            Intent intent = intents[i];
            if (intent.resolveActivity(packageManager) == null) {
                continue;
            }
            List<ResolveInfo> list = null;
            try {
                // 65536 is PackageManager.MATCH_DEFAULT_ONLY; if the query throws, the list stays
                // null and the intent is accepted without the storage-access check.
                list = packageManager.queryIntentActivities(intent, 65536);
            } catch (RuntimeException e) {
            }
            if (list != null) {
                int canRead = 0;
                int cantRead = 0;
                for (ResolveInfo info : list) {
                    ActivityInfo activityInfo = info.activityInfo;
                    // Entries without activity info are counted on neither side, so an all-null or
                    // empty list leaves both counts at zero and the intent is kept.
                    if (activityInfo == null) {
                        continue;
                    }
                    if (app.action.FileChooser.hasStorageAccess(packageManager, activityInfo.packageName)) {
                        canRead++;
                    } else {
                        cantRead++;
                    }
                }
                // only pickers without storage access handle this intent: try the next one
                if (cantRead != 0 && canRead == 0) {
                    continue;
                }
            }
            // The system picker comes first only when the stored last source is exactly "system";
            // a missing key defaults to "builtin".
            boolean systemFirst = "system".equals(context.getSharedPreferences("pick_file", 0).getString("last", "builtin"));
            String namePart = request.label;
            String builtinLabel = "野菜自带：直接看本机和 U 盘里的".concat(namePart);
            String[] labels = new String[2];
            // The last-used source goes on top and is tagged as such; ChoiceDialogListener is
            // given systemFirst so it can map the tapped position back to a source.
            if (systemFirst) {
                labels[0] = "系统文件管理（上次用的）";
                labels[1] = builtinLabel;
            } else {
                labels[0] = StringConcatUtil.concat(builtinLabel, "（上次用的）");
                labels[1] = "系统文件管理";
            }
            // Before any source has ever been recorded, the built-in option stays first but
            // without the "last used" tag.
            if (!context.getSharedPreferences("pick_file", 0).contains("last")) {
                labels[0] = builtinLabel;
            }
            rowBuilder.viewBuilder.createDialog().setTitle("从哪里选".concat(namePart)).setItems(labels, new ChoiceDialogListener(systemFirst, rowBuilder, request)).setNegativeButton("取消", null).show();
            return;
        }
        openFilePicker(rowBuilder, request);
    }

    /**
     * initialValue is minutes since midnight, split into hour and minute wheels: 450 gives 07:30.
     * The caller reads the chosen time back from the returned {hours, minutes} pickers.
     */
    public static NumberPicker[] addTimePicker(Context context, LinearLayout parent, String title, int initialValue) {
        LinearLayout layout = new LinearLayout(context);
        // 16 is Gravity.CENTER_VERTICAL, which lines up the title, wheels and colon on one axis.
        layout.setGravity(16);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(16.0f);
        layout.addView(titleView, new LinearLayout.LayoutParams(UiStyle.dpToPx(context, 40.0f), -2));
        NumberPicker[] numberPickers = new NumberPicker[2];
        NumberPicker hoursPicker = new NumberPicker(context);
        numberPickers[0] = hoursPicker;
        hoursPicker.setMinValue(0);
        hoursPicker.setMaxValue(23);
        hoursPicker.setValue(initialValue / 60);
        hoursPicker.setFormatter(new TwoDigitFormatter(0));
        NumberPicker minutesPicker = new NumberPicker(context);
        numberPickers[1] = minutesPicker;
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(59);
        minutesPicker.setValue(initialValue % 60);
        minutesPicker.setFormatter(new TwoDigitFormatter(1));
        layout.addView(hoursPicker, new LinearLayout.LayoutParams(-2, UiStyle.dpToPx(context, 120.0f)));
        TextView colonView = new TextView(context);
        colonView.setText(" : ");
        colonView.setTextSize(18.0f);
        layout.addView(colonView);
        layout.addView(minutesPicker, new LinearLayout.LayoutParams(-2, UiStyle.dpToPx(context, 120.0f)));
        parent.addView(layout, new LinearLayout.LayoutParams(-1, -2));
        return numberPickers;
    }

    /**
     * Buttons are grouped by ActionInfo.group, and groups appear in the order they are first met
     * in items. The dialog is created before the buttons so each SwitchClickListener can be handed
     * the dialog instance along with the consumer and its item.
     */
    public static void showGroupedChoiceDialog(SettingsRowBuilder rowBuilder, String title, List items, String selectedKey, Consumer consumer) {
        LinearLayout container = new LinearLayout(rowBuilder.activity);
        container.setOrientation(1);
        Context context = rowBuilder.activity;
        int padding = UiStyle.dpToPx(context, 20.0f);
        int smallPadding = UiStyle.dpToPx(context, 8.0f);
        container.setPadding(padding, smallPadding, padding, UiStyle.dpToPx(context, 12.0f));
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(container, new FrameLayout.LayoutParams(-1, -2));
        AlertDialog.Builder dialogBuilder = rowBuilder.viewBuilder.createDialog().setTitle(title).setView(scrollView).setNegativeButton("取消", null);
        AlertDialog dialog = dialogBuilder.create();
        List catalog = ActionCatalog.actions;
        ArrayList sections = new ArrayList();
        Iterator iterator = items.iterator();
        // Collects distinct group names; List.contains keeps this linear per item, which is fine
        // for dialog-sized lists.
        while (iterator.hasNext()) {
            ActionInfo info = (ActionInfo) iterator.next();
            if (!sections.contains(info.group)) {
                sections.add(info.group);
            }
        }
        Iterator iterator2 = sections.iterator();
        while (iterator2.hasNext()) {
            String section = (String) iterator2.next();
            TextView sectionHeader = UiStyle.createBoldTextView(context, section, 13.0f, UiStyle.disabledColor);
            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, -2);
            // The first header gets a 4dp top gap and later headers 16dp, separating one group
            // from the previous one.
            headerParams.topMargin = UiStyle.dpToPx(context, container.getChildCount() == 0 ? 4.0f : 16.0f);
            headerParams.bottomMargin = UiStyle.dpToPx(context, 8.0f);
            container.addView(sectionHeader, headerParams);
            FlowLayout flowLayout = new FlowLayout(context, UiStyle.dpToPx(context, 8.0f), UiStyle.dpToPx(context, 8.0f));
            Iterator iterator3 = items.iterator();
            while (iterator3.hasNext()) {
                ActionInfo info = (ActionInfo) iterator3.next();
                // Every section rescans the full item list, keeping the original item order within
                // each group.
                if (info.group.equals(section)) {
                    // The button whose key equals selectedKey starts highlighted; a null
                    // selectedKey highlights nothing.
                    TextView button = UiStyle.createTabButton(context, info.label, info.key.equals(selectedKey), new SwitchClickListener(dialog, consumer, info));
                    flowLayout.addView(button);
                }
            }
            container.addView(flowLayout, new LinearLayout.LayoutParams(-1, -2));
        }
        dialog.show();
    }

    /**
     * Returns the file name for file: URIs that have a path; for other URIs it queries the
     * _display_name column. It returns null when there is no cursor, no row, a null column, or a
     * RuntimeException.
     */
    public static String resolveDisplayName(SettingsActivity activity, Uri uri) {
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            return new File(uri.getPath()).getName();
        }
        try {
            Cursor cursor = activity.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
            if (cursor != null) {
                // The cursor is closed on both the normal and the failing path, and an exception
                // from close is attached as suppressed to the original one, which is rethrown.
                try {
                    String result = (!cursor.moveToFirst() || cursor.isNull(0)) ? null : cursor.getString(0);
                    cursor.close();
                    return result;
                } catch (Throwable th) {
                    try {
                        cursor.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
            }
            if (cursor != null) {
                cursor.close();
                return null;
            }
        } catch (RuntimeException r3) {
        }
        return null;
    }

    // true if the keyword can be cut into pieces of at least two characters that all occur in the haystack
    public static boolean matchesByPieces(String keyword, String haystack) {
        // Keywords shorter than four characters never match by pieces, which keeps two- and
        // three-character queries from matching through scattered fragments.
        int len = keyword.length();
        if (len < 4) {
            return false;
        }
        // rem[i] is true when the first i characters of the keyword can be split into pieces of
        // two or more characters, each found somewhere in the haystack. Example: keyword "abcd"
        // with haystack "ab xcd" sets rem[2] from "ab", then rem[4] from "cd", so the result is
        // true.
        boolean[] rem = new boolean[len + 1];
        rem[0] = true;
        for (int i = 0; i < len; i++) {
            if (rem[i]) {
                for (int j = i + 2; j <= len; j++) {
                    // Skipping ends already marked reachable avoids repeating substring searches;
                    // pieces are consecutive and non-overlapping.
                    if (!rem[j] && haystack.contains(keyword.substring(i, j))) {
                        rem[j] = true;
                    }
                }
            }
        }
        return rem[len];
    }

    /**
     * Fills a diagonal linear gradient from the top-left to the bottom-right corner, with three
     * evenly spaced stops (null positions); isLight picks the palette.
     */
    public static Bitmap createGradientBitmap(int width, int height, boolean isLight) {
        // Clamping to at least 1×1 keeps createBitmap from throwing on zero or negative sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        int w = width;
        int h = height;
        paint.setShader(isLight ? new LinearGradient(0.0f, 0.0f, w, h, new int[]{-1185054, -2501173, -3553862}, null, Shader.TileMode.CLAMP) : new LinearGradient(0.0f, 0.0f, w, h, new int[]{-14009810, -15459562, -16118261}, null, Shader.TileMode.CLAMP));
        new Canvas(bitmap).drawRect(0.0f, 0.0f, width, height, paint);
        return bitmap;
    }

    /**
     * Records one key press and passes its code and name to biConsumer when the positive button is
     * tapped. The single-element arrays act as mutable holders shared by the dialog's key
     * listener, KeyMapService.remoteHandler and the button listener, and both capture paths
     * refresh the view through the same uiUpdateTask.
     */
    public static void showKeyCaptureDialog(SettingsRowBuilder rowBuilder, BiConsumer biConsumer) {
        LinearLayout container = new LinearLayout(rowBuilder.activity);
        container.setOrientation(1);
        Context context = rowBuilder.activity;
        container.setPadding(UiStyle.dpToPx(context, 20.0f), UiStyle.dpToPx(context, 12.0f), UiStyle.dpToPx(context, 20.0f), 0);
        TextView inactiveTextView = UiStyle.createBoldTextView(context, "请按一下那个键…", 20.0f, UiStyle.inactiveTextColor);
        // 17 is Gravity.CENTER for the prompt line.
        container.addView(inactiveTextView, AppUtils.gravityParams(inactiveTextView, 17, -1, -2));
        // The hint depends on whether the key-mapping service is connected, which decides which
        // kinds of keys can be captured.
        TextView hintTextView = UiStyle.createTextView(context, KeyMapService.isConnected() ? "方向盘、外接键盘、耳机上的键都可以。" : "按键映射服务还没开启，现在只能录到音量这类会送到当前窗口的键；保存后服务开启了再录一次会更准。", 13.0f, UiStyle.hintColor);
        LinearLayout.LayoutParams hintParams = AppUtils.gravityParams(hintTextView, 17, -1, -2);
        hintParams.topMargin = UiStyle.dpToPx(context, 10.0f);
        container.addView(hintTextView, hintParams);
        // Starts as code 0 with an empty name, so nothing is captured until a key arrives.
        int[] keyCodes = {0};
        String[] keyName = {""};
        AlertDialog dialog = rowBuilder.viewBuilder.createDialog().setTitle("改成哪个键").setView(container).setPositiveButton("用这个", new DialogClickListener(keyCodes, biConsumer, keyName, 9)).setNegativeButton("取消", null).create();
        UiUpdateTask uiUpdateTask = new UiUpdateTask(inactiveTextView, keyCodes, hintTextView, keyName, dialog, 4);
        KeyMapService.remoteHandler = new MultiTask(keyCodes, keyName, uiUpdateTask, 15);
        dialog.setOnKeyListener(new KeyCaptureListener(keyCodes, keyName, uiUpdateTask));
        dialog.setOnDismissListener(new KeyMapDismissListener());
        dialog.setOnShowListener(new DialogShowListener(dialog, 1));
        dialog.show();
    }

    // 0 = title match, 1 = subtitle, 2 = keywords, 3 = loose match, -1 = no match
    public static int matchScore(String query, String title, String subtitle, String keywords) {
        // The query is lowercased and stripped of all whitespace, and null counts as empty; an
        // empty query scores -1, so it never matches.
        String normalizedQuery = (query == null ? "" : query.toLowerCase(Locale.ROOT)).replaceAll("\\s+", "");
        if (normalizedQuery.isEmpty()) {
            return -1;
        }
        String str = title == null ? "" : title.toLowerCase(Locale.ROOT);
        String lowerSubtitle = subtitle == null ? "" : subtitle.toLowerCase(Locale.ROOT);
        String lowerKeywords = keywords == null ? "" : keywords.toLowerCase(Locale.ROOT);
        // Checks run from most to least specific, so a query found in the title scores 0 even if
        // it also appears in the keywords.
        if (str.contains(normalizedQuery)) {
            return 0;
        }
        // The subtitle is tried as-is and with whitespace removed, so "dark mode" in a subtitle
        // matches the query "darkmode".
        if (lowerSubtitle.contains(normalizedQuery) || lowerSubtitle.replaceAll("\\s+", "").contains(normalizedQuery)) {
            return 1;
        }
        if (lowerKeywords.contains(normalizedQuery)) {
            return 2;
        }
        // The fields are joined with spaces; since the query holds no whitespace, no piece can
        // span two fields.
        String haystack = str + " " + lowerSubtitle + " " + lowerKeywords;
        if (matchesByPieces(normalizedQuery, haystack)) {
            return 3;
        }
        // As a last resort, filler words and then verbs are removed to produce two shorter
        // candidates. Example: "怎么调亮度" becomes tail "调亮度" once "怎么" is removed, then objOnly "亮度"
        // once "调" is removed, which matches a title containing "亮度".
        String tail = normalizedQuery;
        for (String word : questionWords) {
            tail = tail.replace(word, "");
        }
        String objOnly = tail;
        for (String word2 : verbWords) {
            objOnly = objOnly.replace(word2, "");
        }
        String[] candidates = {tail, objOnly};
        for (String candidate : candidates) {
            // A candidate must keep at least two characters and differ from the full query, since
            // an unchanged query was already tested by every check above.
            if (candidate.length() >= 2 && !candidate.equals(normalizedQuery) && (str.contains(candidate) || lowerSubtitle.contains(candidate) || lowerSubtitle.replaceAll("\\s+", "").contains(candidate) || lowerKeywords.contains(candidate) || matchesByPieces(candidate, haystack))) {
                return 3;
            }
        }
        return -1;
    }

    /**
     * Flattens each page's search rows into one list in a fixed page order; the floating-map rows
     * are included only when MapLaunchHelper.isNotSystemUid returns true.
     */
    public static ArrayList collectSettingPairs() {
        ArrayList list = new ArrayList();
        addAllPairs(list, AccountSection.searchIndex);
        addAllPairs(list, BackupPage.presets);
        addAllPairs(list, DockSettingsPage.layoutSettings);
        addAllPairs(list, DockSettingsPage.dockSettings);
        addAllPairs(list, DockSettingsPage.quickbarSettings);
        addAllPairs(list, DockSettingsPage.gardenSettings);
        addAllPairs(list, DockSettingsPage.ballSettings);
        addAllPairs(list, DockSettingsPage.themeSettings);
        addAllPairs(list, WallpaperPanel.KEYWORDS);
        addAllPairs(list, FontSettingsPage.FONT_KEYWORDS);
        addAllPairs(list, LyricStyleSection.searchTerms);
        addAllPairs(list, DockSettingsPage.screenSettings);
        addAllPairs(list, DockSettingsPage.islandSettings);
        addAllPairs(list, DockSettingsPage.widgetStyleItems);
        addAllPairs(list, DockSettingsPage.weatherSettings);
        addAllPairs(list, LyricsSettingsPage.SEARCH_ENTRIES);
        addAllPairs(list, PetSettingsPanel.PET_PRESETS);
        addAllPairs(list, DockSettingsPage.windowItems);
        addAllPairs(list, DockSettingsPage.touchSettings);
        addAllPairs(list, KeymapTaskPage.taskLabels);
        addAllPairs(list, KeymapTaskPage.keymapLabels);
        addAllPairs(list, VoiceSettingsPage.SEARCH_TERMS);
        addAllPairs(list, DalroVoPage.ENTRIES);
        addAllPairs(list, SetupPage.systemEntries);
        addAllPairs(list, SetupPage.permissionEntries);
        addAllPairs(list, ToolsSettingsPage.SEARCH_ENTRIES);
        addAllPairs(list, AboutSettingsPage.SEARCH_ENTRIES);
        addAllPairs(list, HelpPage.searchIndex);
        if (MapLaunchHelper.isNotSystemUid()) {
            addAllPairs(list, DockSettingsPage.floatingMapItems);
        }
        return list;
    }

    /**
     * Builds one row with a label, a seek bar, a minus button, a value label and a plus button.
     * value[0] is the shared current value, read and written by the seek bar listener, both
     * buttons and updateCurrent, and intConsumer receives changes.
     */
    public static void addSliderRow(SettingsRowBuilder rowBuilder, String title, int initialValue, int minValue, int maxValue, String suffix, IntConsumer intConsumer) {
        SettingsUiBuilder viewBuilder = rowBuilder.viewBuilder;
        ViewGroup rowView = viewBuilder.newRow();
        int textColor = UiStyle.disabledColor;
        int[] value = new int[1];
        SettingsActivity activity = rowBuilder.activity;
        TextView labelView = UiStyle.createTextView(activity, title, 15.0f, textColor);
        rowView.addView(labelView, viewBuilder.labelParams());
        SeekBar seekBar = new SeekBar(activity);
        // setMin is only available from API 26; the initial progress is clamped into [minValue,
        // maxValue] so an out-of-range saved value still shows.
        seekBar.setMin(minValue);
        seekBar.setMax(maxValue);
        seekBar.setProgress(Math.max(minValue, Math.min(maxValue, initialValue)));
        UiStyle.styleSeekBar(seekBar);
        rowView.addView(seekBar, new LinearLayout.LayoutParams(0, UiStyle.dpToPx(activity, 48.0f), 1.0f));
        TextView percentView = UiStyle.createBoldTextView(activity, seekBar.getProgress() + suffix, 15.0f, UiStyle.inactiveTextColor);
        percentView.setGravity(17);
        value[0] = seekBar.getProgress();
        UiUpdateTask updateCurrent = new UiUpdateTask(percentView, value, suffix, seekBar, intConsumer, 3);
        int iconColor = UiStyle.inactiveTextColor;
        FrameLayout minusBtn = UiStyle.createIconButton(rowBuilder.activity, R.drawable.ic_minus, iconColor, 40, 20, null);
        int iconColor2 = UiStyle.inactiveTextColor;
        FrameLayout plusBtn = UiStyle.createIconButton(rowBuilder.activity, R.drawable.ic_plus, iconColor2, 40, 20, null);
        minusBtn.setContentDescription(title.concat("减 1"));
        plusBtn.setContentDescription(title.concat("加 1"));
        // Each button gets the shared holder, the range end on its side and the refresh task;
        // bindPressAction attaches the press handling.
        SettingsUiBuilder.bindPressAction(minusBtn, new BoundedCounterTask(value, minValue, updateCurrent, 0));
        SettingsUiBuilder.bindPressAction(plusBtn, new BoundedCounterTask(value, maxValue, updateCurrent, 1));
        rowView.addView(minusBtn, viewBuilder.leftMarginParams(4));
        // The value label's width is reserved for the widest text, maxValue plus suffix plus 8dp
        // and never below 56dp, so the row doesn't shift while the number changes. Example: max
        // 100 with suffix "%" reserves the width of "100%".
        int minW = Math.round(percentView.getPaint().measureText(maxValue + suffix) + UiStyle.dpToPx(activity, 8.0f));
        rowView.addView(percentView, new LinearLayout.LayoutParams(Math.max(UiStyle.dpToPx(activity, 56.0f), minW), -2));
        rowView.addView(plusBtn, new LinearLayout.LayoutParams(-2, -2));
        seekBar.setOnSeekBarChangeListener(new ProgressValueListener(value, percentView, suffix, intConsumer));
        LinearLayout.LayoutParams topMargin = viewBuilder.topMarginParams(4);
        rowBuilder.container.addView(rowView, topMargin);
    }

    /**
     * Turns a wallpaper key into a width×height bitmap. A null or "none" key gives a plain
     * background-colored fill, a key backed by a file is decoded and fitted, and any other key is
     * rendered as a numbered preset. A file that is missing or can't be decoded returns null.
     */
    public static Bitmap decodeThumbnail(SettingsActivity activity, String key, ThemeColors colors, int width, int height) {
        if (key != null && !"none".equals(key)) {
            File file = WallpaperRenderer.getWallpaperFile(activity, key, colors.isDark);
            int sampleSize = 1;
            if (file != null) {
                if (!file.exists()) {
                    return null;
                }
                // Decodes only the header to learn the image size without allocating pixels; if
                // decoding fails, outWidth is -1, the loop below stops at once and the full decode
                // returns null.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), bounds);
                // largest power-of-two sample size that still covers the target size
                while (true) {
                    // Example: a 4000×3000 file for a 500×400 target goes from sample 2
                    // (2000×1500) to 4 (1000×750), then stops, because at 8 the height 375 < 400;
                    // it decodes at 1000×750.
                    int outWidth = bounds.outWidth;
                    int next = sampleSize * 2;
                    if (outWidth / next < width || bounds.outHeight / next < height) {
                        break;
                    }
                    sampleSize = next;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                Bitmap decoded = BitmapFactory.decodeFile(file.getPath(), options);
                if (decoded == null) {
                    return null;
                }
                WallpaperAdjust adjust = WallpaperRenderer.loadAdjust(activity, key);
                Bitmap fitted;
                // With no saved adjustment, the image is center-cropped ("cover", focus 0.5/0.5,
                // scale 1).
                if (adjust == null) {
                    fitted = WallpaperRenderer.fitBitmap(decoded, width, height, "cover", 0.5f, 0.5f, 1.0f);
                } else {
                    fitted = WallpaperRenderer.fitBitmap(decoded, width, height, adjust.mode, adjust.focusX, adjust.focusY, adjust.scale);
                }
                // The intermediate bitmap is recycled only when fitBitmap returned a different
                // object; recycling the returned bitmap would break the result.
                if (fitted != decoded) {
                    decoded.recycle();
                }
                return fitted;
            }
            int presetIndex = 0;
            try {
                // 58 is the ':' character, so the preset index is the text after the first colon,
                // such as "preset:3" → 3. Without a colon, indexOf gives -1 and the whole key is
                // parsed; any parse failure falls back to preset 0.
                presetIndex = Integer.parseInt(key.substring(key.indexOf(58) + 1));
            } catch (Exception e) {
            }
            return WallpaperRenderer.createPresetBitmap(presetIndex, colors, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colors.backgroundColor);
        return bitmap;
    }

    /**
     * Shows one toggle button per label, with states[i] as its initial state. Each
     * MultiClickListener receives the shared states array, its index and a holder for its own
     * button, which is filled in after the listener is constructed; onConfirm runs only from the
     * positive button.
     */
    public static void showCheckboxDialog(SettingsRowBuilder rowBuilder, String title, String[] labels, boolean[] states, Runnable onConfirm) {
        LinearLayout container = new LinearLayout(rowBuilder.activity);
        container.setOrientation(1);
        Context context = rowBuilder.activity;
        container.setPadding(UiStyle.dpToPx(context, 20.0f), UiStyle.dpToPx(context, 8.0f), UiStyle.dpToPx(context, 20.0f), UiStyle.dpToPx(context, 12.0f));
        TextView hintView = UiStyle.createTextView(context, "点一下亮起就显示，再点一下灭掉就不显示。", 13.0f, UiStyle.disabledColor);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
        hintParams.bottomMargin = UiStyle.dpToPx(context, 12.0f);
        container.addView(hintView, hintParams);
        FlowLayout buttonsContainer = new FlowLayout(context, UiStyle.dpToPx(context, 8.0f), UiStyle.dpToPx(context, 8.0f));
        for (int i = 0; i < labels.length; i++) {
            TextView[] ref = new TextView[1];
            ref[0] = UiStyle.createTabButton(context, labels[i], states[i], new MultiClickListener(states, i, ref, 1));
            buttonsContainer.addView(ref[0]);
        }
        container.addView(buttonsContainer, new LinearLayout.LayoutParams(-1, -2));
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(container, new FrameLayout.LayoutParams(-1, -2));
        rowBuilder.viewBuilder.createDialog().setTitle(title).setView(scrollView).setPositiveButton("确定", new RunnableClickListener2(onConfirm, 0)).setNegativeButton("取消", null).show();
    }

    /**
     * Depth-limited recursive scan that appends MediaItem entries for image or video files to
     * results. It stops once max entries exist or when uptimeMillis passes deadline; the deadline
     * is checked only on entry to each directory, so a single large folder is always listed to the
     * end or to max.
     */
    public static void scanMediaFiles(File file, int depth, boolean isVideo, HashSet seenPaths, ArrayList results, int max, long deadline, String forceCategory) {
        File[] files;
        if (results.size() >= max || SystemClock.uptimeMillis() > deadline) {
            return;
        }
        try {
            // listFiles returns null for unreadable or non-directory paths, and a
            // SecurityException is treated the same: that branch is silently skipped.
            files = file.listFiles();
            if (files == null) {
                return;
            }
        } catch (SecurityException e) {
            return;
        }
        String[] exts = isVideo ? videoExtensions : imageExtensions;
        for (File child : files) {
            if (results.size() >= max) {
                return;
            }
            String name = child.getName();
            // Hidden entries (leading dot) are skipped, both files and folders.
            if (!name.startsWith(".")) {
                if (!child.isDirectory()) {
                    String lower = name.toLowerCase(Locale.ROOT);
                    boolean match = false;
                    for (String ext : exts) {
                        if (lower.endsWith(ext)) {
                            match = true;
                        }
                    }
                    // Zero-length files are ignored, and seenPaths, shared across the whole
                    // recursion and across calls, keeps a file reached by two routes from being
                    // added twice.
                    if (match && child.length() > 0 && !seenPaths.contains(child.getAbsolutePath())) {
                        seenPaths.add(child.getAbsolutePath());
                        // Only the top-level call can force a category; nested calls pass null, so
                        // deeper files are categorised by the name of their immediate parent
                        // folder.
                        String cat = forceCategory != null ? forceCategory : file.getName();
                        results.add(new MediaItem(Uri.fromFile(child), name, cat, isVideo, child, child.lastModified()));
                    }
                } else if (depth > 0 && !"Android".equals(name) && !"LOST.DIR".equals(name)) {
                    scanMediaFiles(child, depth - 1, isVideo, seenPaths, results, max, deadline, null);
                }
            }
        }
    }

    /**
     * Builds the network list from saved SSIDs, optionally preceded by a "currently connected" row
     * and always followed by a manual-entry row. InstallChoiceListener is given showCurrent,
     * savedList and currentSsid so it can map a tapped position back to a network.
     */
    public static void showWifiChooser(SettingsRowBuilder rowBuilder, String title, boolean showCurrent, Consumer consumer) {
        ArrayList savedList;
        // Before Android 10, as judged by WirelessHelper, saved networks come from
        // WifiManager.getConfiguredNetworks; from then on they are read from the helper content
        // provider, and only when the permission level is 2.
        boolean needLocation = WirelessHelper.isAndroid10OrLater();
        Context context = rowBuilder.activity;
        if (!needLocation) {
            savedList = new ArrayList();
            try {
                WifiManager wifiManager = context.getApplicationContext().getSystemService(WifiManager.class);
                if (wifiManager != null) {
                    List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                    if (configuredNetworks != null) {
                        for (WifiConfiguration config : configuredNetworks) {
                            // SSIDs go through cleanSsid before the empty check and
                            // de-duplication, keeping the first occurrence order.
                            String ssid = WirelessHelper.cleanSsid(config.SSID);
                            if (!ssid.isEmpty() && !savedList.contains(ssid)) {
                                savedList.add(ssid);
                            }
                        }
                    }
                }
            } catch (Throwable th) {
                AppUtils.logError("读保存的网络失败: ", th, "YecaiNet");
            }
        } else {
            savedList = new ArrayList();
            if (WirelessHelper.getPermissionLevel(context) == 2) {
                try {
                    Cursor cursor = context.getContentResolver().query(WirelessHelper.WIFI_URI, null, null, null, null);
                    if (cursor != null) {
                        try {
                            int ssidCol = cursor.getColumnIndex("ssid");
                            // Rows with a null or empty ssid are skipped; the cursor is closed on
                            // both paths, and an exception from close is attached as suppressed to
                            // the original one.
                            while (cursor.moveToNext()) {
                                String ssid2 = cursor.getString(ssidCol);
                                if (ssid2 != null && !ssid2.isEmpty() && !savedList.contains(ssid2)) {
                                    savedList.add(ssid2);
                                }
                            }
                            cursor.close();
                        } catch (Throwable th) {
                            try {
                                cursor.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                            throw th;
                        }
                    } else if (cursor != null) {
                        cursor.close();
                    }
                } catch (Throwable th3) {
                    AppUtils.logError("读助手的 WIFI 列表失败: ", th3, "YecaiNet");
                }
            }
        }
        // currentSsid is used with isEmpty and equals, so the helper is expected to return a
        // non-null string; an empty value leaves the current-network row without a name.
        String currentSsid = WirelessHelper.getWifiSsid(context);
        ArrayList items = new ArrayList();
        if (showCurrent) {
            StringBuilder label = new StringBuilder("现在连着的那个");
            items.add(label.append(currentSsid.isEmpty() ? "" : AppUtils.concat("（", currentSsid, "）")).toString());
        }
        Iterator it = savedList.iterator();
        while (it.hasNext()) {
            String ssid3 = (String) it.next();
            // The saved network matching the current connection is tagged as connected; the stored
            // SSID list itself is left unchanged.
            items.add(ssid3.equals(currentSsid) ? ssid3.concat("（正连着）") : ssid3);
        }
        items.add("手动输入网络名…");
        AlertDialog.Builder builder = rowBuilder.viewBuilder.createDialog().setTitle(title).setItems((CharSequence[]) items.toArray(new String[0]), new InstallChoiceListener(showCurrent, consumer, savedList, rowBuilder, currentSsid)).setNegativeButton("取消", null);
        if (savedList.isEmpty()) {
            int lvl = WirelessHelper.getPermissionLevel(context);
            // The message for an empty list depends on the cause: on Android 10+ a permission
            // level of 0 means the helper app is missing, any other level below 2 means its
            // location access is insufficient, and otherwise the device simply has no readable
            // saved networks.
            String str = WirelessHelper.isAndroid10OrLater() && lvl != 2 ? lvl == 0 ? "普通版要先在「系统与工具 → 车机工具」里装「野菜连接助手」才读得到保存过的网络。可以先手动输入网络名。" : "野菜连接助手的定位要开成「始终允许」才读得到保存过的网络（打开它照说明改）。可以先手动输入网络名。" : "没读到本机保存过的网络：看看系统的定位开关开了没，或者这台机器还没连过任何 WIFI。可以手动输入网络名。";
            builder.setMessage(str);
        }
        builder.show();
    }
}
