/*
 * Verifies and unpacks a signed license token. The part before the first dot is a JSON payload,
 * and the part after it is a SHA-256 ECDSA signature over those exact payload bytes, checked
 * against an embedded public key. After verification the claims must match the device hash from
 * sha256Prefix and carry a future expiry. Version 2 takes entitlements from its ent object, while
 * version 1 builds an equivalent object from flat claims. Any failure yields null, never a partial
 * token.
 */
package app.net;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

/**
 * 授权令牌的验签与解析：用内置 EC 公钥验签 payload，校验设备绑定与有效期。
 * 支持 v1 与 v2（带 ent 权益对象）两种格式。
 */
public final class LicenseToken {
    public final boolean licensed;
    /**
     * Holds PRO_UNTIL from ent in version 2, or claim m in version 1.
     */
    public final long proUntil;
    /**
     * Claim e in epoch milliseconds; parse accepts only values later than now.
     */
    public final long expiresAt;
    public final long issuedAt;
    /**
     * Claim r, which defaults to ok when absent.
     */
    public final String reason;
    public final JSONObject entitlements;

    public LicenseToken(final boolean licensed, final long proUntil, final long expiresAt,
            final long issuedAt, final String reason, final JSONObject entitlements) {
        this.licensed = licensed;
        this.proUntil = proUntil;
        this.expiresAt = expiresAt;
        this.issuedAt = issuedAt;
        this.reason = reason;
        this.entitlements = entitlements;
    }

    /**
     * Hex of the SHA-256 digest of the UTF-8 string, cut to 32 characters, which is the first 16
     * digest bytes. Null is hashed as an empty string, and failure returns an empty string. Each
     * byte gives two lowercase digits, so 0x3f becomes 3f.
     */
    public static String sha256Prefix(final String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16));
                hex.append(Character.forDigit(b & 0xf, 16));
            }
            return hex.substring(0, 32);
        } catch (Exception e) {
            return "";
        }
    }

    /** 令牌格式为 payload.signature（均为 URL 安全 Base64）；验签或校验失败时返回 null。 */
    public static LicenseToken parse(final String token, final String deviceId) {
        if (token.isEmpty()) return null;
        int separator = token.indexOf('.');
        // Rejects a token with no dot, or with its first dot at either end, such as .abc or abc.
        if (separator <= 0 || separator == token.length() - 1) return null;
        try {
            byte[] payload = Base64.decode(token.substring(0, separator), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            byte[] signature = Base64.decode(token.substring(separator + 1), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            // 验签用的 EC 公钥（X.509 编码）。
            byte[] publicBytes = Base64.decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEdDgm5MOq77KGwid6587Msp5rLnwyEzWR3Eo2b3iUBndUk43hcBoJbkcbloZi//Uf7GWzdrwD6bO9d0pP+zwB1w==", Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicBytes));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            verifier.update(payload);
            // The signature is checked on the raw bytes before any JSON parsing.
            if (!verifier.verify(signature)) return null;
            JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            int version = claims.optInt("v");
            if (version != 1 && version != 2) return null;
            if (!sha256Prefix(deviceId).equals(claims.optString("d"))) return null;
            long expiresAt = claims.optLong("e");
            // A missing e reads as 0, so the token is rejected as expired.
            if (expiresAt <= System.currentTimeMillis()) return null;
            long issuedAt = claims.optLong("i");
            String reason = claims.optString("r", "ok");
            if (version == 2) {
                JSONObject entitlements = claims.optJSONObject("ent");
                if (entitlements == null) return null;
                long proUntil = entitlements.optLong("PRO_UNTIL");
                entitlements.optBoolean("PIP_MULTI");
                // licensed is true only if PRO_UNTIL reaches this fixed threshold; a missing
                // PRO_UNTIL reads as 0 and fails.
                return new LicenseToken(proUntil >= 3786883200000L, proUntil, expiresAt, issuedAt, reason, entitlements);
            }
            // In version 1, licensed comes from claim l, PIP_BASIC is always true, and claim ok
            // sets both PIP_MULTI and CLOUD_BACKUP.
            boolean everPro = claims.optBoolean("ok");
            long membershipEnd = claims.optLong("m");
            JSONObject entitlements = new JSONObject();
            entitlements.put("PIP_BASIC", true);
            entitlements.put("PIP_MULTI", everPro);
            entitlements.put("CLOUD_BACKUP", everPro);
            entitlements.put("PRO_UNTIL", membershipEnd);
            return new LicenseToken(claims.optBoolean("l"), membershipEnd, expiresAt, issuedAt, reason, entitlements);
        } catch (Exception e) {
            return null;
        }
    }
}
