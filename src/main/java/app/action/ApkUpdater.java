/*
 * Downloads an APK while hashing it, checks the archive's package name, version code and signer
 * against expected values, and then installs it. Installation goes either through a
 * PackageInstaller session or by handing the file to the system installer, with a browser as the
 * last resort. The checks are separate calls, and installApk verifies nothing itself, so
 * checkDownloadUrl, downloadApk and verifyApkPackage have to run before it. Hex hashes are
 * compared ignoring case. Every method is static and no state is kept.
 */
package app.action;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.LongConsumer;
import java.util.regex.Pattern;

import app.launcher.ApiCompatHelper;
import app.net.AccountStore;
import cn.elrerex.launcher.system.ApkProvider;
import cn.elrerex.launcher.system.InstallResultReceiver;

/** 下载、核对和安装 APK（桌面自己的更新和工具箱里的应用）。 */
public abstract class ApkUpdater {
    public static final Pattern LOWERCASE_SHA256_PATTERN = Pattern.compile("[0-9a-f]{64}");

    /**
     * Accepts exactly 64 lowercase hex digits, so null or any uppercase digit fails, even though
     * downloadApk compares hashes ignoring case.
     */
    public static boolean isValidSha256(String s) {
        return s != null && LOWERCASE_SHA256_PATTERN.matcher(s).matches();
    }

    /** 取一个地址的文字内容。 */
    public static String fetchText(String url) throws IOException {
        // Reads the whole body as bytes and decodes it as UTF-8.
        return new String(LauncherUtils.fetchUrl(url, null), StandardCharsets.UTF_8);
    }

    /** 下载地址只认 https 的完整地址。 */
    public static void checkDownloadUrl(String url) throws IOException {
        Uri u = url == null ? null : Uri.parse(url);
        if (u == null || !"https".equalsIgnoreCase(u.getScheme()) || u.getHost() == null || u.getHost().isEmpty()) {
            throw new IOException("下载地址不对，已拒绝");
        }
    }

    public static String sha256Hex(byte[] data) {
        try {
            // Every Java platform must provide SHA-256, so this catch only turns a checked
            // exception that cannot happen into an unchecked one.
            return AccountStore.toHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 下载到 out，边下边算 SHA-256，和 sha256（给了的话）对不上就删掉并报错。
     *
     * @param progress 已下载字节数（可 null）
     * @param token    自家后端要的登录令牌（可 null）
     */
    public static void downloadApk(String url, String sha256, File out, LongConsumer progress, String token) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The body is written to "<out>.part" first, so out appears only after the hash check and
        // the rename both succeed.
        File tmp = new File(out.getPath() + ".part");
        try {
            // Allows 15 s to connect and 30 s between reads; a stalled read throws instead of
            // hanging.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", "Yecai/2.1.7");
            if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
            int code = conn.getResponseCode();
            // Codes below 400 pass; any 4xx or 5xx aborts before the part file is created.
            if (code >= 400) throw new IOException("下载出错：HTTP " + code);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            long done = 0;
            // Both streams close before the digest is read, so the hash covers everything that was
            // written.
            try (InputStream in = conn.getInputStream(); OutputStream os = new FileOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                int n;
                // Writes, hashes and reports each chunk in turn; progress receives the running
                // total, not the chunk size.
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                    md.update(buf, 0, n);
                    done += n;
                    if (progress != null) progress.accept(done);
                }
            }
            // A null or empty sha256 skips the check. After a mismatch, the finally block deletes
            // the part file.
            if (sha256 != null && !sha256.isEmpty() && !sha256.equalsIgnoreCase(AccountStore.toHex(md.digest()))) {
                throw new IOException("下载的文件校验不过，已删除");
            }
            // Removes any existing file first so it cannot block the rename.
            if (out.exists()) out.delete();
            if (!tmp.renameTo(out)) throw new IOException("存不了下载的文件");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e.toString());
        } finally {
            // After a successful rename the part file no longer exists and this does nothing;
            // after any failure it removes the partial download.
            tmp.delete();
            conn.disconnect();
        }
    }

    /** 签名证书的 SHA-256（小写十六进制）；取不到返回 null。 */
    public static String signatureOf(PackageInfo info) {
        if (info == null || info.signingInfo == null) return null;
        Signature[] sigs = info.signingInfo.getApkContentsSigners();
        // Hashes only the first current signer, so a package with several signers is compared on
        // that one alone.
        return sigs == null || sigs.length == 0 ? null : sha256Hex(sigs[0].toByteArray());
    }

    public static String getInstalledSignature(Context context, String pkg) {
        try {
            return signatureOf(context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES));
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    /** 核对下载的包：包名、版本号一致，签名（给了的话）一致。 */
    public static void verifyApkPackage(Context context, File apk, String pkg, long versionCode, String signature) throws IOException {
        // Parses the file on disk without installing it; a file that is not a valid APK gives
        // null.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null) throw new IOException("下载的文件不是安装包");
        if (!pkg.equals(info.packageName)) throw new IOException("安装包的包名对不上");
        // getLongVersionCode includes the major version, so the expected value must be the full
        // long code.
        if (info.getLongVersionCode() != versionCode) throw new IOException("安装包的版本号对不上");
        // A null or empty signature skips this check. If the archive's signer cannot be read,
        // signatureOf returns null and the comparison fails.
        if (signature != null && !signature.isEmpty() && !signature.equalsIgnoreCase(signatureOf(info))) {
            throw new IOException("安装包的签名对不上");
        }
    }

    /** 能不能自己发起安装（有「安装未知应用」的权限），系统只弹确认。 */
    public static boolean canSilentInstall(Context context) {
        // True only when the app may request package installs and the user has allowed it.
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * 用 PackageInstaller 装：系统身份直接装好；askUser 时每次都要用户确认（确认界面由 InstallResultReceiver 打开）。
     * url 是安装包的来源地址（可 null）。
     */
    public static void installApk(Context context, File apk, String url, boolean askUser) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setSize(apk.length());
        if (url != null) params.setOriginatingUri(Uri.parse(url));
        // setRequireUserAction exists only from API 31; on older systems the flag is skipped.
        if (askUser && Build.VERSION.SDK_INT >= 31) ApiCompatHelper.setRequireUserAction(params);
        // The session is created outside the try, so any later failure can still abandon it by id.
        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            // Writes the whole file as one entry named base.apk, declared with its full length.
            try (InputStream in = new FileInputStream(apk); OutputStream os = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                // fsync forces the written bytes to storage before commit passes them to the
                // installer.
                session.fsync(os);
            }
            Intent result = new Intent(context, InstallResultReceiver.class);
            // Using the session id as the request code keeps each session's PendingIntent
            // separate, so FLAG_UPDATE_CURRENT does not overwrite another install's. FLAG_MUTABLE
            // lets the system add status extras to the broadcast.
            PendingIntent pi = PendingIntent.getBroadcast(context, id, result,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(pi.getIntentSender());
        } catch (IOException | RuntimeException e) {
            // Frees the half-written session; runtime errors are rewrapped so callers only handle
            // IOException.
            installer.abandonSession(id);
            throw e instanceof IOException ? (IOException) e : new IOException(e.toString());
        }
    }

    /** 交给系统安装界面；打不开时用浏览器打开来源地址。 */
    public static boolean isApkInstallable(Context context, File apk, String url) {
        // Short-circuits: the browser is tried only when the installer handoff returns false and a
        // source URL exists. True means one of the two calls reported success.
        return ApkProvider.installApk(context, apk) || (url != null && openInBrowser(context, url));
    }

    public static boolean openInBrowser(Context context, String url) {
        try {
            // NEW_TASK allows starting from a non-activity context. Any failure, such as no app
            // for the URL, returns false.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
