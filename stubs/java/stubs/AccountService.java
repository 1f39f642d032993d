/*
 * Stand-in for the account service (a plain stand-in, not a rebuilt account service): any non-empty account and
 * password signs in; the reply carries a token, its expiry, the user and no entitlement granted, and never a
 * licence ticket. Refresh, logout (the token stops working), password change (checks the old one) and a QR sign-in
 * that waits and then expires, since no phone scans here. Billing and invites are answered by BillingService.
 */
package stubs;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public final class AccountService implements StubServer.Service {
    /** How long a QR scene waits before it expires. */
    public static long qrLifeMs = 120_000L;
    private final StubServer server;
    private final BillingService billing;
    /** The password each account last signed in with or set. */
    private final Map<String, String> passwords = Collections.synchronizedMap(new HashMap<>());
    /** QR scenes and when each was made. */
    private final Map<String, Long> scenes = Collections.synchronizedMap(new HashMap<>());

    AccountService(StubServer server) {
        this.server = server;
        this.billing = new BillingService(server);
    }

    /** The billing stand-in, whose test-only call marks an order paid or closed. */
    public BillingService billing() {
        return billing;
    }

    @Override
    public StubServer.Response serve(StubServer.Request r) throws Exception {
        String path = r.api();
        if (path == null) return null;
        if (path.equals("/auth/login") && r.method.equals("POST")) {
            JSONObject body = r.json();
            String account = body.optString("account", body.optString("username")).trim();
            if (account.isEmpty() || body.optString("password").isEmpty())
                return StubServer.Response.error(400, "bad_credentials", "账号或密码不能为空");
            passwords.put(account, body.optString("password"));
            return StubServer.Response.ok(session(account, server.issueToken(account)));
        }
        if (path.equals("/auth/qr/start") && r.method.equals("POST")) {
            String scene = UUID.randomUUID().toString().replace("-", "");
            scenes.put(scene, System.currentTimeMillis());
            return StubServer.Response.ok(new JSONObject().put("scene", scene).put("qr_image", pngBase64(0xFF1E6E3C)));
        }
        if (path.equals("/auth/qr/poll")) {
            Long made = scenes.get(r.query.getOrDefault("scene", ""));
            boolean live = made != null && System.currentTimeMillis() - made < qrLifeMs;
            return StubServer.Response.ok(new JSONObject().put("status", live ? "waiting" : "expired"));
        }
        if (!path.startsWith("/auth/")) return billing.serve(r);
        String account = server.user(r);
        if (account == null) return StubServer.Response.badToken();
        switch (path) {
            case "/auth/refresh":
                return StubServer.Response.ok(session(account, r.token()));
            case "/auth/logout":
                server.tokens.remove(r.token());
                return StubServer.Response.ok(new JSONObject());
            case "/auth/password": {
                JSONObject body = r.json();
                if (!body.optString("old_password").equals(passwords.get(account)))
                    return StubServer.Response.error(400, "bad_password", "原密码不对");
                if (body.optString("new_password").isEmpty())
                    return StubServer.Response.error(400, "bad_password", "新密码不能为空");
                passwords.put(account, body.optString("new_password"));
                return StubServer.Response.ok(new JSONObject().put("ok", true));
            }
            default:
                return null;
        }
    }

    /**
     * A session's reply: token, expires_at, user{...} and entitlements, granted only while the billing stand-in's
     * test-only call has made the account a member; never a ticket.
     */
    JSONObject session(String account, String token) throws Exception {
        long until = server.memberUntil(account);
        JSONObject user = new JSONObject().put("username", account).put("phone", account.matches("\\d{11}") ? account : "")
                .put("member_until", until).put("lifetime", false).put("must_change_password", false);
        JSONObject entitlements = new JSONObject();
        if (until > System.currentTimeMillis()) entitlements.put("PRO_UNTIL", until).put("PIP_MULTI", true);
        return new JSONObject().put("token", token)
                .put("expires_at", System.currentTimeMillis() + 7 * 86_400_000L)
                .put("user", user).put("entitlements", entitlements);
    }

    /** A plain PNG, one solid square on white, base64 as the code decodes it (a QR nobody can scan). */
    static String pngBase64(int color) throws Exception {
        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 120);
        g.setColor(new Color(color));
        g.fillRect(20, 20, 80, 80);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
