/*
 * Plain stand-in for the boot animation service (no renderer): POST /dalrovo/profiles answers the profiles and
 * limits of stubs/data/dalrovo-profiles.json with the account's quota (a member's one free job a month, then the
 * DALROVO_1 credits that paid orders gave, else the price); POST /dalrovo/jobs makes a job with its upload, the upload is taken, each read of the job walks it from
 * running to done, and the download is a zip made from the uploaded source (desc.txt and the source as the one
 * frame of part0) with its sha256 and the job's install voucher (an opaque value naming the job and the account; the
 * installer verifies nothing here). DELETE cancels a job; POST /dalrovo/report is taken. Past the free job the reply
 * names the per-job product, DALROVO_1 in stubs/data/products.json.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class DalroVoService implements StubServer.Service {
    private final StubServer server;
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private final Map<String, Integer> used = new LinkedHashMap<>();

    static final class Job {
        String id, account, status = "created", filename;
        JSONObject output;
        byte[] source, zip;
        long createdAt = System.currentTimeMillis();
    }

    DalroVoService(StubServer server) {
        this.server = server;
    }

    @Override
    public synchronized StubServer.Response serve(StubServer.Request r) throws Exception {
        String path = r.api();
        if (path == null || !path.startsWith("/dalrovo/")) return null;
        String account = server.user(r);
        if (account == null) return StubServer.Response.badToken();
        if (path.equals("/dalrovo/profiles") && r.method.equals("POST")) {
            JSONObject reply = new JSONObject(new String(Files.readAllBytes(StubServer.data("dalrovo-profiles.json").toPath()), StandardCharsets.UTF_8));
            return StubServer.Response.ok(reply.put("quota", quota(account)));
        }
        if (path.equals("/dalrovo/report") && r.method.equals("POST")) return StubServer.Response.ok(new JSONObject());
        if (path.equals("/dalrovo/jobs")) return r.method.equals("POST") ? create(account, r.json()) : list(account);
        String[] parts = path.substring("/dalrovo/jobs/".length()).split("/");
        Job job = path.startsWith("/dalrovo/jobs/") ? jobs.get(parts[0]) : null;
        if (job == null || !job.account.equals(account)) return StubServer.Response.error(404, "no_job", "没有这个任务");
        String action = parts.length > 1 ? parts[1] : "";
        switch (r.method + " " + action) {
            case "PUT source":
                job.source = r.body;
                return StubServer.Response.ok(new JSONObject());
            case "POST uploaded":
                if (job.source != null) job.status = "running";
                return StubServer.Response.ok(new JSONObject());
            case "GET ":
                // One step a read: running, done.
                if (job.status.equals("running")) job.status = "done";
                return StubServer.Response.ok(new JSONObject().put("job", json(job).put("stage", "transcoding")));
            case "DELETE ":
                job.status = "cancelled";
                return StubServer.Response.ok(new JSONObject());
            case "GET download":
                if (!job.status.equals("done")) return StubServer.Response.error(409, "not_done", "还没做好");
                return StubServer.Response.ok(new JSONObject().put("url", "/dalrovo/jobs/" + job.id + "/file")
                        .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(zip(job)))).put("bytes", zip(job).length)
                        .put("voucher", java.util.Base64.getUrlEncoder().withoutPadding().encodeToString((job.id + ":" + account).getBytes(StandardCharsets.UTF_8)))
                        .put("job", new JSONObject().put("kind", "final").put("auto", false)));
            case "GET file":
                return new StubServer.Response(200, "application/zip", zip(job));
            default:
                return null;
        }
    }

    private StubServer.Response create(String account, JSONObject body) throws Exception {
        JSONObject quota = quota(account);
        if (quota.getBoolean("free_available")) used.merge(account, 1, Integer::sum);
        else if (!server.spend(account, "DALROVO_1"))
            return StubServer.Response.json(402, new JSONObject().put("error", new JSONObject().put("code", "payment_required")
                    .put("message", "本月没有免费次数了").put("product", "DALROVO_1").put("price_fen", quota.getInt("price_fen"))));
        Job job = new Job();
        job.id = "j" + (jobs.size() + 1);
        job.account = account;
        job.filename = body.optString("filename");
        JSONArray outputs = new JSONObject(new String(Files.readAllBytes(StubServer.data("dalrovo-profiles.json").toPath()), StandardCharsets.UTF_8))
                .getJSONArray("profiles").getJSONObject(0).getJSONArray("outputs");
        job.output = outputs.getJSONObject(0);
        jobs.put(job.id, job);
        JSONObject upload = new JSONObject().put("url", "/dalrovo/jobs/" + job.id + "/source").put("method", "PUT")
                .put("done_url", "/api/v1/dalrovo/jobs/" + job.id + "/uploaded");
        return StubServer.Response.ok(new JSONObject().put("job", json(job)).put("upload", upload));
    }

    private StubServer.Response list(String account) throws Exception {
        JSONArray list = new JSONArray();
        for (Job job : jobs.values()) if (job.account.equals(account)) list.put(json(job));
        return StubServer.Response.ok(new JSONObject().put("jobs", list));
    }

    private JSONObject quota(String account) throws Exception {
        boolean pro = server.memberUntil(account) > System.currentTimeMillis();
        int left = pro ? Math.max(0, 1 - used.getOrDefault(account, 0)) : 0;
        return new JSONObject().put("pro", pro).put("free_per_month", 1).put("free_available", left > 0)
                .put("free_left", left).put("credits", server.credits(account, "DALROVO_1")).put("price_fen", 100);
    }

    private static JSONObject json(Job job) throws Exception {
        return new JSONObject().put("id", job.id).put("status", job.status).put("source_name", job.filename)
                .put("created_at", job.createdAt).put("downloadable", job.status.equals("done"));
    }

    /** The package: desc.txt for the output's size and rate, and the uploaded source as part0's one frame. */
    private static byte[] zip(Job job) throws Exception {
        if (job.zip != null) return job.zip;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String ext = job.filename.contains(".") ? job.filename.substring(job.filename.lastIndexOf('.')).toLowerCase(Locale.ROOT) : "";
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("desc.txt"));
            zip.write((job.output.getInt("width") + " " + job.output.getInt("height") + " " + job.output.getInt("fps")
                    + "\np 1 0 part0\n").getBytes(StandardCharsets.US_ASCII));
            zip.putNextEntry(new ZipEntry("part0/00000" + ext));
            zip.write(job.source != null ? job.source : new byte[0]);
        }
        return job.zip = bytes.toByteArray();
    }

    private static String hex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }
}
