/*
 * Stand-in for the account service's sign-in (a plain stand-in, not a rebuilt account service): any non-empty
 * account and password signs in; the reply carries a token, its expiry, the user and no entitlement granted.
 */
package stubs;

import org.json.JSONObject;

public final class AccountService implements StubServer.Service {
    private final StubServer server;

    AccountService(StubServer server) {
        this.server = server;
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
            return StubServer.Response.ok(session(account));
        }
        return null;
    }

    /** A session's reply: token, expires_at, user{...} and entitlements with none granted; never a ticket. */
    JSONObject session(String account) throws Exception {
        JSONObject user = new JSONObject().put("username", account).put("phone", account.matches("\\d{11}") ? account : "")
                .put("member_until", server.memberUntil(account)).put("lifetime", false).put("must_change_password", false);
        return new JSONObject().put("token", server.issueToken(account))
                .put("expires_at", System.currentTimeMillis() + 7 * 86_400_000L)
                .put("user", user).put("entitlements", new JSONObject());
    }
}
