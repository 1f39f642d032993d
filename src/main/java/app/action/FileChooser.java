/*
 * Launches document-picking intents while keeping apps that cannot read storage out of the choice.
 * buildDocumentIntents makes the OPEN_DOCUMENT and GET_CONTENT variants. startChooser resolves the
 * intent and sorts candidate activities with hasStorageAccess. It then starts the intent
 * unchanged, wraps it in a chooser with exclusions, aims it at the single allowed component, or
 * refuses. A successful start updates the static lastLaunchAt and externalAppLaunched fields.
 */
package app.action;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.SystemClock;

import cn.elrerex.launcher.SettingsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** 挑文件：构造 Intent，并把读不了存储的 app 从选择器里排掉。 */
public abstract class FileChooser {

    /**
     * Packages that pass hasStorageAccess without any check and never set externalAppLaunched.
     */
    public static final HashSet fileManagerPackages = new HashSet(
            Arrays.asList("com.android.documentsui",
                    "com.google.android.documentsui"));

    /** 上次启动挑文件的时刻（elapsedRealtime）。没启动过是 0。 */
    public static long lastLaunchAt;
    /** 最近一次挑文件，是不是可能交给系统文件管理器以外的 app 接的。 */
    public static boolean externalAppLaunched;

    public static boolean hasStorageAccess(PackageManager packageManager, String packageName) {
        // A null package name counts as allowed.
        if (packageName == null || fileManagerPackages.contains(packageName)) return true;
        // 查权限
        String[] permissions;
        // From API 33 the media read permissions are checked as well; any one granted permission
        // is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{
                    android.Manifest.permission.READ_MEDIA_IMAGES,
                    android.Manifest.permission.READ_MEDIA_VIDEO,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.MANAGE_EXTERNAL_STORAGE,
            };
        } else {
            permissions = new String[]{
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.MANAGE_EXTERNAL_STORAGE,
            };
        }
        for (final String permission : permissions) {
            try {
                if (packageManager.checkPermission(permission, packageName)
                        == PackageManager.PERMISSION_GRANTED) return true;
            } catch (RuntimeException e) {
                // 查不出来就放过
                return true;
            }
        }
        return false;
    }

    /** 构造 OPEN_DOCUMENT 和 GET_CONTENT 两个挑文件的 Intent。 */
    public static Intent[] buildDocumentIntents(String mimeType, String[] mimeTypes) {
        final var openDocument = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeType)
                .putExtra("android.content.extra.SHOW_ADVANCED", true);
        final var getContent = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(mimeType);
        // With null only mimeType filters; otherwise both intents get the same list.
        if (mimeTypes != null) {
            openDocument.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            getContent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        return new Intent[]{openDocument, getContent};
    }

    /**
     * 启动挑文件：读不了存储的 app 从选择器里排掉；只剩一个读得了的就直接交给它；全都读不了就不启动。
     */
    public static boolean startChooser(SettingsActivity activity, Intent intent, int requestCode) {
        final var packageManager = activity.getPackageManager();
        final var target = intent.resolveActivity(packageManager);
        // If no activity can handle the intent at all, nothing is launched and false is returned.
        if (target == null) return false;
        List<ResolveInfo> resolves;
        try {
            resolves = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (RuntimeException e) {
            // A failed query gives an empty list, which leads to mode 0, so the intent is started
            // unchanged.
            resolves = Collections.emptyList();
        }
        final var allowed = new ArrayList<ComponentName>();
        final var exclude = new ArrayList<ComponentName>();
        for (final var r : resolves) {
            if (r.activityInfo == null) continue;
            final var cn = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
            (hasStorageAccess(packageManager, r.activityInfo.packageName) ? allowed : exclude).add(cn);
        }
        // 0：全都读得了；1：全都读不了；2：只有一个读得了；3：有的读得了有的读不了
        final int excludeMode = exclude.isEmpty() ? 0 : allowed.isEmpty() ? 1 : allowed.size() == 1 ? 2 : 3;
        // Mode 0 has no case, so the original intent is started as is.
        switch (excludeMode) {
            case 3 -> intent = Intent.createChooser(intent, "选择文件")
                    .putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, exclude.toArray(new ComponentName[0]));
            // The intent is copied before setComponent, so the caller's intent object keeps no
            // component.
            case 2 -> intent = new Intent(intent).setComponent(allowed.get(0));
            case 1 -> {
                exclude.toString();
                return false;
            }
        }
        try {
            activity.startActivityForResult(intent, requestCode);
            // The timestamp and flag are set only after startActivityForResult returns without
            // throwing.
            lastLaunchAt = SystemClock.elapsedRealtime();
            externalAppLaunched = false;
            // 接得住的 app 里有系统文件管理器以外的，记一笔
            for (final var cn : allowed)
                if (!fileManagerPackages.contains(cn.getPackageName())) externalAppLaunched = true;
            // With no classified handlers, the resolved target decides instead; neither a
            // file-manager package nor the "android" package counts as external.
            if (allowed.isEmpty())
                externalAppLaunched = !fileManagerPackages.contains(target.getPackageName())
                        && !"android".equals(target.getPackageName());
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            // These two launch failures turn into a false result instead of propagating.
            return false;
        }
    }
}
