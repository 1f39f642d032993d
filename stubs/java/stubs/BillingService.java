/*
 * Stand-in for billing and invites (a plain stand-in, not a rebuilt billing service). It answers unpaid: products
 * come from stubs/data/products.json (/products lists the memberships; per_job holds what a job orders), an order gets a plain PNG for its QR and stays pending until a test's own
 * call, mark(), sets it paid or closed; only a paid order makes the account a member, or, for a per-use product,
 * gives one credit of each product its "grants" names, which the job's stand-in spends. Redeem codes and withdrawals
 * are refused, and the invite page shows the user's own code with nothing earned.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class BillingService implements StubServer.Service {
    private final StubServer server;
    /** Orders by out_trade_no. */
    public final Map<String, JSONObject> orders = Collections.synchronizedMap(new HashMap<>());
    /** The invite code each account has filled in: {who, at}. */
    private final Map<String, JSONObject> bound = Collections.synchronizedMap(new HashMap<>());

    BillingService(StubServer server) {
        this.server = server;
    }

    @Override
    public StubServer.Response serve(StubServer.Request r) throws Exception {
        String path = r.api();
        if (!path.equals("/products") && !path.startsWith("/pay/") && !path.startsWith("/invite") && !path.equals("/redeem"))
            return null;
        String account = server.user(r);
        if (account == null) return StubServer.Response.badToken();
        switch (path) {
            case "/products": {
                JSONObject products = products();
                products.remove("per_job");
                return StubServer.Response.ok(products.put("can_bind", !bound.containsKey(account)));
            }
            case "/pay/native/create": {
                JSONObject product = product(r.json().optString("product"));
                if (product == null) return StubServer.Response.error(400, "bad_product", "没有这个商品");
                String no = UUID.randomUUID().toString().replace("-", "");
                JSONObject order = new JSONObject().put("out_trade_no", no).put("account", account)
                        .put("product", product.getString("product")).put("days", product.optInt("days"))
                        .put("status", "pending").put("expires_at", System.currentTimeMillis() + 900_000L)
                        .put("channel", "alipay".equals(r.json().optString("channel")) ? "alipay" : "wechat")
                        .put("channels", new JSONArray().put("wechat").put("alipay"))
                        .put("title", product.optString("title")).put("amount_fen", product.optInt("amount_fen"));
                orders.put(no, order);
                return StubServer.Response.ok(new JSONObject(order.toString()).put("qr_image", AccountService.pngBase64(0xFF2A5BD7)));
            }
            case "/pay/status": {
                JSONObject order = orders.get(r.query.getOrDefault("out_trade_no", ""));
                if (order == null || !account.equals(order.optString("account")))
                    return StubServer.Response.error(404, "not_found", "没有这笔订单");
                JSONObject reply = new JSONObject().put("out_trade_no", order.getString("out_trade_no")).put("status", order.getString("status"));
                if ("paid".equals(order.getString("status"))) reply.put("member_until", server.memberUntil(account));
                return StubServer.Response.ok(reply);
            }
            case "/redeem":
                return StubServer.Response.error(400, "bad_code", "兑换码不存在或已用过");
            case "/invite":
                return StubServer.Response.ok(invite(account));
            case "/invite/bind": {
                String code = r.json().optString("invite_code").trim().toUpperCase(Locale.ROOT);
                String owner = null;
                for (String other : new ArrayList<>(server.tokens.values()))
                    if (!other.equals(account) && code(other).equals(code)) owner = other;
                if (owner == null) return StubServer.Response.error(400, "bad_code", "没有这个邀请码");
                if (bound.containsKey(account)) return StubServer.Response.error(400, "already_bound", "已经填过邀请码了");
                bound.put(account, new JSONObject().put("who", owner).put("at", System.currentTimeMillis()));
                return StubServer.Response.ok(invite(account));
            }
            case "/invite/withdraw":
                return StubServer.Response.error(400, "too_little", "可提现金额不足");
            default:
                return null;
        }
    }

    /**
     * The test-only call: marks an order paid (the account becomes a member for the product's days, and has a credit of
     * each product that it grants) or closed.
     */
    public void mark(String outTradeNo, String status) throws Exception {
        JSONObject order = orders.get(outTradeNo);
        order.put("status", status);
        if (!"paid".equals(status)) return;
        String account = order.getString("account");
        long from = Math.max(System.currentTimeMillis(), server.memberUntil(account));
        server.members.put(account, from + order.optInt("days") * 86_400_000L);
        JSONArray grants = product(order.getString("product")).optJSONArray("grants");
        for (int i = 0; grants != null && i < grants.length(); i++) server.credits.merge(account + "/" + grants.getString(i), 1, Integer::sum);
    }

    private static JSONObject products() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(StubServer.data("products.json").toPath()), "UTF-8"));
    }

    private static JSONObject product(String id) throws Exception {
        JSONArray list = products().getJSONArray("products"), jobs = products().getJSONArray("per_job");
        for (int i = 0; i < jobs.length(); i++) list.put(jobs.get(i));
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).optString("product").equals(id)) return list.getJSONObject(i);
        return null;
    }

    /** An account's own invite code: letters and digits made from its name. */
    static String code(String account) {
        return Integer.toString(Math.abs(account.hashCode() % 2_000_000_000), 36).toUpperCase(Locale.ROOT);
    }

    private JSONObject invite(String account) throws Exception {
        JSONObject me = new JSONObject().put("code", code(account)).put("can_bind", !bound.containsKey(account))
                .put("invited", 0).put("paid_users", 0).put("earned_fen", 0).put("available_fen", 0)
                .put("pending_fen", 0).put("withdrawn_fen", 0).put("can_withdraw", false).put("min_withdraw_fen", 2000)
                .put("invitees", new JSONArray()).put("withdrawals", new JSONArray());
        if (bound.containsKey(account)) me.put("bound", bound.get(account));
        return me;
    }
}
