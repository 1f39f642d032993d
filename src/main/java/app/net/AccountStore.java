/*
 * Keeps account state in the private "account" preferences file. The token and the ticket are each
 * stored twice: a primary copy under {key}Enc sealed by MiscUtils.encryptAesGcm, and a backup
 * under {key}Bak sealed with a key derived from the device id and package name. readSecret
 * rebuilds the primary copy from the backup when the primary cannot be decrypted. Membership
 * queries use a parsed, unexpired ticket from getTicket first, then fall back to the stored
 * entitlements JSON and user fields. saveLoginResult and logout bump generation, rewrite fields,
 * drop the ticket cache and notify listeners, and login also calls scheduleRefresh.
 */
package app.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import app.action.MapLaunchHelper;
import app.action.RateLimitedLog;
import app.launcher.AppUtils;
import app.launcher.TaskCallback;
import app.launcher.TaskRunner;
import app.launcher.UpdateChecker;
import app.shell.ResizeCompat;
import cn.elrerex.launcher.YecaiApp;
import input.MiscUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号状态：令牌与 ticket 的加密存储、会员权益、令牌刷新与设备标识。
 */
public final class AccountStore {

    public final Context context;
    public final SharedPreferences prefs;
    /**
     * Iterated by notifyListeners, which casts each element to AccountListener.
     */
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    /**
     * Maps a secret key to a String[] of {Enc ciphertext, Bak ciphertext, plaintext}, filled and
     * checked only by readSecret.
     */
    public final HashMap secretCache = new HashMap();
    /**
     * Only minValue is read here, in isTokenReady, against SystemClock.elapsedRealtime();
     * saveLoginResult resets both bounds to 0.
     */
    public final LongRange throttle = new LongRange();
    /**
     * Bound to the main looper, so reloadTask posted by scheduleRefresh runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TaskRunner refreshTask = new TaskRunner(this, 1);
    public final TaskRunner reloadTask = new TaskRunner(this, 1);
    public String ticketCache; // 已解析过的 ticket 原串
    public LicenseToken ticketInfo; // 由 ticketCache 解析出的视图
    public byte[] secretKey; // 设备密钥
    public boolean refreshing; // 刷新中标志
    public int generation; // 登录/登出代次，随刷新请求传给回调
    public boolean autoRefresh; // 为 true 时才安排到期刷新

    /**
     * 构造：初始化 SharedPreferences，绑定 Context；首次生成设备标识，迁移旧明文 token；
     * 只有主密文（{key}Enc）而缺备份时补写备份（{key}Bak）。
     */
    public AccountStore(YecaiApp app) {
        context = app.getApplicationContext();
        prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        // The id is computed once and then kept, so later changes to ANDROID_ID or the model do
        // not change the stored deviceId.
        if (!prefs.contains("deviceId")) {
            prefs.edit().putString("deviceId", computeDeviceId(context)).apply();
        }
        // A legacy plaintext token is removed and re-stored encrypted in the same editor, so a
        // single apply commits both changes.
        String legacyToken = prefs.getString("token", null);
        if (legacyToken != null) {
            SharedPreferences.Editor e = prefs.edit().remove("token");
            storeSecret(e, "token", legacyToken);
            e.apply();
        }
        // 主密文存在而无备份时，补写备份。
        SharedPreferences.Editor heal = prefs.edit();
        boolean hasHeal = false;
        for (String key : new String[]{"token", "ticket"}) {
            // A key is skipped when it has no primary ciphertext or already has a backup.
            if (!prefs.contains(key + "Enc") || prefs.contains(key + "Bak")) continue;
            // If the primary cannot be decrypted, plain is null and no backup is written for that
            // key.
            String plain = MiscUtils.decryptAesGcm(prefs.getString(key + "Enc", null));
            String bak = plain == null ? null : MiscUtils.encryptWithKey(plain, getSecretKey());
            if (bak != null) {
                heal.putString(key + "Bak", bak);
                hasHeal = true;
            }
        }
        // Only writes when at least one backup was actually produced.
        if (hasHeal) {
            heal.apply();
        }
    }

    /**
     * 紧凑 OS 版本串，形如 14（API 34）。
     */
    public static String getOsVersionLabel() {
        StringBuilder sb = new StringBuilder();
        sb.append(Build.VERSION.RELEASE);
        sb.append("（API ");
        // For example, release "14" and SDK 34 give "14（API 34）".
        return AppUtils.appendIntAndText(Build.VERSION.SDK_INT, "）", sb);
    }

    /**
     * 生成本机稳定标识：ANDROID_ID、厂商与型号做 SHA-256，取前 32 位十六进制。
     */
    public static String computeDeviceId(Context context) {
        String androidId = "";
        try {
            // If the lookup throws, androidId stays empty and the hash covers only the prefix,
            // manufacturer and model.
            androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        } catch (Exception ignored) {
        }
        String channelId = "yecai|" + androidId + "|" + Build.MANUFACTURER + "|" + Build.MODEL;

        String digest = "";
        try {
            digest = toHex(MessageDigest.getInstance("SHA-256")
                    .digest(channelId.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ignored) {
        }
        // SHA-256 yields 64 hex characters, and the first 32 (128 bits) are kept.
        return digest.substring(0, 32);
    }

    /**
     * 设备厂商与型号。
     */
    public static String getDeviceModel() {
        // trim only strips the outer space left when the manufacturer or model is empty.
        return (Build.MANUFACTURER + " " + Build.MODEL).trim();
    }

    /**
     * 字节数组转十六进制字符串。
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The high nibble comes first and forDigit gives lowercase. For (byte)0xA5, which is
            // -91, ">> 4" sign-extends to -6, and "& 0xF" gives 10, so "a" is written, then "5".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    public final String getDeviceId() {
        // Returns an empty string if the constructor never stored an id.
        return prefs.getString("deviceId", "");
    }

    public final boolean isLoggedIn() {
        // A missing expiresAt reads as 0, so the account counts as logged out.
        return hasToken() && System.currentTimeMillis() < prefs.getLong("expiresAt", 0L);
    }

    public final String getDisplayName() {
        String phone = prefs.getString("phone", null);
        // Only 11-character numbers are masked; "13812345678" becomes "138****5678". Other lengths
        // fall through to the username.
        if (phone != null && phone.length() == 11) {
            return phone.substring(0, 3) + "****" + phone.substring(7);
        }
        String username = prefs.getString("username", null);
        return username == null ? "未登录" : username;
    }

    /**
     * 多画中画权益：优先取有效 ticket；无 ticket 密文，或 ticket 解不开而本地会员未到期时，读本地 entitlements。
     */
    public final boolean hasMultiPip() {
        if (!isLoggedIn()) {
            return false;
        }
        LicenseToken ticket = getTicket();
        if (ticket != null) {
            return ticket.entitlements.optBoolean("PIP_MULTI", false);
        }
        // Because && binds tighter than ||, local entitlements apply when no ticket ciphertext
        // exists at all. When a ticket ciphertext exists but does not decrypt, they apply only
        // while PRO_UNTIL is still in the future.
        if (!prefs.contains("ticketEnc") && !prefs.contains("ticketBak")
                || readSecret("ticket") == null
                && getEntitlements().optLong("PRO_UNTIL", 0L) > System.currentTimeMillis()) {
            return getEntitlements().optBoolean("PIP_MULTI", false);
        }
        // This is also reached when the ticket decrypts but getTicket rejected it.
        return false; // 授权密文存在却无效/过期
    }

    public final int getDeviceLimit() {
        // When isNotSystemUid() is true, the limit is unlimited whether or not anyone is logged
        // in.
        if (MapLaunchHelper.isNotSystemUid()) {
            Context appContext = ResizeCompat.appContext;
            return Integer.MAX_VALUE;
        }
        if (!isLoggedIn()) return 0;                               // 未登录：不给额度
        return hasMultiPip() ? Integer.MAX_VALUE : 1; // 单屏用户 1 台
    }

    /**
     * 会员截止：优先 ticket 的 PRO_UNTIL，其次本地 entitlements，最后 memberUntil。
     */
    public final long getMemberUntil() {
        LicenseToken ticket = getTicket();
        // A ticket is used only when its proUntil is positive; otherwise later sources are tried.
        if (ticket != null && ticket.proUntil > 0L) {
            return ticket.proUntil;
        }
        long entUntil = getEntitlements().optLong("PRO_UNTIL", 0L);
        if (entUntil > 0L) {
            return entUntil;
        }
        return prefs.getLong("memberUntil", 0L);
    }

    public final boolean isLifetime() {
        LicenseToken ticket = getTicket();
        // A valid ticket decides even when its licensed flag is false; the stored lifetime flag is
        // used only without one.
        return ticket != null ? ticket.licensed : prefs.getBoolean("lifetime", false);
    }

    /**
     * 剩余天数：向上取整，不足 1 天按 1 算，已过期为 0。
     */
    public final int getDaysLeft() {
        long diff = getMemberUntil() - System.currentTimeMillis();
        if (diff <= 0L) {
            return 0;
        }
        // This is ceiling division; 1.5 days (129,600,000 ms) plus 86,399,999 gives 215,999,999,
        // which divides by 86,400,000 to 2.
        return (int) Math.max(1L, (diff + 86_399_999L) / 86_400_000L);
    }

    /**
     * 安装包 SHA-256，按 APK 更新时刻缓存；出错返回空串。
     */
    public final String getApkSha256() {
        SharedPreferences p = prefs;
        Context ctx = context;
        try {
            // lastUpdateTime changes when the package is installed or updated, so the cache key
            // changes and forces a rehash.
            long mtime = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).lastUpdateTime;
            String key = "apkSha:" + mtime; // 按 APK 更新时刻分桶
            String cached = p.getString(key, null);
            if (cached != null) {
                return cached;
            }
            String apkPath = ctx.getApplicationInfo().sourceDir;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] stripBuf = new byte[16384];
            try (InputStream in = new FileInputStream(apkPath)) {
                int read;
                // The file is hashed in 16 KiB chunks until read returns -1 at end of file.
                while ((read = in.read(stripBuf)) > 0) {
                    digest.update(stripBuf, 0, read);
                }
            }
            String hex = toHex(digest.digest());
            SharedPreferences.Editor edit = p.edit(); // 顺手清旧桶，只剩当前这份
            for (Map.Entry e : p.getAll().entrySet()) {
                if (((String) e.getKey()).startsWith("apkSha:")) {
                    edit.remove((String) e.getKey());
                }
            }
            edit.putString(key, hex).apply();
            return hex;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 公共参数：apk_sha256/version_code/flavor/android/channel/store_heal。
     */
    public final void putCommonParams(JSONObject params) throws JSONException {
        // This can be an empty string when hashing failed.
        params.put("apk_sha256", getApkSha256());
        params.put("version_code", 130);
        params.put("flavor", "qcom");
        params.put("android", getOsVersionLabel());
        params.put("channel", UpdateChecker.channelName(context));
        // storeHeal counts token recoveries from the backup in readSecret and is sent only when
        // positive.
        int heal = prefs.getInt("storeHeal", 0);
        if (heal > 0) {
            params.put("store_heal", heal);
        }
    }

    /**
     * 刷新令牌：后台调用续期接口；force=false 且距上次刷新不足 6 小时则跳过。
     */
    public final void refreshToken(boolean force) {
        String token = readSecret("token");
        // Returns when there is no token or a refresh is already in flight.
        if (token == null || refreshing) {
            return;
        }
        // since is negative if refreshedAt lies ahead of the clock, and such a call is not
        // skipped. A refresh 2 hours ago gives 7,200,000, which is under 21,600,000, so it is
        // skipped unless forced.
        long since = System.currentTimeMillis() - prefs.getLong("refreshedAt", 0L);
        if (!force && since >= 0L && since < 21_600_000L) {
            return;
        }
        // The flag is set before dispatch so further calls return early.
        refreshing = true;
        // Both handler instances get this snapshot; saveLoginResult and logout increment
        // generation, so any later value differs from it.
        int gen = generation; // 发起时的代次
        AppExecutors.runOnDownloadThread(new TaskCallback(8, this, token),
                new AuthResponseHandler(this, gen), new AuthResponseHandler(this, gen));
    }

    /**
     * 在会话或 ticket 到期后 1 秒安排刷新，最长延迟 6 小时。
     */
    public final void scheduleRefresh() {
        // Clearing first keeps at most one pending reload, and it also cancels that reload when
        // autoRefresh is off or the token is gone.
        handler.removeCallbacks(reloadTask);
        if (!autoRefresh || !hasToken()) {
            return;
        }
        long now = System.currentTimeMillis();
        long delay = prefs.getLong("expiresAt", 0L); // 会话本身的到期
        LicenseToken ticket = getTicket();
        if (ticket != null) {
            delay = Math.min(delay, ticket.expiresAt); // 离线授权更短则以它为准
        }
        // A missing expiresAt (0) lands here, so nothing is scheduled.
        if (delay <= now) {
            return; // 已到期，不再安排
        }
        // Expiry in 2 hours posts after 7,201,000 ms; expiry in 10 hours is capped at 21,600,000
        // ms.
        handler.postDelayed(reloadTask, Math.min(delay - now + 1_000L, 21_600_000L));
    }

    /**
     * 写入登录结果：令牌与 ticket 密文、entitlements、expiresAt/refreshedAt，
     * 以及 user 中的 username/phone/memberUntil/lifetime/mustChange；随后回调监听器并安排刷新。
     */
    public final void saveLoginResult(JSONObject result, String fallbackUsername) {
        // Incremented before writing, so a refresh started earlier holds an older generation.
        generation++;
        throttle.minValue = 0L; // 新会话清除请求节流
        throttle.maxValue = 0L;
        JSONObject user = result.optJSONObject("user");
        // optLong defaults expires_at to 0, which leaves isLoggedIn false.
        SharedPreferences.Editor edit = prefs.edit()
                .putLong("expiresAt", result.optLong("expires_at"))
                .putLong("refreshedAt", System.currentTimeMillis())
                .remove("token"); // 只存密文，明文绝不落盘
        // A missing token is stored as an encrypted empty string, which hasToken and isTokenReady
        // treat as no token.
        storeSecret(edit, "token", result.optString("token"));
        // A response without a ticket removes the previous ticket ciphertexts.
        saveTicket(edit, result);
        applyEntitlements(edit, result);
        if (user != null) {
            edit.putString("username", user.optString("username", fallbackUsername));
            String phone = user.optString("phone", "");
            if (phone.isEmpty()) {
                edit.remove("phone"); // 绑定清空则跟着清，避免显示旧号码打码
            } else {
                edit.putString("phone", phone);
            }
            edit.putLong("memberUntil", user.optLong("member_until"));
            edit.putBoolean("lifetime", user.optBoolean("lifetime"));
            edit.putBoolean("mustChange", user.optBoolean("must_change_password"));
        } else if (fallbackUsername != null) {
            edit.putString("username", fallbackUsername);
        }
        // A single apply commits the token, ticket, entitlements and user fields together.
        edit.apply();
        // ticketInfo itself is left in place, but getTicket re-parses because the decrypted ticket
        // no longer equals a null ticketCache.
        ticketCache = null; // ticketInfo 与之配对，一起失效
        notifyListeners();
        scheduleRefresh();
    }

    /**
     * 令牌就绪：有非空令牌，且已过节流时刻。
     */
    public final boolean isTokenReady() {
        String token = readSecret("token");
        // Because minValue is compared with elapsedRealtime, resetting it to 0 makes the token
        // ready immediately.
        return token != null && !token.trim().isEmpty() && SystemClock.elapsedRealtime() >= throttle.minValue;
    }

    public final void saveTicket(SharedPreferences.Editor edit, JSONObject result) {
        String ticket = result.optString("ticket", "");
        if (ticket.isEmpty()) {
            edit.remove("ticketEnc").remove("ticketBak");
            return;
        }
        storeSecret(edit, "ticket", ticket);
        // The ticket is parsed against the stored device id; the clock anchors are written only
        // when it parses and has a positive issuedAt.
        LicenseToken parsed = LicenseToken.parse(ticket, getDeviceId());
        if (parsed != null && parsed.issuedAt > 0L) {
            // The server issue time is stored next to the monotonic clock at save time, so
            // getTicket can derive the current time without trusting the system clock.
            SharedPreferences.Editor anchor = edit.putLong("tkAnchorWall", parsed.issuedAt)
                    .putLong("tkAnchorElapsed", SystemClock.elapsedRealtime());
            int boot = -1;
            try {
                // -1 is stored when boot_count is unreadable, and getTicket ignores anchors whose
                // boot count is negative.
                boot = Settings.Global.getInt(context.getContentResolver(), "boot_count", -1);
            } catch (Throwable ignored) {
            }
            anchor.putInt("tkAnchorBoot", boot);
        }
    }

    /**
     * 保存服务端下发的 entitlements；服务端判为非官方构建时清掉 APK 摘要缓存。
     */
    public final void applyEntitlements(SharedPreferences.Editor edit, JSONObject result) {
        JSONObject ent = result.optJSONObject("entitlements");
        // A response without entitlements leaves the previously stored "ent" unchanged.
        if (ent != null) {
            edit.putString("ent", ent.toString());
        }
        if ("unofficial_build".equals(result.optString("reason"))) {
            // Removing every apkSha: key makes the next getApkSha256 rehash the APK. The keys are
            // read from prefs, not from the editor.
            for (Map.Entry e : prefs.getAll().entrySet()) {
                if (((String) e.getKey()).startsWith("apkSha:")) {
                    edit.remove((String) e.getKey());
                }
            }
        }
    }

    public final void notifyListeners() {
        // CopyOnWriteArrayList iterates over a snapshot, so listeners may register or unregister
        // during a callback.
        for (AccountListener listener : (CopyOnWriteArrayList<AccountListener>) listeners) {
            listener.onAccountChanged();
        }
    }

    /**
     * 登出：清除令牌、ticket、entitlements、到期与会员字段及时钟锚点，回调监听。
     */
    public final void logout() {
        generation++;
        // The device id, username, phone, storeHeal and APK hash cache are kept. Stale secretCache
        // entries are not returned because readSecret returns null as soon as both ciphertexts are
        // gone.
        prefs.edit().remove("token").remove("tokenEnc").remove("tokenBak")
                .remove("ticketEnc").remove("ticketBak").remove("ent")
                .remove("expiresAt").remove("refreshedAt").remove("memberUntil")
                .remove("lifetime").remove("mustChange")
                .remove("tkAnchorWall").remove("tkAnchorElapsed").remove("tkAnchorBoot").apply();
        ticketCache = null;
        ticketInfo = null;
        notifyListeners();
    }

    /** The server refused the stored token: only the token goes, the rest of the account stays. */
    public final void clearToken() {
        // Generation, ticket, expiry and member fields stay as they are. isLoggedIn still turns
        // false, because hasToken fails.
        prefs.edit().remove("token").remove("tokenEnc").remove("tokenBak").apply();
        secretCache.remove("token");
        notifyListeners();
    }

    /** How many picture-in-picture cards the card engine may keep. */
    public final int currentTrimLevel() {
        return getDeviceLimit();
    }

    public final int snapshot() {
        return getDeviceLimit();
    }

    /** 本机存有非空 token，不校验是否过期。 */
    public final boolean hasToken() {
        String token = readSecret("token");
        // A whitespace-only token counts as none.
        return !(token == null || token.trim().isEmpty());
    }

    /**
     * 读取本地缓存的 entitlements，缺失或解析失败时返回空对象。
     */
    public final JSONObject getEntitlements() {
        try {
            String raw = prefs.getString("ent", "");
            // A missing "ent" gives an empty object, and malformed JSON is caught below.
            return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public final LicenseToken getTicket() {
        String ticket = readSecret("ticket");
        if (ticket == null) {
            return null;
        }
        // The ticket is parsed only when the decrypted string changes; a null parse result is
        // cached as well.
        if (!ticket.equals(ticketCache)) {
            ticketCache = ticket;
            ticketInfo = LicenseToken.parse(ticket, getDeviceId());
        }
        LicenseToken info = ticketInfo;
        // This first check uses the system clock, which can be moved back to extend validity.
        if (info == null || info.expiresAt <= System.currentTimeMillis()) {
            return null; // 无效或已过期
        }
        // 可信时间：锚点墙钟 + 同一次开机内流逝的单调时间；开机次数不符则不可用
        SharedPreferences sp = prefs;
        long anchor = sp.getLong("tkAnchorWall", 0L);
        long elapsedAt = sp.getLong("tkAnchorElapsed", -1L);
        int boot = -1;
        try {
            boot = Settings.Global.getInt(context.getContentResolver(), "boot_count", -1);
        } catch (Throwable ignored) {
        }
        long trusted = -1L;
        // The -2 default means a missing stored boot count never matches a readable one (≥ 0).
        if (anchor > 0L && elapsedAt >= 0L && boot >= 0 && boot == sp.getInt("tkAnchorBoot", -2)) {
            long elapsed = SystemClock.elapsedRealtime();
            // An elapsed value below the anchored one means the monotonic clock restarted, so no
            // trusted time is derived.
            if (elapsed >= elapsedAt) {
                // With anchor 1,000,000, elapsedAt 500 and elapsed 3,600,500, trusted is
                // 4,600,000, so a ticket expiring at 4,000,000 is rejected.
                trusted = elapsed - elapsedAt + anchor;
            }
        }
        if (trusted > 0L && ticketInfo.expiresAt <= trusted) {
            return null; // 本机时钟被前移已过证书到期：按过期处理
        }
        return ticketInfo;
    }

    /**
     * 设备备份密钥：SHA-256("yecai-store-v1|" + 设备标识 + "|" + 包名)，进程内缓存。
     */
    public final byte[] getSecretKey() {
        // The key is cached for the process lifetime; a failed digest leaves secretKey null, so it
        // is retried.
        if (secretKey != null) {
            return secretKey;
        }
        byte[] key = null;
        // The id is recomputed here rather than read from prefs, so a change in ANDROID_ID or the
        // model yields a different key than the one that sealed existing backups.
        String binding = computeDeviceId(context) + "|" + context.getPackageName();
        try {
            key = MessageDigest.getInstance("SHA-256")
                    .digest(("yecai-store-v1|" + binding).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
        secretKey = key;
        return key;
    }

    /**
     * 写入 editor：主密文存 {key}Enc，设备密钥加密的备份存 {key}Bak；某项加密失败则移除该项。
     */
    public final void storeSecret(SharedPreferences.Editor edit, String key, String plain) {
        // The two copies are independent; a copy that fails to encrypt is removed, so no stale
        // ciphertext stays beside the new one.
        String sealed = MiscUtils.encryptAesGcm(plain);
        if (sealed != null) {
            edit.putString(key + "Enc", sealed);
        } else {
            edit.remove(key + "Enc");
        }
        String backup = MiscUtils.encryptWithKey(plain, getSecretKey());
        if (backup != null) {
            edit.putString(key + "Bak", backup);
        } else {
            edit.remove(key + "Bak");
        }
    }

    /**
     * 读取密文：先解主密文 {key}Enc，失败则用设备密钥解备份 {key}Bak 并重写主密文
     * （token 键另记 storeHeal 计数）；按两份密文缓存解出的明文。
     */
    public final synchronized String readSecret(String key) {
        // synchronized serializes cache access and the repair writes below.
        SharedPreferences sp = prefs;
        String sealed = sp.getString(key + "Enc", null);
        String backup = sp.getString(key + "Bak", null);
        if (sealed == null && backup == null) {
            return null;
        }
        HashMap cache = secretCache;
        String[] cached = (String[]) cache.get(key);
        // A cache hit requires both stored ciphertexts to equal those that produced the plaintext,
        // so any rewrite forces a new decrypt.
        if (cached != null && Objects.equals(cached[0], sealed)
                && Objects.equals(cached[1], backup)) {
            return cached[2];
        }
        String out = MiscUtils.decryptAesGcm(sealed);
        if (out == null && backup != null) {
            out = MiscUtils.decryptWithKey(backup, getSecretKey());
            if (out != null) {
                // Only token recoveries increase storeHeal, which putCommonParams reports.
                if ("token".equals(key)) {
                    RateLimitedLog.logRateLimited("Account.secret",
                            "令牌靠设备备份恢复（Keystore 解不开）");
                    sp.edit().putInt("storeHeal", sp.getInt("storeHeal", 0) + 1).apply();
                }
                String healed = MiscUtils.encryptAesGcm(out);
                if (healed != null) {
                    sp.edit().putString(key + "Enc", healed).apply();
                    // sealed is updated so the cache entry matches the newly stored primary copy.
                    sealed = healed;
                }
            }
        }
        if (out != null) {
            cache.put(key, new String[]{sealed, backup, out});
        } else {
            // A failed decrypt drops the cache entry, so the next call tries again.
            cache.remove(key);
        }
        return out;
    }
}
