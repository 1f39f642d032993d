/*
 * Stand-in for the download hosts (update.example, update.launcher.example) and the API's tool downloads: a real
 * working replacement that builds what it hands out at run time from stubs/data and the project's own files.
 * Pet packs (pets/<id>-v4.zip from stubs/data/pets/<id>; car-<pet>-<type>-v1.zip from the pet's pet.json and
 * stubs/data/pets/car-<type>; a pack a run or a test lists in `unreleased` isn't out yet), fonts (fonts/<id>-v1.zip: a copy of the project's placeholder font with ofl.txt),
 * plain font previews, and update descriptions (app and tools) whose size and sha256 are those of the file served.
 * A tool's file is the package the build makes for its package name (target/stubs/tools, not the maker's); public
 * tools' files are served without a token.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class DownloadService implements StubServer.Service {
    /** The app's version in the manifest; the updates describe the next one. */
    static final int APP_VERSION = 130;
    private final StubServer server;
    /** Pet packs that aren't out yet (answered as missing); set by a run or a test. */
    public final Set<String> unreleased = Collections.synchronizedSet(new HashSet<>());

    DownloadService(StubServer server) {
        this.server = server;
    }

    @Override
    public StubServer.Response serve(StubServer.Request r) throws Exception {
        String path = r.path, api = r.api();
        if (!r.method.equals("GET")) return null;
        if (api != null && api.matches("/tools/[\\w-]+/(latest|apk)")) {
            String id = api.split("/")[2];
            if (server.user(r) == null && !(api.endsWith("/apk") && isPublic(id))) return StubServer.Response.error(401, "bad_token", "请先登录");
            return tool(id, api.endsWith("/apk"));
        }
        if (r.host.equals("update.launcher.example")) {
            if (path.matches("/fonts/\\w+\\.png")) return file(Files.readAllBytes(StubServer.data("fonts/preview.png").toPath()));
            if (path.matches("/[\\w-]+/latest\\.json")) return tool(path.split("/")[1], false);
            return null;
        }
        if (!r.host.equals("update.example")) return null;
        if (path.matches("/pets/car-\\w+-\\w+-v1\\.zip")) {
            String[] key = path.substring(10, path.length() - 7).split("-");
            File pet = StubServer.data("pets/" + key[0]), car = StubServer.data("pets/car-" + key[1]);
            if (!pet.isDirectory() || !car.isDirectory()) return StubServer.Response.error(404, "not_found", "还没上线");
            return file(zip(new File[] {new File(pet, "pet.json"), new File(car, "idle.png")}));
        }
        if (path.matches("/pets/\\w+-v4\\.zip")) {
            File pack = StubServer.data("pets/" + path.substring(6, path.length() - 7));
            if (!pack.isDirectory() || unreleased.contains(pack.getName())) return StubServer.Response.error(404, "not_found", "还没上线");
            return file(zip(pack.listFiles()));
        }
        if (path.matches("/fonts/\\w+-v1\\.zip")) {
            String id = path.substring(7, path.length() - 7);
            return file(zip(new File[] {new File("src/main/res/font/yecai_digits.ttf"), StubServer.data("fonts/ofl.txt")}, id + ".ttf"));
        }
        if (path.equals("/app/qcom/latest.json") || path.equals("/app/qcom/beta.json"))
            return StubServer.Response.ok(describe("cn.elrerex.launcher.qcom", APP_VERSION + 1,
                    "https://update.example/app/qcom/yecai-" + (APP_VERSION + 1) + ".apk", appPackage()));
        if (path.equals("/app/qcom/yecai-" + (APP_VERSION + 1) + ".apk")) return file(appPackage());
        return null;
    }

    /** The newer app package the build makes (target/stubs/update.apk, signed with the app's key), else no bytes. */
    static byte[] appPackage() throws IOException {
        File apk = new File("target/stubs/update.apk");
        return apk.isFile() ? Files.readAllBytes(apk.toPath()) : new byte[0];
    }

    /** A tool's file: the package the build made for its package name (target/stubs/tools), else no bytes. */
    private static byte[] toolPackage(app.action.ToolInfo tool) throws IOException {
        File apk = new File("target/stubs/tools/" + tool.packageName + ".apk");
        return apk.isFile() ? Files.readAllBytes(apk.toPath()) : new byte[0];
    }

    /** A tool the program fetches without a token: one that isn't downloaded from the account's own backend. */
    private static boolean isPublic(String tool) {
        for (app.action.ToolInfo info : app.action.ToolRegistry.TOOLS)
            if (info != null && info.toolId.equals(tool)) return info.priority <= 0;
        return false;
    }

    /** A tool the registry names: its file, or its description; any other id is unknown. */
    private static StubServer.Response tool(String tool, boolean file) throws Exception {
        for (app.action.ToolInfo info : app.action.ToolRegistry.TOOLS)
            if (info != null && info.toolId.equals(tool))
                return file ? file(toolPackage(info)) : StubServer.Response.ok(describe(info.packageName, 2,
                        app.action.ToolRegistry.getApkPath(info), toolPackage(info)).put("allowed", true));
        return StubServer.Response.error(404, "not_found", "没有这个工具");
    }

    /** An update description as the code reads it, for the file served at apkUrl; no sig. */
    private static JSONObject describe(String pkg, int code, String apkUrl, byte[] file) throws Exception {
        return new JSONObject().put("packageName", pkg).put("versionName", "v" + code).put("versionCode", code)
                .put("apkUrl", apkUrl).put("sha256", sha256(file)).put("fileSize", file.length)
                .put("changelog", new JSONArray().put("新版本 " + code));
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static StubServer.Response file(byte[] data) {
        return new StubServer.Response(200, "application/octet-stream", data);
    }

    /** A zip of the files, each under its own name unless names gives another. */
    private static byte[] zip(File[] files, String... names) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < files.length; i++) {
                zip.putNextEntry(new ZipEntry(i < names.length ? names[i] : files[i].getName()));
                zip.write(Files.readAllBytes(files[i].toPath()));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
