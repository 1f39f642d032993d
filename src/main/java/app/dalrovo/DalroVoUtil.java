/*
 * Static, process-wide state and helpers for one media job at a time: the source is hashed and
 * uploaded, the server job is polled, and the finished zip is downloaded, checked and handed back.
 * `generation` is the shared cancel token. `startSession` and `reset` bump it, and each worker
 * loop compares it with the value it captured and returns as soon as they differ. Workers never
 * touch UI state directly; they post progress and results to the main looper through
 * `mainHandler`. `getPendingJob` reads a job id, kind and boot marker kept in the "dalrovo"
 * preferences.
 */
package app.dalrovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import cn.elrerex.launcher.SettingsActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.launcher.AppUtils;
import app.net.ApiClient;
import app.net.ApiException;
import app.settings.DalroVoProfileCallback;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DalroVoUtil {
    /**
     * Bumped by `reset` and `startSession`. The upload, poll and download loops read it on their
     * own thread, so it is volatile to make each bump visible to them.
     */
    public static volatile int generation;
    public static DalroVoProfileCallback listener;
    /**
     * Codes seen here: 1 idle after `reset`, 2 set at session start, 5 upload, 6 queued, 7
     * running, 8 download, 10 posted on failure or timeout; only 2, 3 and 5 to 8 count as busy.
     */
    public static int state = 1;
    public static int progress;
    public static String statusText = "";
    public static String lastResult = "";
    public static String lastError = "";
    public static UploadJobParams callback;
    public static String defaultKind = "final";
    public static File cacheDir;
    public static int retryCount;
    public static String errorText = "";
    public static boolean finished;
    /**
     * Read in this order by `collectDeviceInfo`; the LinkedHashMap there keeps that order.
     */
    public static final String[] PROP_KEYS = {"ro.product.manufacturer", "ro.product.brand", "ro.product.model",
            "ro.product.device", "ro.product.name", "ro.build.version.sdk", "ro.build.fingerprint",
            "ro.build.version.incremental", "ro.build.display.id", "ro.lineage.version"};
    /**
     * Both names point at the same array as `PROP_KEYS`, not at copies.
     */
    public static final String[] propKeys = PROP_KEYS, names = PROP_KEYS;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Gives a value that changes across reboots: the global "boot_count" when it is readable
     * (default -1), otherwise a negative boot-time marker.
     */
    public static long getBootCount(SettingsActivity host) {
        long bootCount = Settings.Global.getInt(host.getContentResolver(), "boot_count", -1);
        if (bootCount >= 0) return bootCount;
        // 拿不到重启计数时，退而用开机时刻近似代替——精确到分钟。
        return -(System.currentTimeMillis() - android.os.SystemClock.elapsedRealtime()) / 60000L;
    }

    public static boolean isBusy() {
        return state == 2 || state == 3
                || state == 5 || state == 6
                || state == 7 || state == 8;
    }

    /**
     * Returns {jobId, kind} only when a job id is stored and the current boot marker differs from
     * "pending_boot"; it returns null for an empty id and for the same boot.
     */
    public static String[] getPendingJob(SettingsActivity host) {
        SharedPreferences prefs = host.getSharedPreferences("dalrovo", Context.MODE_PRIVATE);
        String jobId = prefs.getString("pending_job", "");
        if (jobId.isEmpty()) return null;
        if (getBootCount(host) == prefs.getLong("pending_boot", 0L)) return null; // 还在同一次开机
        return new String[] {jobId, prefs.getString("pending_kind", "final")};
    }

    public static LinkedHashMap<String, String> collectDeviceInfo(Context context) {
        String[] propKeys = PROP_KEYS;
        LinkedHashMap props = new LinkedHashMap();
        // Missing properties come back as an empty string or "null" from `getSystemProperty`,
        // never as a skipped key.
        for (String key : propKeys) props.put(key, getSystemProperty(key));
        // Added last, after all property keys; 0 when neither the shell nor the package lookup
        // finds Magisk.
        props.put("magisk", String.valueOf(getMagiskVersion(context)));
        return props;
    }

    public static void reset() {
        // Bumping first makes every running worker fail its next generation check, so later posts
        // from it are ignored.
        generation += 1;
        state = 1;
        progress = 0;
        statusText = "";
        lastError = "";
        DalroVoProfileCallback listener = DalroVoUtil.listener;
        if (listener != null) listener.refreshProgress();
    }

    public static void postStatus(int generation, int state, int progress, String statusText) {
        // The generation travels with the update, so the runnable can be matched against the
        // current session when it runs.
        mainHandler.post(new DalrovoProgressUpdate(generation, state, progress, statusText));
    }

    public static String getSystemProperty(String key) {
        try {
            // Hidden platform class reached by reflection; any failure, including a missing class
            // or method, drops to the `getprop` shell fallback.
            Class clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", String.class);
            Object value = getMethod.invoke(null, key);
            return String.valueOf(value);
        } catch (Throwable e) {
            return runShell("getprop " + key);
        }
    }

    public static String runShell(String cmd) {
        Process proc = null;
        try {
            // Stderr is merged into stdout, so an error message can be read as the answer line.
            proc = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
            String line;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                // Only the first line is kept. `readLine` blocks until a line or EOF, and only
                // then does the 3 s wait begin.
                line = br.readLine();
            }
            proc.waitFor(3, TimeUnit.SECONDS);
            return line != null ? line.trim() : "";
        } catch (Exception e) {
            return "";
        } finally {
            // Runs on success, on failure and after the timeout, so the child never outlives the
            // call.
            if (proc != null) proc.destroy();
        }
    }

    public static int getMagiskVersion(Context context) {
        String v = runShell("magisk -V");
        // Needs at least three digits, e.g. "27000" is used, while "" or an error line falls
        // through to the package lookup.
        if (v.matches("\\d{3,}")) return Integer.parseInt(v);  // 只认三位以上的数字版本码
        try {
            // The long version code is narrowed to int.
            return (int) context.getPackageManager().getPackageInfo("com.topjohnwu.magisk", 0).getLongVersionCode();
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String sha256Of(Context context, Uri uri) throws IOException, NoSuchAlgorithmException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("读不到素材");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) sha.update(buf, 0, n);
        }
        return toHex(sha.digest());
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Two lowercase digits per byte; a negative byte such as -1 formats as "ff", not as a
        // sign-extended value.
        for (byte b : bytes) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }

    /**
     * `createRes` supplies "url", an optional "method" (default PUT) and "direct". The stream
     * length is fixed to `params.size`, so the bytes written must match it or the connection
     * fails.
     */
    public static void upload(Context context, String token, JSONObject createRes, UploadJobParams params, int generation) {
        try {
            String uploadUrl = createRes.getString("url");
            String method = createRes.optString("method", "PUT");
            HttpURLConnection up = openConnection2(uploadUrl, token, createRes.optBoolean("direct"));
            up.setRequestMethod(method);
            up.setDoOutput(true);
            up.setRequestProperty("Content-Type", "application/octet-stream");
            up.setFixedLengthStreamingMode(params.size); // 固定长度上传，不整个读进内存
            int lastPct = -1;
            try (InputStream in = context.getContentResolver().openInputStream(params.uri);
                 OutputStream out = up.getOutputStream()) {
                if (in == null) throw new IOException("读不到素材");
                byte[] buf = new byte[65536];
                int n;
                long sent = 0;
                while ((n = in.read(buf)) > 0) {
                    // A new session or a reset stops the upload silently, with no error posted.
                    if (generation != DalroVoUtil.generation) return;
                    out.write(buf, 0, n);
                    sent += n;
                    // Example: size 200,000 and 65,536 sent → 32; `max(1, …)` guards a zero size.
                    int pct = (int) (sent * 100 / Math.max(1, params.size));
                    // Posting only on a changed percent caps the posts at about 101 per upload.
                    if (pct != lastPct) {               // 上传大文件时别刷爆主线程
                        lastPct = pct;
                        postStatus(generation, 5, pct, "正在上传素材… " + pct + "%");
                    }
                }
            }
            int code = up.getResponseCode();
            up.disconnect();
            if (code != 200) {
                // 403 gets its own message; any other non-200 code is embedded in the text.
                throw new IOException(code == 403 ? "上传被拒（链接过期或文件变了），重新生成一次" : AppUtils.concatIntBetween(code, "上传失败（", "）"));
            }
        } catch (Throwable t) {
            // Rethrows checked exceptions unchanged even though the method declares none, so
            // callers still see the original IOException.
            throw sneakyThrow(t);
        }
    }

    public static String describeError(Exception e) {
        if (e instanceof ApiException) return e.getMessage();
        if (e instanceof IOException) {
            String m = e.getMessage();
            // A message containing "://" is replaced with the generic network text, which keeps
            // URLs out of what the user sees.
            return (m == null || m.isEmpty() || m.contains("://")) ? "网络不稳，稍后再试" : m;
        }
        // Any other exception shows only its simple class name.
        return "出错了：".concat(e.getClass().getSimpleName());
    }

    public static void waitAndDownload(Context context, String token, String jobId, int generation)
            throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        int lastPct;
        // Hands the job id to the main thread before the first poll.
        mainHandler.post(new DalrovoStringSetter(jobId, 1));
        // Checked only after each status is handled, so one poll always happens even past the
        // deadline.
        long deadline = System.currentTimeMillis() + 1200000L;   // 最多等 20 分钟
        while (generation == DalroVoUtil.generation) {
            JSONObject st = ApiClient.getJson("/dalrovo/jobs/" + jobId, token).getJSONObject("job");
            String status = st.optString("status");
            if ("done".equals(status)) break;
            if ("queued".equals(status)) {
                int pos = st.optInt("position", 0);
                // Example: position 3 → "2 ahead"; 0 or 1 → "your turn soon".
                String label = pos > 1 ? "排队中，前面还有 " + (pos - 1) + " 个" : "排队中，马上轮到你";
                postStatus(generation, 6, 0, label);
            } else if ("running".equals(status)) {
                String stage = st.optString("stage");
                if (stage == null) stage = "";
                String stageLabel;
                switch (stage) {
                    case "probing": stageLabel = "正在生成：检查素材"; break;
                    case "fetching": stageLabel = "正在生成：取素材"; break;
                    case "transcoding": stageLabel = "正在生成：逐帧处理（最慢的一步）"; break;
                    case "packaging": stageLabel = "正在生成：打包"; break;
                    case "validating": stageLabel = "正在生成：自检"; break;
                    case "storing": stageLabel = "正在生成：存成品"; break;
                    default: stageLabel = "正在生成…";
                }
                postStatus(generation, 7, 0, stageLabel);
            } else if ("created".equals(status)) {
                // 服务器还没收到素材：别空等到超时——提示重生成一次。
                postStatus(generation, 10, 0, "服务器还没收到素材，重新生成一次（额度会自动退回）");
                return;
            } else {
                // Any other status ends the wait, with the server error or the raw status in the
                // message.
                String err = st.optString("error", "");
                postStatus(generation, 10, 0, err.isEmpty() ? AppUtils.concat("这个任务没有成品（", status, "）") : err);
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                postStatus(generation, 10, 0, "等太久了，稍后回来看看（任务还在服务器上）");
                return;
            }
            // Poll interval: about 400 polls fit in the 20-minute window.
            Thread.sleep(3000L);
        }
        // The loop also exits when the generation changes; only the "done" break may go on to
        // download.
        if (generation != DalroVoUtil.generation) return;
        postStatus(generation, 8, 0, "正在下载成品…");
        JSONObject dl = ApiClient.getJson("/dalrovo/jobs/" + jobId + "/download", token);
        String sha256 = dl.getString("sha256");
        String voucher = dl.optString("voucher", "");
        JSONObject artifact = dl.optJSONObject("job");
        String kind = artifact != null ? artifact.optString("kind", "final") : "final";
        boolean auto = artifact != null && artifact.optBoolean("auto");

        File dir = new File(context.getFilesDir(), "dalrovo");
        if (!dir.isDirectory()) dir.mkdirs();
        File[] oldFiles = dir.listFiles();
        // Keeps only files named after this job (its .zip or .part); the outputs of every other
        // job are deleted.
        if (oldFiles != null) for (File old : oldFiles) if (!old.getName().startsWith(jobId + ".")) old.delete();
        File file = new File(dir, StringConcatUtil.concat(jobId, ".zip"));
        boolean haveFile = false;
        // Reuses an existing zip only when its hash equals the server's, which skips the network
        // entirely.
        if (file.isFile()) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(file)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) sha.update(buf, 0, n);
            }
            haveFile = sha256.equals(toHex(sha.digest()));
        }
        if (!haveFile) {
            // Data goes to .part and is renamed only after the hash matches, so a .zip on disk is
            // always a verified copy.
            File part = new File(dir, StringConcatUtil.concat(jobId, ".part"));
            HttpURLConnection dc = openConnection2(dl.getString("url"), token, dl.optBoolean("direct"));
            dc.setRequestMethod("GET");
            int code = dc.getResponseCode();
            if (code != 200) throw new IOException(AppUtils.concatIntBetween(code, "下载失败（", "），稍后再试"));
            // Uses Content-Length, else the server's "bytes"; when both are 0 or less the percent
            // stays 0.
            long total = dc.getContentLengthLong() > 0 ? dc.getContentLengthLong() : dl.optLong("bytes");
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            lastPct = -1;
            try (InputStream in = dc.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                long got = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    // A cancelled download leaves the .part behind; the next attempt for the same
                    // job overwrites it.
                    if (generation != DalroVoUtil.generation) return;
                    out.write(buf, 0, n);
                    sha.update(buf, 0, n);
                    got += n;
                    int pct = total > 0 ? (int) (got * 100 / total) : 0;
                    if (pct != lastPct) { lastPct = pct; postStatus(generation, 8, pct, "正在下载成品… " + pct + "%"); }
                }
            } finally {
                dc.disconnect();
            }
            // On a mismatch the partial file is removed before the error is thrown.
            if (!sha256.equals(toHex(sha.digest()))) { part.delete(); throw new IOException("下载的文件不完整，重新点一次下载"); }
            if (!part.renameTo(file)) throw new IOException("存不下成品文件");
        }
        // 下载完成：回主线程应用成品
        mainHandler.post(new DalrovoReadyUpdate(generation, file, voucher, jobId, kind, auto));
    }

    public static void startSession(SettingsActivity host, String sourceUri, UploadJobParams listener) {
        Context appContext = host.getApplicationContext();
        // Stored before the worker starts, so it is in place when the worker's posts arrive.
        callback = listener;
        // The captured value is what the worker checks against; any later bump cancels it.
        int generation = ++DalroVoUtil.generation;
        state = 2;
        progress = 0;
        statusText = "正在读取素材…";
        DalroVoProfileCallback l = DalroVoUtil.listener;
        if (l != null) l.refreshProgress();
        // The worker gets the application context rather than the activity.
        new Thread(new DalrovoWorker(appContext, sourceUri, listener, generation, 0), "dalrovo").start();
    }

    public static HttpURLConnection openConnection2(String path, String token, boolean direct) throws IOException {
        // Direct URLs are used verbatim; anything else is a path appended to `ApiClient.baseUrl`.
        String full = direct ? path : ApiClient.baseUrl + path;
        // Direct URLs must be https, or the call fails before connecting.
        if (direct && !path.startsWith("https://")) throw new IOException("服务器给的地址不对");
        HttpURLConnection conn = (HttpURLConnection) new URL(full).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("User-Agent", "Yecai/2.1.7");
        // The bearer token goes only to the API base, never to a direct URL.
        if (!direct && token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
        return conn;
    }

    // 不声明受检异常也把它原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable propagates as is; the
        // RuntimeException return type only lets callers write `throw sneakyThrow(t)`.
        throw (T) thrown;
    }
}
