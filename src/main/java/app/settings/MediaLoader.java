/*
 * Background work and result handling whose behaviour depends on mode. In mode 0, run gathers
 * image and video entries for a settings activity; in other modes it sets or clears forced
 * resizing through ResizeCompat. In mode 2, accept reports that resize result on a dock page; in
 * other modes it applies a decoded bitmap and aspect ratio to an ImageFadeView.
 */
package app.settings;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import app.action.MapLaunchHelper;
import app.launcher.AnimatorUpdateDispatcher;
import app.launcher.SortComparator;
import app.net.BackgroundTask;
import app.net.ResultCallback;
import app.shell.ResizeCompat;
import cn.elrerex.launcher.SettingsActivity;
import launcher.ui.ImageFadeView;

public final class MediaLoader implements BackgroundTask, ResultCallback {
    public final int mode;
    /**
     * Bit flags in mode 0 (1 images, 2 videos), the on/off switch for resizing, or the request
     * token compared against an image view.
     */
    public final int flags;
    /**
     * Settings activity, dock page or image view, cast according to mode.
     */
    public final Object context;

    /**
     * Shorthand for mode 0 with a settings activity.
     */
    public MediaLoader(int flags, SettingsActivity activity) {
        this.mode = 0;
        this.flags = flags;
        this.context = activity;
    }

    public MediaLoader(Object context, int flags, int mode) {
        this.mode = mode;
        this.context = context;
        this.flags = flags;
    }

    @Override
    public void accept(Object result) {
        int flags = this.flags;
        Object ctx = context;
        switch (mode) {
            case 2: {
                Boolean ok = (Boolean) result;
                SettingsRowBuilder page = (DockSettingsPage) ctx;
                Activity activity = page.activity;
                // Results that arrive after the activity is finishing or destroyed are dropped.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // Failure wording depends on isSystemUid. On SDK 27 or 28, success shows a
                    // restart notice for either state; on other versions only turning it on shows
                    // a message, and turning it off shows none.
                    if (!ok) page.showMessage(MapLaunchHelper.isSystemUid() ? "\u6ca1\u6709\u6743\u9650\u4fee\u6539" : "\u6539\u4e0d\u4e86\uff1a\u8981\u8fde\u7740 Shizuku");
                    else if (MapLaunchHelper.isSdk27Or28()) page.showMessage(flags == 1 ? "\u5df2\u6253\u5f00\uff0c\u91cd\u542f\u4e00\u6b21\u8f66\u673a\u540e\u751f\u6548" : "\u5df2\u5173\u95ed\uff0c\u91cd\u542f\u4e00\u6b21\u8f66\u673a\u540e\u751f\u6548");
                    else if (flags == 1) page.showMessage("\u5df2\u6253\u5f00\u3002\u6253\u4e0d\u8fdb\u7a97\u53e3\u7684\u5e94\u7528\u70b9\u4e00\u4e0b\u300c\u91cd\u65b0\u8f7d\u5165\u300d");
                    // The page is refreshed whether or not the change succeeded, as long as the
                    // activity is alive.
                    page.refreshActivity();
                }
                break;
            }
            default: {
                Object[] os = (Object[]) result;
                ImageFadeView view = (ImageFadeView) ctx;
                // Ignore results for a request that has since been replaced
                if (flags == view.token && os != null) {
                    // A fade-in happens only when the view had no bitmap yet, so replacing one
                    // image with another shows at once.
                    int wasEmpty = view.bitmap == null ? 1 : 0;
                    view.bitmap = (Bitmap) os[0];
                    view.ratio = (Float) os[1];
                    view.measure();
                    ValueAnimator running = view.fadeAnimator;
                    // Any fade still running is cancelled before the new bitmap is shown.
                    if (running != null) running.cancel();
                    // The fade runs from 0 to 1 over 220 ms only if animators are enabled and the
                    // view is shown; otherwise alpha jumps straight to 1.
                    if (wasEmpty != 0 && ValueAnimator.areAnimatorsEnabled() && view.isShown()) {
                        view.fadeAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
                        view.fadeAnimator.setDuration(220L);
                        view.fadeAnimator.addUpdateListener(new AnimatorUpdateDispatcher(view, 6));
                        view.fadeAnimator.start();
                    } else view.alpha = 1.0F;
                    view.invalidate();
                    // onLoaded runs after every accepted result, faded or not.
                    Runnable callback = view.onLoaded;
                    if (callback != null) callback.run();
                }
                break;
            }
        }
    }

    @Override
    public Object run() {
        Object ctx = context;
        boolean fallback = false;
        int flags = this.flags;
        switch (mode) {
            case 0: {
                // Media store entries first, then a time-limited scan of common folders and removable volumes
                Context context = (SettingsActivity) ctx;
                ArrayList result = new ArrayList();
                HashSet seenPaths = new HashSet();
                boolean[] videoFlags = {false, true};
                // Index 0 handles images (flag bit 1) and index 1 handles videos (bit 2); e.g.
                // flags 3 collects both, images first.
                for (int index = 0; index < 2; index++) {
                    boolean isVideo = videoFlags[index];
                    if (((isVideo ? 2 : 1) & flags) != 0) {
                        Uri uri;
                        if (isVideo) uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        else uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        String[] projection = {"_id", "_display_name", "bucket_display_name", "_size", "_data"};
                        ArrayList pageItems = new ArrayList();
                        try {
                            // Only rows with a positive size are queried, newest modification
                            // first.
                            Cursor cursor = context.getContentResolver().query(uri, projection, "_size > 0", null, "date_modified DESC");
                            if (cursor == null) {
                                if (cursor != null) cursor.close();
                            } else {
                                try {
                                    // At most 600 store rows are read per media type.
                                    while (cursor.moveToNext() && pageItems.size() < 600) {
                                        long id = cursor.getLong(0);
                                        String name = cursor.getString(1);
                                        String bucket = cursor.getString(2);
                                        String data = cursor.getString(4);
                                        // Every store file path is added to seenPaths, which is
                                        // then passed to the scans below.
                                        if (data != null) seenPaths.add(data);
                                        MediaItem item;
                                        pageItems.add(item = new MediaItem(
                                                ContentUris.withAppendedId(uri, id),
                                                name == null ? "" : name,
                                                bucket != null && !bucket.isEmpty() ? bucket : "其他",
                                                isVideo, null, 0L
                                        ));
                                    }
                                } catch (Throwable e) {
                                    // A failure while reading closes the cursor, keeps any close
                                    // error as suppressed, and rethrows; a RuntimeException is
                                    // then swallowed below, so rows read before it are kept.
                                    try {
                                        cursor.close();
                                    } catch (Throwable e1) {
                                        e.addSuppressed(e1);
                                    }
                                    throw e;
                                }
                                cursor.close();
                            }
                        } catch (RuntimeException ignored) {
                        }
                        result.addAll(pageItems);
                        // The scans share what is left of the 600 budget, e.g. 550 store rows
                        // leave 50.
                        int remaining = 600 - pageItems.size();
                        ArrayList scanned = new ArrayList();
                        // One 4-second deadline covers all scans for this media type.
                        long deadline = SystemClock.uptimeMillis() + 4000L;
                        File externalStorageDirectory = Environment.getExternalStorageDirectory();
                        String[] folderNames = ImagePicker.mediaFolderNames;
                        // The first 7 folder names are scanned, each passing 3 and no label.
                        for (int j = 0; j < 7; j++) {
                            String folder = folderNames[j];
                            ImagePicker.scanMediaFiles(new File(externalStorageDirectory, folder), 3, isVideo, seenPaths, scanned, remaining, deadline, null);
                        }
                        // The storage root itself is then scanned, passing 0 and a fixed label.
                        ImagePicker.scanMediaFiles(externalStorageDirectory, 0, isVideo, seenPaths, scanned, remaining, deadline, "本机");
                        File[] files = new File("/storage").listFiles();
                        if (files != null) {
                            for (File file : files) {
                                String name = file.getName();
                                // Every other /storage entry except emulated and self is scanned
                                // with a volume label.
                                if (!"emulated".equals(name) && !"self".equals(name))
                                    ImagePicker.scanMediaFiles(file, 3, isVideo, seenPaths, scanned, remaining, deadline, "U 盘");
                            }
                        }
                        // Scanned items are sorted and appended after the store rows, so store
                        // entries come first within each type.
                        scanned.sort(new SortComparator(7));
                        result.addAll(scanned);
                    }
                }
                return result;
            }
            default: {
                // Resizing is forced only when flags is 1; any other value clears it.
                boolean force = flags == 1 ? true : fallback;
                return ResizeCompat.setForceResizable((Context) ctx, force);
            }
        }
    }
}
