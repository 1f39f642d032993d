/*
 * Stand-in for the account's cloud storage on api.cloud.example: a real working replacement, kept in memory for
 * the stand-in's life. Layouts (/recipes) with share codes (/shares), the devices signed in (/devices), pet saves
 * (/pet/saves) and feedback (/feedback). What is stored is read back, listed and deleted by its own account only.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.pet.CarStore;
import app.pet.PetRegistry;

public final class StorageService implements StubServer.Service {
    /** Bytes of pet saves one account may keep. */
    static final long PET_QUOTA = 50L << 20;
    private final StubServer server;
    private long nextId = 1;
    private final Map<Long, JSONObject> recipes = new LinkedHashMap<>();
    private final Map<String, JSONObject> shares = new HashMap<>();
    /** Pet saves: key to {id, kind, meta, sha256, size, owner} and its bytes; per account its deleted keys and switch. */
    private final Map<String, JSONObject> saves = new LinkedHashMap<>();
    private final Map<String, byte[]> saveBytes = new HashMap<>();
    private final Map<String, Set<String>> deleted = new HashMap<>();
    private final Set<String> savesOff = new HashSet<>();
    /** Feedback as received, with the account that sent it (empty for none): read back by a test's own call. */
    public final List<JSONObject> feedback = Collections.synchronizedList(new ArrayList<>());

    StorageService(StubServer server) {
        this.server = server;
    }

    @Override
    public synchronized StubServer.Response serve(StubServer.Request r) throws Exception {
        String path = r.api();
        if (path == null) return null;
        String user = server.user(r);
        if (path.equals("/feedback") && r.method.equals("POST")) {
            feedback.add(r.json().put("account", user == null ? "" : user));
            return StubServer.Response.ok(new JSONObject().put("ok", true));
        }
        if (path.startsWith("/shares/") && r.method.equals("GET")) {
            JSONObject share = shares.get(path.substring(8).trim().toUpperCase());
            JSONObject recipe = share == null ? null : recipes.get(share.getLong("recipe"));
            long ends = share == null ? 0 : share.getLong("expires_at");
            if (recipe == null || ends > 0 && ends < System.currentTimeMillis())
                return StubServer.Response.error(404, "bad_code", "分享码不对或已过期");
            return StubServer.Response.ok(new JSONObject().put("name", recipe.get("name"))
                    .put("owner", recipe.get("owner")).put("data", recipe.get("data")));
        }
        if (!path.matches("/(recipes|devices|pet/saves)(/.*)?")) return null;
        if (user == null) return StubServer.Response.badToken();
        if (path.startsWith("/recipes")) return recipes(r, user, path);
        if (path.startsWith("/devices")) return devices(r, user, path);
        return petSaves(r, user, path);
    }

    private StubServer.Response recipes(StubServer.Request r, String user, String path) throws Exception {
        if (path.equals("/recipes")) {
            if (r.method.equals("POST")) {
                JSONObject recipe = new JSONObject().put("id", nextId++).put("owner", user);
                recipes.put(recipe.getLong("id"), recipe);
                return StubServer.Response.ok(write(recipe, r.json()));
            }
            JSONArray list = new JSONArray();
            for (JSONObject recipe : recipes.values())
                if (recipe.getString("owner").equals(user))
                    list.put(new JSONObject().put("id", recipe.get("id")).put("name", recipe.get("name")).put("updated_at", recipe.get("updated_at")));
            return StubServer.Response.ok(new JSONObject().put("recipes", list));
        }
        String[] parts = path.split("/");
        JSONObject recipe = parts[2].matches("\\d{1,18}") ? recipes.get(Long.parseLong(parts[2])) : null;
        if (recipe == null || !recipe.getString("owner").equals(user)) return StubServer.Response.error(404, "not_found", "这份存档不在了");
        if (parts.length == 4 && parts[3].equals("share") && r.method.equals("POST")) {
            int days = r.json().optInt("days");
            String code = newCode();
            JSONObject share = new JSONObject().put("recipe", recipe.getLong("id"))
                    .put("expires_at", days > 0 ? System.currentTimeMillis() + days * 86_400_000L : 0);
            shares.put(code, share);
            return StubServer.Response.ok(new JSONObject().put("code", code).put("expires_at", share.get("expires_at")));
        }
        if (parts.length != 3) return null;
        switch (r.method) {
            case "PUT": return StubServer.Response.ok(write(recipe, r.json()));
            case "DELETE":
                recipes.remove(recipe.getLong("id"));
                return StubServer.Response.ok(new JSONObject());
            default: return StubServer.Response.ok(recipe);
        }
    }

    private static JSONObject write(JSONObject recipe, JSONObject body) throws Exception {
        if (body.has("name") || !recipe.has("name")) recipe.put("name", body.optString("name", "我的桌面"));
        if (body.has("data")) recipe.put("data", body.get("data"));
        return recipe.put("updated_at", System.currentTimeMillis());
    }

    /** A six-letter code no live share holds. */
    private String newCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code;
        SecureRandom random = new SecureRandom();
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++) b.append(letters.charAt(random.nextInt(letters.length())));
            code = b.toString();
        } while (shares.containsKey(code));
        return code;
    }

    /** The devices are the account's live sessions (a token each); deleting one signs that device out. */
    private StubServer.Response devices(StubServer.Request r, String user, String path) throws Exception {
        List<String> sessions = new ArrayList<>();
        synchronized (server.tokens) {
            for (Map.Entry<String, String> t : server.tokens.entrySet()) if (t.getValue().equals(user)) sessions.add(t.getKey());
        }
        Collections.sort(sessions);
        if (path.equals("/devices")) {
            JSONArray list = new JSONArray();
            for (String token : sessions)
                list.put(new JSONObject().put("id", deviceId(token)).put("name", "车机 " + token.substring(0, 4))
                        .put("last_seen", System.currentTimeMillis()).put("current", token.equals(r.token())));
            return StubServer.Response.ok(new JSONObject().put("devices", list));
        }
        if (!r.method.equals("DELETE")) return null;
        for (String token : sessions)
            if (path.equals("/devices/" + deviceId(token))) {
                server.tokens.remove(token);
                return StubServer.Response.ok(new JSONObject());
            }
        return StubServer.Response.error(404, "not_found", "没有这台设备");
    }

    private static long deviceId(String token) {
        return Long.parseLong(token.substring(0, 12), 16);
    }

    private StubServer.Response petSaves(StubServer.Request r, String user, String path) throws Exception {
        Set<String> gone = deleted.computeIfAbsent(user, k -> new HashSet<>());
        if (path.equals("/pet/saves")) {
            JSONArray items = new JSONArray();
            long used = 0;
            for (JSONObject item : saves.values())
                if (item.getString("owner").equals(user)) {
                    JSONObject shown = new JSONObject(item.toString());
                    shown.remove("owner");
                    items.put(shown);
                    used += item.getLong("size");
                }
            return StubServer.Response.ok(new JSONObject().put("enabled", !savesOff.contains(user)).put("used_bytes", used)
                    .put("items", items).put("deleted", new JSONArray(gone)));
        }
        if (path.equals("/pet/saves/enabled") && r.method.equals("POST")) {
            boolean on = r.json().optBoolean("on");
            if (on) savesOff.remove(user);
            else {
                savesOff.add(user);
                saves.values().removeIf(item -> item.optString("owner").equals(user));
            }
            return StubServer.Response.ok(new JSONObject().put("enabled", on));
        }
        String[] parts = path.split("/");
        if (parts.length < 4 || parts.length > 5) return null;
        String key = parts[3];
        JSONObject item = saves.get(key);
        if (PetRegistry.isKnownPet(key) && !PetRegistry.isPetId(key) || CarStore.isValidCarKey(key))
            return StubServer.Response.error(403, "builtin", "自带的不用存");
        if (item != null && !item.getString("owner").equals(user)) return StubServer.Response.error(403, "not_yours", "这一项不归这个账号");
        if (parts.length == 5) {
            if (item == null || !parts[4].equals("meta") || !r.method.equals("POST")) return StubServer.Response.error(404, "not_found", "云端没有这一项");
            return StubServer.Response.ok(item.put("meta", r.json().optString("meta")));
        }
        switch (r.method) {
            case "PUT": {
                if (savesOff.contains(user)) return StubServer.Response.error(403, "off", "云端存档已关闭");
                if (gone.contains(key)) return StubServer.Response.error(409, "deleted", "这一项已在别处删掉");
                long used = 0;
                for (JSONObject other : saves.values()) if (other.getString("owner").equals(user) && other != item) used += other.getLong("size");
                if (used + r.body.length > PET_QUOTA) return StubServer.Response.error(413, "full", "云端空间满了");
                JSONObject saved = new JSONObject().put("id", key).put("kind", CarStore.isCarId(key) ? "car" : "pet")
                        .put("meta", metaOf(r.body, CarStore.isCarId(key) ? "car.json" : "pet.json"))
                        .put("sha256", DownloadService.sha256(r.body)).put("size", r.body.length).put("owner", user);
                saves.put(key, saved);
                saveBytes.put(key, r.body);
                return StubServer.Response.ok(saved);
            }
            case "DELETE":
                if (item == null) return StubServer.Response.error(404, "not_found", "云端没有这一项");
                saves.remove(key);
                gone.add(key);
                return StubServer.Response.ok(new JSONObject());
            default:
                if (item == null) return StubServer.Response.error(gone.contains(key) ? 410 : 404, gone.contains(key) ? "deleted" : "not_found", "云端没有这一项");
                return new StubServer.Response(200, "application/zip", saveBytes.get(key));
        }
    }

    /** The save's own description file, read out of its zip ("" without one). */
    private static String metaOf(byte[] zip, String name) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; )
                if (e.getName().equals(name)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    return out.toString(StandardCharsets.UTF_8.name());
                }
        }
        return "";
    }
}
