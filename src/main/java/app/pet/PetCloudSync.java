/*
 * Keeps local pet and car packages in step with a server-side store. A full round in sync fetches
 * the cloud listing into cloudState, sends queued deletes and edited metadata, uploads zips of
 * local items the cloud lacks, downloads missing items with the ones the current layout shows
 * first, then overwrites local metadata whose name differs from the cloud copy. Settings actions
 * such as removeFromCloud and unskip record their intent in the "pet_cloud" preference sets
 * (pendingDel, skip, dirty, foreign) and call scheduleSync, which posts syncTask to the main
 * thread after three seconds. tryRestore fetches a single item on demand. Every download goes
 * through installPackage under lock, which unpacks into a .tmp folder and renames it over the item
 * folder.
 */
package app.pet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.YecaiApp;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;
import app.launcher.ActionRunnable3;
import app.launcher.DispatchTask;
import app.net.AccountStore;
import app.net.ApiClient;
import app.net.ApiException;
import app.settings.PetSettingsPanel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;

import org.json.JSONObject;

/**
 * 桌宠 / 车的云端寄存：本机的包打成 zip 传上去，云端有、本机没有的拉下来装好，
 * 顺带和服务器对一遍删除记录和档案里的名字。
 */
public abstract class PetCloudSync {

    private static final String PREFS = "pet_cloud";

    public static final ExecutorService worker = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The same Handler object as mainHandler, under a second name.
     */
    public static final Handler handler = mainHandler;

    /** 状态变了就挨个跑一遍。 */
    public static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Runs listeners on the caller's thread; the copy-on-write list lets a listener add or remove
     * listeners mid-loop without a ConcurrentModificationException.
     */
    public static void notifyListeners() { for (Runnable listener : listeners) listener.run(); }

    /** 拉下来的云端清单，设置页的统计也看它。 */
    public static volatile SyncState cloudState;
    public static boolean ready;
    public static boolean started;

    /** 配额满 / 关闭：这轮不再往上传，免得每项都白撞一堵墙。 */
    public static volatile String limitMessage;

    /** A sync round is running (the settings page shows it as 正在同步). */
    public static volatile boolean paused;
    /** Why the last full sync round failed; null after a good one. */
    public static volatile String syncError;

    /**
     * Held by downloadItem so that only one package is fetched and installed at a time.
     */
    public static final Object lock = new Object();
    /**
     * Set by scheduleSync to the application context just before syncTask is posted.
     */
    public static Context appContext;
    /** 延后跑的一轮同步。 */
    public static final DispatchTask syncTask = new DispatchTask(4);

    /**
     * Accepts pet ids and car ids, and also strings that CarStore can parse as a car key but does
     * not accept as a valid one; every other key is ignored by the cloud code.
     */
    public static boolean isSupported(String key) {
        return PetRegistry.isPetId(key) || CarStore.isCarId(key)
                || (CarStore.isParsableCarKey(key) && !CarStore.isValidCarKey(key));
    }

    /**
     * Goes through the application context so the same preferences file is used whether an
     * Activity or a service is passed.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 给设置页看的现况。 */
    public static StatusSnapshot getStatus(SettingsActivity activity) {
        StatusSnapshot s = new StatusSnapshot();
        SyncState state = cloudState;
        // dirty only means a listing has been fetched; since is filled from startedAt, which
        // fetchState sets from the server's used_bytes, not from a time.
        s.dirty = state != null;
        s.count = state != null ? state.entries.size() : 0;
        s.since = state != null ? state.startedAt : 0;
        // 拉到了状态才按云端的；还没拉到就按本地存的。
        s.online = state != null ? state.active : getPrefs(activity).getBoolean("enabled", true);
        s.paused = paused;
        s.message = limitMessage;
        return s;
    }

    /** 这一项是否归云端管：已登录，且云端开着、清单里有它（还没拉到清单时先当是）。 */
    public static boolean isActiveCloud(String key) {
        SyncState state = cloudState;
        // Before any listing arrives, every supported key counts as cloud-managed once a token
        // exists; afterwards the key must be in the listing and the cloud must be on.
        return isSupported(key) && YecaiApp.instance.broadcastHub.hasToken()
                && (state == null || (state.active && state.entries.containsKey(key)));
    }

    /** 读本机的 pet.json / car.json，读不到就是空串。 */
    public static String readMeta(Context context, String key) {
        // Car ids keep their metadata in car.json, every other key in pet.json, inside the folder
        // getItemDir picks.
        File file = new File(getItemDir(context, key),
                CarStore.isCarId(key) ? "car.json" : "pet.json");
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException ignored) {
            return "";
        }
    }

    public static File getItemDir(Context context, String key) {
        return CarStore.isCarId(key)
                ? CarStore.carDirectory(context, key)
                : AppFiles.petDir(context, key);
    }

    public static boolean isInstalled(Context context, String key) {
        // Only the image decides: a folder holding just a json file counts as not installed, so a
        // later sync will download it again.
        return CarStore.isCarId(key)
                ? CarStore.carImageFile(context, key).isFile()
                : AppFiles.hasIdleImage(context, key);
    }

    /** key 形如 car-<前段>-<后段>，任一段等于 carKey 就算。 */
    public static boolean isCarOf(String key, String carKey) {
        // Example: "car-abc-def" gives tail 7, front "abc" and back "def". "car-x" gives tail 3,
        // which fails the tail > 4 test. "car-a-b-c" splits into "a-b" and "c".
        if (key == null || !key.startsWith("car-")) return false;
        int tail = key.lastIndexOf('-');
        return tail > 4 && (key.substring(4, tail).equals(carKey) || key.substring(tail + 1).equals(carKey));
    }

    /** 本机装着的全部桌宠和车。 */
    public static ArrayList<String> listLocalIds(Context context) {
        ArrayList<String> ids = new ArrayList<>();
        for (PetProfile profile : PetRegistry.listPets(context, false)) ids.add(profile.id);
        for (PetProfile profile : PetRegistry.listPets(context, true)) ids.add(profile.id);
        ids.addAll(CarStore.listCarIds(context));
        File root = AppFiles.rootDir(context);
        File[] children = root.listFiles();
        // listFiles returns null when the root folder is missing or unreadable, so the extra scan
        // is then skipped.
        if (children != null) for (File f : children) {
            String n = f.getName();
            // Adds car- folders that have an idle image and a supported name, which picks up car
            // keys that listCarIds does not return.
            if (f.isDirectory() && n.startsWith("car-") && isSupported(n)
                    && AppFiles.hasIdleImage(context, n)) ids.add(n);
        }
        return ids;
    }

    /** 删掉本机的一项；布局正戴着它的话先换回默认的。 */
    public static void deleteLocal(Context context, String key) {
        // The layout is fixed first so that nothing in use points at files that are about to
        // disappear.
        LayoutConfig layout = YecaiApp.instance.ruleEngine.getRecipe();
        boolean isPet = PetRegistry.isPetId(key);
        boolean wornPet = isPet
                && (PetSettingsPanel.collectPetIds(layout).contains(key) || key.equals(layout.floatId));
        boolean ridingCar = CarStore.isCarId(key) && key.equals(layout.petCar);
        if (wornPet || ridingCar) {
            RecipeStore store = YecaiApp.instance.ruleEngine;
            LayoutConfig current = store.getRecipe();
            if (wornPet) {
                // A worn pet is swapped for the "leaf" pet, and the floating slot is reset as well
                // if it held this key.
                PetSettingsPanel.replaceComponent(current, "leaf");
                if (key.equals(current.floatId)) {
                    current.floatId = "leaf";
                }
            }
            if (ridingCar) {
                // A ridden car falls back to the first built-in car type key.
                current.petCar = CarStore.carTypeKeys[0];
            }
            // Applies the edited recipe so the swap takes effect before the files are removed.
            AppUtils.applyState(store, store.recipe);
        }
        if (isPet) {
            if (PetRegistry.isPetId(key)) {
                AppFiles.deleteDir(AppFiles.petDir(context, key));
                PetSprites.evict(key);
                PetRegistry.petCache.remove(key);
            }
        } else if (CarStore.isCarId(key)) {
            CarStore.deleteCar(context, key);
        } else {
            // Reached for supported keys that are neither pet ids nor car ids, which live under
            // petDir.
            AppFiles.deleteDir(AppFiles.petDir(context, key));
            PetSprites.evict(key);
        }
    }

    /** 记进待删（delete）或跳过名单；连带这个车键名下的车一起记。 */
    public static void removeFromCloud(SettingsActivity activity, String key, boolean delete) {
        // Unsupported keys are ignored silently, and no listener is notified.
        if (!isSupported(key)) return;
        Set<String> keys = new LinkedHashSet<>();
        keys.add(key);
        // For a key that is not itself a car key, such as a pet id, every car entry whose front or
        // back segment equals it is also collected, from both the cloud listing and the local ids.
        if (!CarStore.isParsableCarKey(key)) {
            SyncState state = cloudState;
            if (state != null) {
                for (String id : state.entries.keySet()) {
                    if (isCarOf(id, key)) keys.add(id);
                }
            }
            for (String id : listLocalIds(activity)) {
                if (isCarOf(id, key)) keys.add(id);
            }
        }
        for (String id : keys) {
            addToPrefSet(activity, delete ? "pendingDel" : "skip", id);
        }
        SyncState current = cloudState;
        // Deleted entries leave the cached listing at once, so the settings page stops counting
        // them before the next sync confirms it.
        if (delete && current != null) {
            for (String id : keys) current.entries.remove(id);
        }
        // Only deletion needs the server; a skip is purely local, so no sync is scheduled for it.
        if (delete) {
            scheduleSync(activity);
        }
        notifyListeners();
    }

    /** 拉云端清单，顺手把开关记到本地。 */
    public static SyncState fetchState(Context context, String token) {
        // The json comes from the /pet/saves endpoint; a missing "enabled" field counts as on.
        org.json.JSONObject json = ApiClient.getJson("/pet/saves", token);
        SyncState state = new SyncState();
        state.active = json.optBoolean("enabled", true);
        // startedAt actually holds the server's used byte count, and timestamp below holds each
        // item's size.
        state.startedAt = json.optLong("used_bytes");
        org.json.JSONArray items = json.optJSONArray("items");
        if (items != null) for (int i = 0; i < items.length(); i++) {
            org.json.JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            TimedValue entry = new TimedValue();
            entry.value = item.optString("id");
            item.optString("kind");
            // The "meta" text is kept as the label; installPackage and the name check in sync
            // compare against it.
            entry.label = item.optString("meta");
            item.optString("sha256");
            entry.timestamp = item.optLong("size");
            // 认不得的 id 当没有。
            if (isSupported(entry.value)) state.entries.put(entry.value, entry);
        }
        org.json.JSONArray deleted = json.optJSONArray("deleted");
        if (deleted != null) for (int i = 0; i < deleted.length(); i++) {
            // The ids in "deleted" are ids the server reports as deleted; sync uses them to skip
            // re-uploads and to find installed copies.
            state.keys.add(deleted.optString(i));
        }
        // Stamped with elapsedRealtime, which tryRestore uses for its ten-minute freshness check.
        state.updatedAt = android.os.SystemClock.elapsedRealtime();
        cloudState = state;
        // 还没拉到清单时设置页先用这个。
        getPrefs(context).edit().putBoolean("enabled", state.active).apply();
        return state;
    }

    public static void downloadItem(Context context, String token, TimedValue entry)
            throws IOException {
        // 串行：同一只不能两份一起解压。
        synchronized (lock) {
            // The check runs inside the lock, so when two callers race for the same key, the
            // second one finds it installed and returns without downloading.
            if (isInstalled(context, entry.value)) return;
            byte[] body = ApiClient.downloadBytes(60000, "/pet/saves/" + entry.value, token);
            installPackage(context, entry.value, body, entry.label);
        }
    }

    public static void installPackage(Context context, String key, byte[] bytes, String meta)
            throws IOException {
        // Installs into a sibling "<dir>.tmp" folder and only swaps it in once the package has
        // proved usable, so a broken download leaves the old copy in place.
        File dir = getItemDir(context, key);
        File parent = dir.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("建不了目录");
        }
        File tmp = new File(dir.getPath() + ".tmp");
        // Clears anything left in the .tmp folder by an earlier failed install, so old files never
        // mix into this package.
        AppFiles.deleteDir(tmp);
        // mkdirs returns false when the folder already exists, hence the isDirectory fallback.
        if (!tmp.mkdirs() && !tmp.isDirectory()) throw new IOException("建不了目录");
        long total = 0;
        try (java.util.zip.ZipInputStream zip =
                     new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(bytes))) {
            ZipEntry ze;
            byte[] buf = new byte[16 * 1024];
            while ((ze = zip.getNextEntry()) != null) {
                // Only the last path segment is used, so folders inside the zip are flattened and
                // names outside the whitelist are dropped.
                String name = new File(ze.getName()).getName();
                if (ze.isDirectory() || !name.matches(
                        "(idle|blink|m1|m2|mo|umb|umb_blink|umb_m1|umb_mo|car)\\.(webp|png)|pet\\.json|car\\.json")) continue;
                try (java.io.OutputStream o = new java.io.FileOutputStream(new File(tmp, name))) {
                    int n;
                    while ((n = zip.read(buf)) > 0) {
                        total += n;
                        // The limit covers all entries together: 24 × 1024 × 1024 = 25,165,824
                        // bytes. Going past it throws and leaves the .tmp folder for the next
                        // install to clear.
                        if (total > 24L * 1024 * 1024) throw new IOException("包太大");
                        o.write(buf, 0, n);
                    }
                }
            }
        }
        boolean isCar = CarStore.isCarId(key);
        String base = isCar ? "car" : "idle";
        // Needs the first-frame image, car.* for cars and idle.* otherwise, in either webp or png
        // format.
        if (!new File(tmp, base + ".webp").isFile() && !new File(tmp, base + ".png").isFile()) {
            AppFiles.deleteDir(tmp);
            throw new IOException("包里没有图");
        }
        // 档案是合法 JSON 才覆盖包里带的那份。
        if (meta != null && !meta.isEmpty()) {
            try {
                new org.json.JSONObject(meta);
                writeText(new File(tmp, isCar ? "car.json" : "pet.json"), meta);
            } catch (Exception ignored) {}
        }
        // The old folder is removed first because renameTo generally fails when the target exists;
        // a failed rename leaves the item absent.
        AppFiles.deleteDir(dir);
        if (!tmp.renameTo(dir)) {
            AppFiles.deleteDir(tmp);
            throw new IOException("换不上");
        }
        // Drops cached sprites and profile data so the next load reads the new files.
        PetSprites.evict(key);
        PetRegistry.petCache.remove(key);
    }

    /** 把一项打成 zip：贴图和档案；png 能压小就转成 webp。 */
    public static byte[] packItem(Context context, String key) throws IOException {
        File dir = getItemDir(context, key);
        File[] files = dir.listFiles();
        if (files == null) throw new IOException("本机没有");
        boolean isCar = CarStore.isCarId(key);
        String base = isCar ? "car" : "idle";
        // 有档案、也有首帧图才算装好。
        if (!new File(dir, isCar ? "car.json" : "pet.json").isFile()
                || (!new File(dir, base + ".webp").isFile()
                && !new File(dir, base + ".png").isFile())) {
            throw new IOException("还没装好");
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Tracks entry names so that each name is written once; if both idle.png and idle.webp
        // exist and the png shrinks, whichever listFiles returns first wins.
        HashSet have = new HashSet();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            for (File f : files) {
                String name = f.getName();
                if (!f.isFile() || !name.matches(
                        "(idle|blink|m1|m2|mo|umb|umb_blink|umb_m1|umb_mo|car)\\.(webp|png)|pet\\.json|car\\.json")) continue;
                String stem = name.substring(0, name.lastIndexOf('.'));
                // Only png frames are tried; when the webp version comes out smaller it is stored
                // under a .webp name, otherwise the original bytes are stored unchanged.
                byte[] webp = name.endsWith(".png")
                        && stem.matches("idle|blink|m1|m2|mo|umb|umb_blink|umb_m1|umb_mo|car")
                        ? toWebp(f) : null;
                if (webp != null) name = stem + ".webp";
                if (webp == null) webp = Files.readAllBytes(f.toPath());
                if (!have.add(name)) continue;
                zip.putNextEntry(new ZipEntry(name));
                zip.write(webp);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    public static HashSet getSkipSet(Context context) {
        // A copy, because the Set returned by getStringSet must not be modified.
        return new HashSet(getPrefs(context).getStringSet("skip", new HashSet()));
    }

    /** 从跳过名单里拿掉，再排一轮同步。 */
    public static void unskip(SettingsActivity activity, String key) {
        if (!isSupported(key)) return;
        HashSet set = new HashSet(getSkipSet(activity));
        // Writes only when the key was really in the set, but schedules a sync either way so the
        // item can come down again.
        if (set.remove(key)) getPrefs(activity).edit().putStringSet("skip", set).apply();
        scheduleSync(activity);
    }

    /**
     * Synchronized on the class so that concurrent adds don't overwrite each other; a new set is
     * stored because SharedPreferences must not get back its own instance.
     */
    public static synchronized void addToPrefSet(SettingsActivity activity, String key, String value) {
        android.content.SharedPreferences prefs = getPrefs(activity);
        HashSet set = new HashSet(prefs.getStringSet(key, new HashSet()));
        if (set.add(value)) prefs.edit().putStringSet(key, set).apply();
    }

    /** 转成 webp；转不了或没变小就返回 null。 */
    public static byte[] toWebp(File file) {
        // decodeFile returns null for a file that is not a readable image, and then there is no
        // conversion.
        android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeFile(file.getPath());
        if (bmp == null) return null;
        try {
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            // From API level 30 onward, WEBP_LOSSY is chosen; older releases only offer the plain
            // WEBP format.
            android.graphics.Bitmap.CompressFormat fmt = Build.VERSION.SDK_INT >= 30
                    ? android.graphics.Bitmap.CompressFormat.WEBP_LOSSY
                    : android.graphics.Bitmap.CompressFormat.WEBP;
            // Quality 90; the result is kept only if it is non-empty and strictly smaller than the
            // source file, otherwise the png is used.
            return bmp.compress(fmt, 90, buf) && buf.size() > 0
                    && buf.size() < file.length() ? buf.toByteArray() : null;
        } catch (Throwable ignored) {
            return null;
        } finally {
            // Recycled on every path, since the bitmap is only needed for this one encode.
            bmp.recycle();
        }
    }

    public static void writeText(File file, String text) throws IOException {
        // Truncates and rewrites the file in UTF-8; the write is not atomic, unlike
        // installPackage.
        try (java.io.OutputStream o = new java.io.FileOutputStream(file)) {
            o.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** 三秒后跑一轮同步；连着调只算最后一次。 */
    public static void scheduleSync(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Removing the pending post first means calls made within three seconds of each other push
        // the round back, so only the last one runs.
        mainHandler.removeCallbacks(syncTask);
        appContext = applicationContext;
        mainHandler.postDelayed(syncTask, 3000L);
    }

    /** 云端有、本机没有的这一项拉回来；装上了返回 true。 */
    public static boolean tryRestore(Context context, String key) {
        AccountStore account = YecaiApp.instance.broadcastHub;
        // Refuses unsupported keys, a logged-out account, and keys the user chose to skip.
        if (!isSupported(key) || !account.hasToken()
                || getSkipSet(context).contains(key)) return false;
        try {
            String token = account.readSecret("token");
            SyncState state = cloudState;
            // 清单超过十分钟就重新拉。
            if (state == null || android.os.SystemClock.elapsedRealtime() - state.updatedAt >= 600000L) {
                state = fetchState(context, token);
            }
            // When the cloud is switched off, nothing is restored even if the listing has the key.
            TimedValue entry = state.active ? state.entries.get(key) : null;
            if (entry == null) return false;
            downloadItem(context, token, entry);
            // DispatchTask(3) is posted to the main thread after the download.
            mainHandler.post(new DispatchTask(3));
            return isInstalled(context, key);
        } catch (Throwable e) {
            Log.w("YecaiPetCloud", "云端找回失败 " + key + "：" + e);
            return false;
        }
    }

    /** 完整对一轮账：删待删的、推改过的档案、传本机独有的、拉布局要用的、同步名字。 */
    public static void sync(Context context) throws ApiException {
        AccountStore account = YecaiApp.instance.broadcastHub;
        if (!account.hasToken()) return;
        String token = account.readSecret("token");
        SyncState state = fetchState(context, token);
        // With the cloud switched off, the round stops after saving the flag in fetchState.
        if (!state.active) return;
        SharedPreferences prefs = getPrefs(context);

        // Each key leaves pendingDel and is saved right after its attempt, even when the server
        // rejects it; only status 0 aborts, and that leaves the current key and the rest still
        // pending.
        HashSet<String> pendingDel = new HashSet<>(prefs.getStringSet("pendingDel", new HashSet<>()));
        for (String key : new ArrayList<>(pendingDel)) {
            try {
                ApiClient.request("DELETE", "/pet/saves/" + key, null, token);
                state.entries.remove(key);
                // Adding the key to the deleted ids stops the upload step below from sending it
                // straight back.
                state.keys.add(key);
            } catch (ApiException e) {
                // status 为 0 是没连上，整轮作罢。
                if (e.status == 0) throw e;
            }
            pendingDel.remove(key);
            prefs.edit().putStringSet("pendingDel", new HashSet<>(pendingDel)).apply();
        }

        ArrayList<String> gone = new ArrayList<>();
        // Collects ids the server lists as deleted that are still installed here, and hands them
        // to ActionRunnable3 on the main thread.
        for (String key : state.keys) {
            if (isInstalled(context, key)) gone.add(key);
        }
        if (!gone.isEmpty()) {
            mainHandler.post(new ActionRunnable3(4, gone, context));
        }

        HashSet<String> dirty = new HashSet<>(prefs.getStringSet("dirty", new HashSet<>()));
        // edited keeps the full dirty set so that the final name check won't overwrite metadata
        // the user just changed.
        HashSet<String> edited = new HashSet<>(dirty);
        for (String key : new ArrayList<>(dirty)) {
            TimedValue entry = state.entries.get(key);
            String meta = readMeta(context, key);
            // Metadata is pushed only for keys the cloud already has and whose local json is
            // non-empty; other keys simply leave the dirty set.
            if (entry != null && !meta.isEmpty()) {
                JSONObject body = new JSONObject();
                try {
                    body.put("meta", meta);
                } catch (Exception ignored) {}
                try {
                    ApiClient.request("POST", "/pet/saves/" + key + "/meta", body, token);
                    entry.label = meta;
                } catch (ApiException e) {
                    if (e.status == 0) throw e;
                }
            }
            dirty.remove(key);
            prefs.edit().putStringSet("dirty", new HashSet<>(dirty)).apply();
        }

        HashSet<String> foreign = new HashSet<>(prefs.getStringSet("foreign", new HashSet<>()));
        // Uploads each local item that the cloud neither lists nor reports deleted, that is not
        // pending deletion, and that has not been marked foreign.
        for (String key : listLocalIds(context)) {
            if (state.entries.containsKey(key) || state.keys.contains(key)
                    || pendingDel.contains(key) || foreign.contains(key)) continue;
            try {
                JSONObject result = ApiClient.putZip("/pet/saves/" + key, packItem(context, key), token);
                TimedValue entry = new TimedValue();
                entry.value = key;
                entry.label = result.optString("meta");
                entry.timestamp = result.optLong("size");
                state.entries.put(key, entry);
                // Adds the uploaded size to the cached used-bytes total, so the settings figure
                // stays current until the next fetch.
                state.startedAt += entry.timestamp;
            } catch (ApiException e) {
                if (e.status == 0) throw e;
                if ("deleted".equals(e.errorCode)) {
                    // When the server reports the item as deleted, UiTask(0, context, key) is
                    // posted to the main thread.
                    mainHandler.post(new UiTask(0, context, key));
                } else if ("not_yours".equals(e.errorCode) || "builtin".equals(e.errorCode)) {
                    // 不归这个账号的，以后不再试。
                    foreign.add(key);
                    prefs.edit().putStringSet("foreign", new HashSet<>(foreign)).apply();
                } else if ("full".equals(e.errorCode) || "off".equals(e.errorCode)) {
                    // Quota full or uploads off: the message is kept for the settings page, and
                    // the loop stops so later items don't each hit the same refusal.
                    limitMessage = e.getMessage();
                    break;
                } else {
                    Log.w("YecaiPetCloud", "传不上 " + key + "：" + e.errorCode + " " + e.getMessage());
                }
            } catch (IOException e) {
                Log.w("YecaiPetCloud", "打不了包 " + key + "：" + e);
            }
        }

        // 布局正在用的排在前面先拉。
        HashSet skipped = getSkipSet(context);
        LayoutConfig layout = YecaiApp.instance.ruleEngine.getRecipe();
        LinkedHashSet<String> worn = PetSettingsPanel.collectPetIds(layout);
        Set<String> shown = new LinkedHashSet<>(worn);
        // The floating pet counts as shown only while petFloat is on.
        if (layout.petFloat) {
            shown.add(layout.floatId);
        }
        Set<String> wanted = new LinkedHashSet<>();
        for (String key : shown) {
            if (isSupported(key)) wanted.add(key);
            // Also wants the car built from each shown pet and the current car type, when CarStore
            // can build one.
            String carId = CarStore.buildCarKey(key, layout.petCar);
            if (carId != null && isSupported(carId)) wanted.add(carId);
        }
        if (CarStore.isCarId(layout.petCar)) {
            wanted.add(layout.petCar);
        }
        // Layout items come first, then every other cloud entry; wanted keys the cloud lacks are
        // passed over because their entry is null.
        ArrayList<String> order = new ArrayList<>(wanted);
        for (String key : state.entries.keySet()) {
            if (!order.contains(key)) order.add(key);
        }
        boolean changed = false;
        for (String key : order) {
            TimedValue entry = state.entries.get(key);
            if (entry != null && !skipped.contains(key) && !isInstalled(context, key)) {
                try {
                    downloadItem(context, token, entry);
                    changed = true;
                } catch (ApiException e) {
                    // A network failure (status 0) aborts the round; any other failure is logged,
                    // and the loop moves on to the next key.
                    if (e.status == 0) throw e;
                    Log.w("YecaiPetCloud", "找不回 " + key + "：" + e.errorCode);
                } catch (Exception e) {
                    Log.w("YecaiPetCloud", "装不上 " + key + "：" + e);
                }
            }
        }

        // 名字和云端不一致的，用云端的档案覆盖本机的。
        edited.addAll(prefs.getStringSet("dirty", new HashSet<>()));
        for (TimedValue entry : state.entries.values()) {
            if (!entry.label.isEmpty() && isInstalled(context, entry.value) && !edited.contains(entry.value)) {
                String local = readMeta(context, entry.value);
                String remote = entry.label;
                boolean same;
                try {
                    // Only the name field is compared: local {"name":"A","x":1} against remote
                    // {"name":"A"} counts as the same and is left alone. When either side fails to
                    // parse, the raw texts are compared instead.
                    same = new JSONObject(local).optString("name").equals(new JSONObject(remote).optString("name"));
                } catch (Exception e) {
                    same = local.equals(remote);
                }
                if (!same) {
                    try {
                        File dir = getItemDir(context, entry.value);
                        String name = CarStore.isCarId(entry.value) ? "car.json" : "pet.json";
                        writeText(new File(dir, name), entry.label);
                        PetRegistry.petCache.remove(entry.value);
                        changed = true;
                    } catch (IOException ignored) {}
                }
            }
        }
        if (changed) {
            // DispatchTask(5) is posted when anything was downloaded or rewritten.
            mainHandler.post(new DispatchTask(5));
        }
    }
}
