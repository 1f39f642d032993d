/*
 * Plain stand-in for pet generation (no image generator is rebuilt): POST /pet/gen (and /pet/gen/qr) makes a job
 * for a signed-in member: a pet (or anime, group) job from the month's free one, then from a PET_GEN_1 credit; a car
 * job from a CAR_GEN_1 credit, a combine job (which keeps its tag) from a CAR_COMBINE_1 credit; each GET /pet/gen/current walks it a step (checking, drawing,
 * picking; after a pick, finishing, done) with the quota; every frame of /pet/gen/<job>/img/<frame> is the uploaded
 * image. pick, redo and done are taken.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PetGenService implements StubServer.Service {
    private static final Pattern JOB = Pattern.compile("/pet/gen/(\\d+)/(img/\\w+|pick|redo|done)");
    private static final String[] FRAMES = {"idle", "blink", "m1", "m2"};
    private static final int CANDIDATES = 2;
    private final StubServer server;
    /** The account's current job, and the jobs made this run per account. */
    private final Map<String, Job> current = new HashMap<>();
    private final Map<String, Integer> used = new HashMap<>();
    private int nextId = 1;

    static final class Job {
        int id, picked = -1;
        String status = "checking", kind, tag;
        byte[] image;
    }

    PetGenService(StubServer server) {
        this.server = server;
    }

    @Override
    public synchronized StubServer.Response serve(StubServer.Request r) throws Exception {
        String path = r.api();
        if (path == null || !path.startsWith("/pet/gen")) return null;
        String account = server.user(r);
        if (account == null) return StubServer.Response.badToken();
        boolean member = server.memberUntil(account) > System.currentTimeMillis();
        if (path.equals("/pet/gen/current")) return StubServer.Response.ok(current(account, member));
        if (path.equals("/pet/gen") || path.equals("/pet/gen/qr")) {
            if (!member) return StubServer.Response.error(403, "not_member", "这是会员功能：开通会员后每月送 1 次");
            JSONObject body = r.json();
            String kind = body.optString("kind", "pet");
            String product = kind.equals("car") ? "CAR_GEN_1" : kind.equals("combine") ? "CAR_COMBINE_1" : "PET_GEN_1";
            if (product.equals("PET_GEN_1") && used.getOrDefault(account, 0) < 1) used.merge(account, 1, Integer::sum);
            else if (!server.spend(account, product)) return StubServer.Response.error(402, "no_quota", "没有可用的次数了");
            Job job = new Job();
            job.id = nextId++;
            job.kind = kind;
            job.tag = body.optString("tag");
            if (!body.optString("image").isEmpty()) job.image = Base64.getMimeDecoder().decode(body.optString("image"));
            current.put(account, job);
            if (path.equals("/pet/gen")) return StubServer.Response.ok(new JSONObject().put("id", job.id));
            // The phone's upload page isn't stood in for: the code is a plain image with the job's address.
            return StubServer.Response.ok(new JSONObject().put("url", "https://api.cloud.example/pet/upload/" + job.id)
                    .put("minutes", 15).put("qr", Base64.getEncoder().encodeToString(square())));
        }
        Matcher m = JOB.matcher(path);
        Job job = current.get(account);
        if (!m.matches() || job == null || job.id != Integer.parseInt(m.group(1)))
            return StubServer.Response.error(404, "no_job", "没有这个生成任务");
        String action = m.group(2);
        if (action.startsWith("img/"))
            return new StubServer.Response(200, "image/png", job.image != null ? job.image : square());
        if (action.equals("pick")) {
            job.picked = r.json().optInt("index");
            job.status = "finishing";
        } else if (action.equals("redo")) {
            job.status = "drawing";
            job.picked = -1;
        } else {
            current.remove(account);
        }
        return StubServer.Response.ok(new JSONObject());
    }

    private JSONObject current(String account, boolean member) throws Exception {
        int usedNow = used.getOrDefault(account, 0);
        JSONObject quota = new JSONObject().put("used", usedNow).put("limit", member ? 1 : 0)
                .put("free_left", member ? Math.max(0, 1 - usedNow) : 0).put("credits", server.credits(account, "PET_GEN_1")).put("paid_member", member)
                .put("car_credits", server.credits(account, "CAR_GEN_1")).put("combine_credits", server.credits(account, "CAR_COMBINE_1"));
        JSONObject reply = new JSONObject().put("quota", quota);
        Job job = current.get(account);
        if (job == null) return reply;
        JSONArray ready = new JSONArray();
        // One step a read: checking, drawing, picking; after a pick, finishing, then done.
        if (job.status.equals("checking")) job.status = "drawing";
        else if (job.status.equals("drawing")) job.status = "picking";
        else if (job.status.equals("finishing")) job.status = "done";
        if (job.status.equals("picking") || job.status.equals("finishing") || job.status.equals("done"))
            for (int i = 0; i < CANDIDATES; i++) ready.put("c" + i);
        if (job.status.equals("done")) for (String f : FRAMES) ready.put(f);
        return reply.put("job", new JSONObject().put("id", job.id).put("status", job.status).put("kind", job.kind)
                .put("cands", CANDIDATES).put("picked", job.picked).put("can_redo", true).put("ready", ready)
                .put("meta", new JSONObject().put("tag", job.tag)));
    }

    /** A plain 64×64 PNG (ImageIO), for jobs whose image wasn't uploaded here. */
    private static byte[] square() throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int y = 16; y < 56; y++) for (int x = 16; x < 48; x++) img.setRGB(x, y, 0xFF3A7D44);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
