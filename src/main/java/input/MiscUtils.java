/*
 * Static helpers that share only the key alias. Strings are sealed with AES-GCM under a 256-bit
 * key kept in the Android Keystore, or under a key the caller supplies. Both variants produce
 * Base64 of the 12-byte IV followed by the ciphertext and its 128-bit tag, and return null instead
 * of throwing. The rest reflectively checks the focused stack on old systems, lists the app's
 * virtual displays for a report, and maps a navigation icon code, a distance in meters and a
 * widget kind to display text.
 */
package input;

import android.hardware.display.DisplayManagerGlobal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.view.DisplayInfo;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** 密文封存（AES-GCM）、导航文字和组件名称。 */
public final class MiscUtils {
    /**
     * keystoreKey finds or creates the AES key under this alias. A different alias would generate
     * a new key, and strings sealed under the old one could no longer be opened.
     */
    public static final String KEY_ALIAS = "yecai-store";

    // ===== AES-GCM：输出是 Base64(12 字节 IV + 密文)，失败返回 null =====

    /** 用 Android Keystore 里的密钥封存。 */
    public static String encryptAesGcm(String plain) {
        try {
            // No IV is supplied here: the Keystore cipher picks a random one on init, and seal
            // reads it back with getIV.
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, keystoreKey());
            return seal(c, plain);
        } catch (Throwable t) {
            Log.w("YecaiStore", "Keystore 加密失败: " + t);
            return null;
        }
    }

    public static String decryptAesGcm(String sealed) {
        if (sealed == null) return null;
        try {
            byte[] all = Base64.decode(sealed, Base64.NO_WRAP);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV and the tag is 128 bits. Input shorter than 12 bytes
            // after decoding, a wrong key or any altered byte throws, and the method returns null.
            c.init(Cipher.DECRYPT_MODE, keystoreKey(), new GCMParameterSpec(128, all, 0, 12));
            return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            Log.w("YecaiStore", "Keystore 解密失败: " + t);
            return null;
        }
    }

    /** 用给定的 256 位密钥封存。 */
    public static String encryptWithKey(String plain, byte[] key) {
        // AES accepts 16, 24 or 32 byte keys; any other length fails in init and returns null.
        if (plain == null || key == null) return null;
        try {
            byte[] iv = new byte[12];
            // Each call draws a fresh random IV, since GCM must not reuse an IV under the same
            // key.
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return seal(c, plain);
        } catch (Throwable t) {
            // Failures here are not logged, unlike in the Keystore variants.
            return null;
        }
    }

    public static String decryptWithKey(String sealed, byte[] key) {
        if (sealed == null || key == null) return null;
        try {
            byte[] all = Base64.decode(sealed, Base64.NO_WRAP);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, all, 0, 12));
            return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Joins the IV and the ciphertext with its tag. NO_WRAP keeps the Base64 on one line. Example:
     * 5 UTF-8 bytes become 12 + 5 + 16 = 33 bytes, encoded as 44 characters.
     */
    private static String seal(Cipher c, String plain) throws Exception {
        byte[] iv = c.getIV();
        byte[] body = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] all = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, all, iv.length, body.length);
        return Base64.encodeToString(all, Base64.NO_WRAP);
    }

    /**
     * synchronized so that two first-time callers cannot both generate a key. An existing
     * secret-key entry under the alias is reused; otherwise a 256-bit key is created, limited to
     * GCM without padding, for both encrypting and decrypting.
     */
    private static synchronized SecretKey keystoreKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore provider needs load(null) before entries can be read.
        ks.load(null);
        KeyStore.Entry entry = ks.getEntry(KEY_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return gen.generateKey();
    }

    // ===== 旧系统（API 27）的焦点栈 =====

    /** 有焦点的栈在这块屏上，顶上的任务是 taskId。 */
    public static boolean isFocusedStackAt(int displayId, int taskId) throws Exception {
        // The focused stack id comes back boxed and is unboxed by the reflective call to
        // getStackInfo(int). As in MathUtil.isFocusedTask, the top task is the last entry of
        // taskIds.
        Object stackId = MathUtil.invokeActivityManager("getFocusedStackId", new Class[0]);
        Object info = MathUtil.invokeActivityManager("getStackInfo", new Class[]{int.class}, stackId);
        if (info == null) return false;
        int[] ids = (int[]) info.getClass().getField("taskIds").get(info);
        return info.getClass().getField("displayId").getInt(info) == displayId
                && ids != null && ids.length > 0 && ids[ids.length - 1] == taskId;
    }

    // ===== 反馈报告 =====

    /** 本桌面建的虚拟屏（名字以 Yecai- 开头）：屏号、应用、分辨率、dpi；没有时返回空串。 */
    public static String describeWindows() {
        StringBuilder sb = new StringBuilder();
        try {
            DisplayManagerGlobal dmg = DisplayManagerGlobal.getInstance();
            for (int id : dmg.getDisplayIds()) {
                DisplayInfo info = dmg.getDisplayInfo(id);
                // Only displays whose name starts with the 6-character prefix tested here are
                // listed; substring(6) drops that prefix and prints the rest of the name.
                if (info == null || info.name == null || !info.name.startsWith("Yecai-")) continue;
                sb.append("  屏 ").append(id).append(' ').append(info.name.substring(6)).append(' ')
                        .append(info.logicalWidth).append('×').append(info.logicalHeight).append(' ')
                        .append(info.logicalDensityDpi).append("dpi\n");
            }
        } catch (Throwable t) {
            // Any failure, such as the hidden DisplayManagerGlobal API being unavailable, becomes
            // a one-line note in the report instead of an exception.
            return "窗口的虚拟屏：读不到（" + t + "）\n";
        }
        return sb.length() == 0 ? "" : "窗口的虚拟屏：\n" + sb;
    }

    // ===== 导航（高德车机广播的 ICON 值） =====

    /** {箭头, 动作} */
    public static String[] getManeuverIcon(int icon) {
        // Codes not listed, including 0 and 1, fall back to the straight arrow with the
        // follow-current-road text.
        switch (icon) {
            case 2: return new String[]{"↰", "左转"};
            case 3: return new String[]{"↱", "右转"};
            case 4: return new String[]{"↖", "向左前方"};
            case 5: return new String[]{"↗", "向右前方"};
            case 6: return new String[]{"↙", "向左后方"};
            case 7: return new String[]{"↘", "向右后方"};
            case 8: return new String[]{"↶", "掉头"};
            case 9: return new String[]{"↑", "直行"};
            case 10: return new String[]{"◎", "到达途经点"};
            case 11: return new String[]{"↻", "进入环岛"};
            case 12: return new String[]{"↗", "驶出环岛"};
            case 13: return new String[]{"Ⓢ", "到达服务区"};
            case 14: return new String[]{"Ⓣ", "到达收费站"};
            case 15: return new String[]{"⚑", "到达目的地"};
            case 16: return new String[]{"↑", "进入隧道"};
            case 17: return new String[]{"↖", "靠左"};
            case 18: return new String[]{"↗", "靠右"};
            default: return new String[]{"↑", "沿当前道路"};
        }
    }

    /** 不到 1 公里按 10 米取整（至少 10 米），10 公里内留一位小数。 */
    public static String formatDistance(int meters) {
        // Example: 4 m rounds to 0 and is raised to 10 m. 995 m rounds to 1000 and prints as 1000
        // 米, because the kilometre branch is chosen on the raw value.
        if (meters < 1000) return Math.max(10, Math.round(meters / 10.0f) * 10) + " 米";
        if (meters < 10000) {
            // Locale.ROOT keeps a dot as the decimal sign so the ".0" check works. Example: 2000
            // gives 2.0, shown as 2; 2300 gives 2.3.
            String km = String.format(Locale.ROOT, "%.1f", meters / 1000.0f);
            return (km.endsWith(".0") ? km.substring(0, km.length() - 2) : km) + " 公里";
        }
        // From 10 km on, whole kilometres are shown: 12600 gives 13.
        return Math.round(meters / 1000.0f) + " 公里";
    }

    // ===== 仪表盘组件 =====

    public static String translateTag(String kind) {
        // An unknown kind is returned unchanged; a null kind throws, as any switch on a String
        // does.
        switch (kind) {
            case "clock": return "时钟";
            case "date": return "日期";
            case "nav": return "导航";
            case "speed": return "车速";
            case "weather": return "天气";
            case "forecast": return "天气预报";
            case "lyric": return "歌词";
            case "song": return "歌曲";
            case "media": return "媒体";
            case "dest": return "目的地";
            default: return kind;
        }
    }
}
