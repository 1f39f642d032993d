/*
 * Keeps each pet's image files in its own folder under the app's "pets" directory and fetches
 * missing ones. request checks the id with CarStore, PetRegistry and PetCloudSync. For an id that
 * passes, it hands one PetDownloadTask per id to a single background thread and parks later
 * callers for the same id in waiters. For any other id it posts a DeferredTask to the main thread.
 * download streams an HTTP zip into unzip, which extracts into a temporary folder, swaps it in and
 * evicts cached sprites. fetchAll walks the presets, and hasIdleImage and decodeIdle read the idle
 * frame back.
 */
package app.pet;

import app.launcher.DeferredTask;
import app.dalrovo.StringConcatUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** 宠物素材包：下载、解压落盘、按需请求与本地读取。 */
public abstract class AppFiles {
    public static final HashSet<String> downloading;
    public static final ExecutorService executor;
    public static final Handler mainHandler;
    /**
     * Ids that already have a task on the executor; request uses the result of add to tell a first
     * request from a repeat.
     */
    public static final HashSet<String> queued;
    /**
     * Callbacks from repeat requests, listed per id; a list is made on the first repeat.
     */
    public static final HashMap<String, List<ResultListener>> waiters;
    /**
     * Ids whose prefetch reported an error (ResultAdapter kind 0); fetchAll skips them.
     */
    public static final HashSet<String> failed;

    static {
        downloading = new HashSet<>();
        // One thread, so downloads and unzips run one after another in the order they were
        // requested.
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        queued = new HashSet<>();
        waiters = new HashMap<>();
        failed = new HashSet<>();
    }

    public static File petDir(Context ctx, String petId) { return new File(rootDir(ctx), petId); }

    /** 拿到了（或确定拿不到）后回调主线程（null=已落盘）；同一只在途时只排队等结果。 */
    public static void request(Context ctx, String petId, ResultListener cb) {
        Context app = ctx.getApplicationContext();
        // A key that CarStore can parse is cloud, and it is also local when it is not a valid car
        // key. Any other id is local when PetRegistry.isPetId holds. For example, a parsable but
        // invalid key gives cloud = true and local = true.
        boolean cloud = CarStore.isParsableCarKey(petId), local = cloud ? !CarStore.isValidCarKey(petId) : PetRegistry.isPetId(petId);
        if (cloud || local || PetRegistry.isKnownPet(petId)) {
            // A non-local id always passes; a local id passes only while PetCloudSync reports it
            // as an active cloud pet.
            if (!local || PetCloudSync.isActiveCloud(petId)) {
                // Only the first request for an id passes its callback to the task; the others
                // wait in waiters.
                if (queued.add(petId)) {
                    executor.execute(new PetDownloadTask(local, app, petId, cloud, cb));
                } else {
                    waiters.computeIfAbsent(petId, key -> new ArrayList<>()).add(cb);
                }
                return;
            }
        }
        // Ids that fail the checks are answered on the main thread through a DeferredTask carrying
        // the callback, the id and the cloud flag.
        mainHandler.post(new DeferredTask(1, cb, petId, cloud));
    }

    public static void download(Context ctx, String petId, URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        try {
            int code = conn.getResponseCode();
            // Any status other than 200 becomes "HTTP <code>"; PetDownloadTask looks for the "HTTP
            // 404" prefix to pick its message.
            if (code != 200) throw new IOException("HTTP " + code);
            // The finally disconnects the connection even when unzip throws.
            try (InputStream in = conn.getInputStream()) { unzip(ctx, petId, in); }
        } finally { conn.disconnect(); }
    }

    public static boolean hasIdleImage(Context ctx, String petId) {
        File dir = petDir(ctx, petId);
        // True if either the webp or the png idle frame exists as a file.
        return new File(dir, "idle.webp").isFile() || new File(dir, "idle.png").isFile();
    }

    /** 解压到临时目录（只收已知帧名与 pet.json，总量上限 20MB），校验有 idle 图后换入正式目录。 */
    public static void unzip(Context ctx, String petId, InputStream in) throws IOException {
        // A sibling folder named "<id>.tmp" is deleted first, which clears anything left by an
        // earlier failed run.
        File tmp = new File(rootDir(ctx), StringConcatUtil.concat(petId, ".tmp"));
        deleteDir(tmp);
        // mkdirs returning false is fine when the folder already exists.
        if (!tmp.mkdirs() && !tmp.isDirectory()) throw new IOException("建不了目录");
        try (ZipInputStream zin = new ZipInputStream(in)) {
            byte[] buf = new byte[16384];
            long total = 0L;
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                // Only the last path part is kept, so folders inside the zip are flattened;
                // "x/idle.png" is written as "idle.png".
                String name = new File(entry.getName()).getName();
                // Entries with any other name are skipped without being read. A repeated name
                // overwrites the earlier file.
                if (!entry.isDirectory()
                        && name.matches("(idle|blink|m1|m2|mo|umb|umb_blink|umb_m1|umb_mo)\\.(webp|png)|pet\\.json")) {
                    try (OutputStream out = new FileOutputStream(new File(tmp, name))) {
                        int read;
                        while ((read = zin.read(buf)) > 0) {
                            total += read;
                            // The total runs across all kept entries; 20971520 is 20 × 1024 ×
                            // 1024. Going over it throws and leaves the temporary folder, which
                            // the next unzip removes.
                            if (total > 20971520L) throw new IOException("素材包太大");
                            out.write(buf, 0, read);
                        }
                    }
                }
            }
        }
        // Without an idle frame the pack is rejected, and the existing pet folder is left
        // untouched.
        if (!new File(tmp, "idle.webp").isFile() && !new File(tmp, "idle.png").isFile()) {
            deleteDir(tmp);
            throw new IOException("素材包里没有图");
        }
        File dir = petDir(ctx, petId);
        // The old folder is removed before the rename, so a failed rename leaves the pet with no
        // folder at all.
        deleteDir(dir);
        if (!tmp.renameTo(dir)) {
            deleteDir(tmp);
            throw new IOException("换不上");
        }
        // Evicting after the swap stops the caches from serving frames decoded from the replaced
        // files.
        PetSprites.evict(petId);
    }

    /** 预取所有预设中本地还没有、也没失败过的宠物。 */
    public static void fetchAll(Context ctx, Consumer<String> onArrive) {
        ArrayList<PetProfile> all = PetRegistry.listPresets(false);
        all.addAll(PetRegistry.listPresets(true));
        for (PetProfile preset : all) {
            String petId = preset.id;
            // Each missing preset gets a ResultAdapter of kind 0, which passes the id to onArrive
            // on success.
            if (!hasIdleImage(ctx, petId) && !failed.contains(petId)) AppFiles.request(ctx, petId, new ResultAdapter(onArrive, petId, 0));
        }
    }

    public static File rootDir(Context ctx) { return new File(ctx.getApplicationContext().getFilesDir(), "pets"); }

    /** 以 2 的幂采样解码 idle 图（长边不低于 maxEdge）；没有或失败返 null。 */
    public static Bitmap decodeIdle(int maxEdge, Context ctx, String petId) {
        // The key has the form "<id>@<maxEdge>", which matches the prefix PetSprites.evict clears.
        String key = petId + "@" + maxEdge;
        Bitmap cached = PetResources.accessoryCache.get(key);
        if (cached != null) return cached;
        File dir = petDir(ctx, petId);
        File f = new File(dir, "idle.webp");
        if (!f.isFile()) f = new File(dir, "idle.png");
        if (!f.isFile()) return null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            int s = 1;
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), o);
            while (Math.max(o.outWidth, o.outHeight) / (s * 2) >= maxEdge) s *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = s;
            Bitmap b = BitmapFactory.decodeFile(f.getPath(), o2);
            if (b != null) PetResources.accessoryCache.put(key, b);
            return b;
        } catch (Throwable ignored) { return null; }
    }

    /** 删除目录下的文件（一层）及目录本身。 */
    public static void deleteDir(File dir) {
        // Only direct children are deleted; unzip writes only flat files, so one level covers its
        // folders.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) f.delete();
        }
        dir.delete();
    }

    // The names other files call the helpers above by.
    public static void download(Context ctx, String petId, ResultListener cb) { request(ctx, petId, cb); }
}
