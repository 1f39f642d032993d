/*
 * Tests AccountStore, reached as the app's broadcastHub. A login result is kept with the token
 * sealed instead of in plain text. Reads fall back to a device-key backup, and a legacy plain
 * token is sealed when a store is built. Membership checks refuse without both a live session and
 * a verified ticket. The tests share one store instance, so each writes the prefs it relies on.
 * secretCache is cleared before reads so the value really comes from prefs.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.elrerex.launcher.YecaiApp;
import input.MiscUtils;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86_400_000L;

    private static AccountStore store() {
        return ((YecaiApp) RuntimeEnvironment.getApplication()).broadcastHub;
    }

    /**
     * Builds a login response whose member_until lies 1.5 days ahead; ticket and entitlements are
     * added only when non-null.
     */
    private static JSONObject login(long expiresAt, String ticket, String ent) throws Exception {
        JSONObject r = new JSONObject().put("token", "tok-123").put("expires_at", expiresAt)
                .put("user", new JSONObject().put("username", "张三").put("phone", "13812345678")
                        .put("member_until", System.currentTimeMillis() + DAY + DAY / 2));
        if (ticket != null) r.put("ticket", ticket);
        if (ent != null) r.put("entitlements", new JSONObject(ent));
        return r;
    }

    @Test
    public void loginStoresTheTokenSealedAndLogoutClearsTheAccount() throws Exception {
        AccountStore a = store();
        a.saveLoginResult(login(System.currentTimeMillis() + DAY, null, null), "fallback");
        SharedPreferences p = a.prefs;
        assertTrue(a.isLoggedIn());
        assertFalse(p.contains("token")); // never in plain text
        assertTrue(p.contains("tokenBak"));
        a.secretCache.clear();
        assertEquals("tok-123", a.readSecret("token"));
        // The display name masks the middle four digits of the phone number.
        assertEquals("138****5678", a.getDisplayName());
        // member_until is 1.5 days away and the result is 2, so a partial day counts as a whole
        // one.
        assertEquals(2, a.getDaysLeft());

        a.logout();
        assertFalse(a.isLoggedIn());
        assertFalse(a.hasToken());
        // Logout removes both sealed copies and the expiry and membership fields.
        assertFalse(p.contains("tokenEnc") || p.contains("tokenBak") || p.contains("expiresAt") || p.contains("memberUntil"));
        assertEquals(0, a.getDaysLeft());
        assertFalse(a.hasMultiPip());
    }

    @Test
    public void withoutKeystoreTheDeviceKeyBackupCarriesTheSecret() {
        // Robolectric has no AndroidKeyStore: the sealing fails and returns null, the backup stays.
        assertNull(MiscUtils.encryptAesGcm("x"));
        AccountStore a = store();
        SharedPreferences.Editor e = a.prefs.edit();
        // storeSecret writes both copies into the editor. The main copy is then overwritten with a
        // value that does not unseal, in the same commit.
        a.storeSecret(e, "token", "secret");
        e.putString("tokenEnc", "bm90LWEtc2VhbA").commit(); // a main copy that no longer opens
        a.secretCache.clear();
        assertEquals("secret", a.readSecret("token"));
        // The read came from the backup, and storeHeal records one repair.
        assertEquals(1, a.prefs.getInt("storeHeal", 0));
        // A backup sealed under another key does not open.
        a.prefs.edit().putString("tokenBak", MiscUtils.encryptWithKey("secret", new byte[32])).commit();
        assertNull(a.readSecret("token"));
        // Once neither copy opens, hasToken is false as well.
        assertFalse(a.hasToken());
    }

    @Test
    public void legacyPlainTokenIsSealedWhenTheStoreStarts() {
        YecaiApp app = (YecaiApp) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("account", 0).edit().putString("token", "old-plain").commit();
        // Constructing a new store migrates the legacy plain "token" key into sealed storage.
        AccountStore a = new AccountStore(app);
        assertFalse(a.prefs.contains("token"));
        assertEquals("old-plain", a.readSecret("token"));
    }

    @Test
    public void membershipGatesRefuseWithoutAValidLicence() throws Exception {
        AccountStore a = store();
        String pip = "{\"PIP_MULTI\":true,\"PRO_UNTIL\":" + (System.currentTimeMillis() + 30 * DAY) + "}";
        // Not logged in: local entitlements grant nothing.
        a.prefs.edit().putString("ent", pip).commit();
        assertFalse(a.hasMultiPip());
        // A session that has run out.
        a.saveLoginResult(login(System.currentTimeMillis() - 1000, null, pip), null);
        assertFalse(a.isLoggedIn());
        assertFalse(a.hasMultiPip());
        // A ticket that does not verify outweighs the local entitlements.
        a.saveLoginResult(login(System.currentTimeMillis() + DAY, "e30.e30", pip), null);
        assertTrue(a.isLoggedIn());
        assertNull(a.getTicket());
        assertFalse(a.hasMultiPip());
        // The server refusing the token ends the session, the rest stays.
        a.clearToken();
        assertFalse(a.isLoggedIn());
        // clearToken ends the session but keeps profile fields such as the username.
        assertEquals("张三", a.prefs.getString("username", null));
    }
}
