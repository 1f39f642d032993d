/*
 * Tests LicenseToken.parse, which takes a token of two URL-safe base64 parts, the claims payload
 * and a signature, joined by a dot, together with a device string. Every malformed or wrongly
 * signed token yields null. sha256Prefix produces the device hash stored in the "d" claim.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LicenseTokenTest {
    /**
     * Flags matching the token encoding: URL-safe alphabet, no padding and no line breaks.
     */
    private static final int B64 = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    @Test
    public void malformedTokensAreRefused() {
        // Cases: empty, no dot, an empty half on either side, characters outside base64, and a
        // well-formed pair that carries no valid signature.
        for (String token : new String[]{"", "abc", ".abc", "abc.", "!!!.???", "e30.e30"}) {
            assertNull(token, LicenseToken.parse(token, "device"));
        }
    }

    @Test
    public void tokenSignedWithAnotherKeyIsRefused() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair other = gen.generateKeyPair();
        // Apart from the signing key, the claims are all valid: version 1, flag l true, this
        // device's hash, and expiry one day ahead. That leaves the key as the only reason for
        // refusal.
        String claims = "{\"v\":1,\"l\":true,\"d\":\"" + LicenseToken.sha256Prefix("device") + "\",\"e\":"
                + (System.currentTimeMillis() + 86400000L) + "}";
        byte[] payload = claims.getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(other.getPrivate());
        signer.update(payload);
        // Signed with a freshly generated P-256 key, not the key parse verifies against.
        String token = Base64.encodeToString(payload, B64) + "." + Base64.encodeToString(signer.sign(), B64);
        assertNull(LicenseToken.parse(token, "device"));
    }

    @Test
    public void deviceHashIsTheFirst128BitsOfSha256() {
        assertEquals("e3b0c44298fc1c149afbf4c8996fb924", LicenseToken.sha256Prefix(null));
        // 128 bits written as hex is 32 characters.
        assertEquals(32, LicenseToken.sha256Prefix("device").length());
    }
}
