/*
 * Builds a best-effort diagnostic JSON describing the device's boot animation: where it could
 * live, which file is in use, what that ZIP holds, the display size, orientation properties and
 * any root tooling. buildInfo drives everything. It reads the boot animation binaries into a
 * PathCollector, turns the collector's directories and names into an ordered candidate list, picks
 * the live file from that list and then inspects only that file. getCachedInfo keeps one shared
 * result in the static fields and rebuilds it at most every ten minutes.
 */
package app.dalrovo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描设备上各启动动画可能存放的位置，生成诊断 JSON。
 */
public abstract class BootAnimationProbe {

    /**
     * Shared cache for getCachedInfo, read and written under the class lock; setting it to null
     * forces the next call to rebuild.
     */
    public static JSONObject cachedInfo;
    /**
     * Stored as elapsedRealtime, so wall-clock changes do not affect expiry.
     */
    public static long cachedAt;

    /** 生成（或复用 10 分钟内的）诊断信息。 */
    public static synchronized JSONObject getCachedInfo(Context context) {
        long now = SystemClock.elapsedRealtime();
        // The 600_000 ms window is ten minutes; the check is strict, so a result exactly 600000 ms
        // old is still reused.
        if (cachedInfo == null || now - cachedAt > 600_000) {
            cachedInfo = buildInfo(context);
            cachedAt = now;
        }
        return cachedInfo;
    }

    /**
     * Any exception ends the build early, and the keys already put are returned as they are, so
     * callers may receive a partial object.
     */
    public static JSONObject buildInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            info.put("v", 1);
            PathCollector binDirs = new PathCollector(0);
            // This is the collector's own set, not a copy, so it holds whatever addFromBinary adds
            // in the loop below.
            Set<String> dataPaths = binDirs.dataPaths;
            for (String binary : BOOT_ANIMATION_BINARIES) {
                // readFileBytes yields null for a missing or unreadable binary, and that null is
                // passed straight to addFromBinary.
                binDirs.addFromBinary(readFileBytes(binary));
            }
            info.put("bin_dirs", new JSONArray(binDirs.dirs));
            info.put("data_paths", new JSONArray(dataPaths));

            ArrayList<String> candidates = collectAnimationPaths(binDirs);
            JSONArray files = new JSONArray();
            String live = "";
            // Candidates are walked in priority order; missing ones are left out, but existing
            // unreadable ones are still listed with readable=false.
            for (String candidate : candidates) {
                File file = new File(candidate);
                if (!file.exists()) {
                    continue;
                }
                files.put(new JSONObject()
                        .put("path", candidate)
                        .put("size", file.length())
                        .put("readable", file.canRead()));
                // 第一个可读且为普通文件的候选即视为当前生效的动画
                if (live.isEmpty() && file.canRead() && file.isFile()) {
                    live = candidate;
                }
            }
            info.put("files", files);
            info.put("live", live);

            // For example /product/media/bootanimation.zip becomes
            // /product/media/bootanimation-dark.zip; a live path without that name is unchanged
            // and is rejected by the equals check below.
            String dark = live.isEmpty() ? "" : live.replace("bootanimation.zip", "bootanimation-dark.zip");
            if (dark.equals(live) || !new File(dark).isFile()) {
                dark = "";
            }
            info.put("dark", dark);
            info.put("zip", live.isEmpty() ? new JSONObject() : readZipInfo(live));
            info.put("display", buildDisplayInfo(context));
            JSONObject orient = new JSONObject();
            for (String key : ORIENTATION_PROPERTIES) {
                orient.put(key, DalroVoUtil.getSystemProperty(key));
            }
            info.put("orient", orient);
            info.put("root", getRootStatus(context));
            JSONArray writable = new JSONArray();
            // Writability is judged on the parent directory, so a data path that does not exist
            // yet can still report writable=true.
            for (String path : dataPaths) {
                File file = new File(path);
                File parent = file.getParentFile();
                writable.put(new JSONObject()
                        .put("path", path)
                        .put("exists", file.exists())
                        .put("writable", parent != null && parent.canWrite()));
            }
            info.put("data_writable", writable);
        } catch (Exception ignored) {
            // 诊断信息为尽力提供
        }
        return info;
    }

    /** 当前显示的分辨率与密度。 */
    public static JSONObject buildDisplayInfo(Context context) throws JSONException {
        // Returns an empty object when the display service or default display is unavailable.
        JSONObject display = new JSONObject();
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display primary = dm == null ? null : dm.getDisplay(Display.DEFAULT_DISPLAY);
        if (primary == null) {
            return display;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        primary.getRealMetrics(metrics);
        int rotation = primary.getRotation();
        // Width and height are swapped when rotated 90 or 270 degrees, so a 2400x1080 reading in
        // landscape is reported as w=1080, h=2400.
        boolean landscape = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        display.put("w", landscape ? metrics.heightPixels : metrics.widthPixels);
        display.put("h", landscape ? metrics.widthPixels : metrics.heightPixels);
        display.put("density", metrics.densityDpi);
        return display;
    }

    /**
     * Returns null for a non-file, an unreadable file or an I/O error, otherwise up to the first 4
     * MB of content; an empty file gives an empty array.
     */
    public static byte[] readFileBytes(String path) {
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            return null;
        }
        // 最多读取 4 MB
        final long maxBytes = 4L * 1024 * 1024;
        try (InputStream in = new FileInputStream(file)) {
            // The int cast cannot overflow because the value is capped at 4 MB first.
            int remaining = (int) Math.min(maxBytes, file.length());
            byte[] data = new byte[remaining];
            int read = 0;
            while (read < remaining) {
                int n = in.read(data, read, remaining - read);
                if (n <= 0) {
                    break;
                }
                read += n;
            }
            // A short read, such as a file that shrank while open, returns a trimmed copy instead
            // of trailing zero bytes.
            return read == data.length ? data : Arrays.copyOf(data, read);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * 只读取 ZIP 条目信息、desc.txt 与首帧尺寸，不解码动画帧像素。
     */
    public static JSONObject readZipInfo(String path) {
        JSONObject info = new JSONObject();
        try (ZipFile zip = new ZipFile(path)) {
            int entries = 0;
            // Stays true only if every entry is uncompressed, so an empty archive reports
            // stored=true with entries=0.
            boolean stored = true;
            boolean hasVideo = false;
            String frame = null;
            Enumeration<? extends ZipEntry> it = zip.entries();
            while (it.hasMoreElements()) {
                ZipEntry entry = it.nextElement();
                entries++;
                if (entry.getMethod() != ZipEntry.STORED) {
                    stored = false;
                }
                String name = entry.getName().toLowerCase(Locale.ROOT);
                if (name.equals("videodesc.txt") || name.endsWith(".mp4")) {
                    hasVideo = true;
                }
                // Only the first image inside a subfolder is taken, in the archive's entry order;
                // top-level images are skipped.
                if (frame == null && !entry.isDirectory()
                        && (name.contains("/")
                        && (name.endsWith(".jpg") || name.endsWith(".jpeg")
                        || name.endsWith(".png") || name.endsWith(".webp")))) {
                    frame = entry.getName();
                }
            }
            info.put("entries", entries);
            info.put("stored", stored);
            info.put("video", hasVideo);

            // Unlike the loop above, this lookup is case-sensitive and only finds a top-level
            // desc.txt.
            ZipEntry desc = zip.getEntry("desc.txt");
            if (desc != null) {
                try (InputStream in = zip.getInputStream(desc)) {
                    // desc.txt is capped at 2000 bytes; a multi-byte UTF-8 character cut at that
                    // limit decodes as a replacement character.
                    byte[] data = new byte[2000];
                    int read = 0;
                    while (read < data.length) {
                        int n = in.read(data, read, data.length - read);
                        if (n <= 0) {
                            break;
                        }
                        read += n;
                    }
                    info.put("desc", new String(data, 0, read, StandardCharsets.UTF_8));
                }
            }
            if (frame == null) {
                return info;
            }
            String ext = frame.substring(frame.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            // For example frame "part0/001.JPEG" gives frame_ext "jpg".
            info.put("frame_ext", ext.equals("jpeg") ? "jpg" : ext);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the image header is parsed, so no pixel memory is allocated.
            options.inJustDecodeBounds = true;
            try (InputStream frameIn = zip.getInputStream(zip.getEntry(frame))) {
                BitmapFactory.decodeStream(frameIn, null, options);
            }
            // BitmapFactory leaves outWidth/outHeight at -1 when the header cannot be read, and
            // that is clamped to 0.
            info.put("frame_w", Math.max(0, options.outWidth));
            info.put("frame_h", Math.max(0, options.outHeight));
        } catch (Exception ignored) {
        }
        return info;
    }

    /** 设备是否已有 root/超级用户环境。 */
    public static JSONObject getRootStatus(Context context) throws JSONException {
        // Magisk is detected first and takes priority in kind, even when a KernelSU or APatch
        // manager is also installed.
        int magisk = DalroVoUtil.getMagiskVersion(context);
        boolean ksuApp = false;
        for (String pkg : KERNEL_SU_PACKAGES) {
            try {
                // getPackageInfo throws NameNotFoundException for an absent package, so reaching
                // the next line means one is installed and the search stops.
                context.getPackageManager().getPackageInfo(pkg, 0);
                ksuApp = true;
                break;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        boolean apatchApp = false;
        for (String pkg : APATCH_PACKAGES) {
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
                apatchApp = true;
                break;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        String kind;
        if (magisk > 0) {
            kind = "magisk";
        } else if (ksuApp) {
            kind = "ksu";
        } else if (apatchApp) {
            kind = "apatch";
        } else {
            kind = "none";
        }
        // The three flags are reported on their own, so kind shows only the highest-priority
        // finding.
        return new JSONObject()
                .put("kind", kind)
                .put("magisk", magisk)
                .put("ksu_app", ksuApp)
                .put("apatch_app", apatchApp);
    }

    /**
     * Orders candidate boot animation paths: known primary locations first, then every other
     * collected path in insertion order, skipping dark, shutdown and encrypted variants and
     * duplicates.
     */
    public static ArrayList<String> collectAnimationPaths(PathCollector binDirs) {
        Set<String> all = new LinkedHashSet<>(binDirs.fullPaths);
        Set<String> names = new LinkedHashSet<>(binDirs.resNames);
        names.add("bootanimation.zip");
        for (String dir : binDirs.dirs) {
            for (String name : names) {
                if (!name.contains("dark") && !name.contains("shutdown")) {
                    // dir and name are joined with no separator, so each dir string must already
                    // end with one.
                    all.add(dir + name);
                }
            }
        }
        ArrayList<String> paths = new ArrayList<>();
        // When nothing was collected, every primary path is tried and the vendor list is appended
        // at the end as a fallback.
        boolean unknown = all.isEmpty();
        for (String path : PRIMARY_BOOT_ANIMATION_PATHS) {
            if (unknown || all.contains(path)) {
                paths.add(path);
            }
        }
        // Example: with all = {/vendor/media/bootanimation.zip, /system/media/bootanimation.zip},
        // the system path comes first as a primary entry, then the vendor path.
        for (String path : all) {
            if (!paths.contains(path) && !path.contains("-dark")
                    && !path.contains("shutdown") && !path.contains("encrypted")) {
                paths.add(path);
            }
        }
        if (unknown) {
            Collections.addAll(paths, VENDOR_BOOT_ANIMATION_PATHS);
        }
        return paths;
    }

    /** 系统启动动画二进制可能所在的位置。 */
    public static final String[] BOOT_ANIMATION_BINARIES = {
            "/system/bin/bootanimation",
            "/system/lib64/libbootanimation.so",
            "/system/lib/libbootanimation.so"
    };

    /**
     * The order of this array sets priority when the live file is chosen.
     */
    public static final String[] PRIMARY_BOOT_ANIMATION_PATHS = {
            "/apex/com.android.bootanimation/etc/bootanimation.zip",
            "/product/media/bootanimation.zip",
            "/oem/media/bootanimation.zip",
            "/system/media/bootanimation.zip"
    };

    /**
     * Only consulted when the binaries yield no paths at all.
     */
    public static final String[] VENDOR_BOOT_ANIMATION_PATHS = {
            "/system_ext/media/bootanimation.zip",
            "/vendor/media/bootanimation.zip",
            "/odm/media/bootanimation.zip",
            "/my_product/media/bootanimation/bootanimation.zip"
    };

    /**
     * Each key is copied into "orient" under its own name.
     */
    public static final String[] ORIENTATION_PROPERTIES = {
            "ro.surface_flinger.primary_display_orientation",
            "ro.sf.hwrotation",
            "persist.panel.orientation",
            "ro.boot.theme"
    };

    public static final String[] KERNEL_SU_PACKAGES = {
            "me.weishu.kernelsu", "com.rifsxd.ksunext", "com.sukisu.ultra"
    };
    public static final String[] APATCH_PACKAGES = {"me.bmax.apatch"};
}
