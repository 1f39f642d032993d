package app.settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.net.BackgroundTask;
import app.pet.AppFiles;
import app.pet.CarStore;
import app.pet.PetImages;
import app.pet.PetState;

/**
 * Installs a finished generation job off the main thread and returns the id it was stored under:
 * kind 0 a car ("c" plus the level, car.png and car.json under the cars folder), kind 1 a pet
 * seated in its car (the frames under the pet key that the job's "pet|car" tag names). The files
 * go into a ".tmp" sibling first, then the job is reported done.
 */
public final class ItemInstallTask implements BackgroundTask {
    public final PetSettingsPanel owner;
    public final String token;
    public final PetState job;
    public final int kind;

    public ItemInstallTask(PetSettingsPanel owner, String token, PetState job, int kind) {
        this.owner = owner;
        this.token = token;
        this.job = job;
        this.kind = kind;
    }

    @Override
    public Object run() throws Exception {
        String id;
        File dest;
        String[] names;
        // Kind 0 names the car after the job level: level 3 gives id "c3".
        if (kind == 0) {
            id = "c" + job.level;
            dest = CarStore.carDirectory(owner.activity, id);
            names = new String[]{"car"};
        } else {
            // The tag must split on "|" into exactly two parts. Anything else fails here and
            // writes nothing.
            String[] parts = job.payload.optString("tag").split("\\|");
            id = parts.length == 2 ? CarStore.buildCarKey(parts[0], parts[1]) : null;
            if (id == null) throw new IOException("合体信息不全");
            dest = AppFiles.petDir(owner.activity, id);
            names = PetImages.FRAME_NAMES;
        }
        int[][] pixels = new int[names.length][];
        int[] wh = new int[2];
        for (int i = 0; i < names.length; i++) {
            // As for a pet, the first frame is the selected colour variant.
            pixels[i] = PetImages.loadScaledPixels(token, job, i == 0 ? "c" + job.selectedIndex : names[i], wh);
        }
        // Colour matching against the first frame only runs when a face region is found in it.
        // Otherwise the frames are written unmatched.
        int[] region = PetImages.faceRegion(wh[0], wh[1], pixels[0]);
        if (region != null) {
            for (int i = 1; i < names.length; i++) PetImages.matchColor(pixels[0], pixels[i], wh[0], region);
        }
        // A null bounds box means no frame holds any content, so the install stops before any
        // directory is made.
        int[] box = PetImages.unionBounds(pixels, wh[0], wh[1]);
        if (box == null) throw new IOException("图里没抠出形象");
        // Work happens in an id + ".tmp" sibling, so a failed write never leaves a half-filled
        // dest. A leftover staging folder from an earlier run is cleared first.
        File staging = new File(dest.getParentFile(), id + ".tmp");
        AppFiles.deleteDir(staging);
        if (!staging.mkdirs() && !staging.isDirectory()) throw new IOException("建不了目录");
        try {
            PetImages.writeFrameImages(pixels, wh[0], wh[1], box, names, staging);
            org.json.JSONObject meta = new org.json.JSONObject();
            meta.put("name", job.label);
            // The ground is box[3] divided by 1000: a box[3] of 850 is stored as 0.85.
            meta.put("ground", box[3] / 1000.0d);
            try (OutputStream os = new FileOutputStream(new File(staging, kind == 0 ? "car.json" : "pet.json"))) {
                os.write(meta.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The old dest is deleted before the rename, because renameTo onto an existing folder
            // can fail. Between the two calls neither copy exists under dest.
            AppFiles.deleteDir(dest);
            if (!staging.renameTo(dest)) throw new IOException("换不上");
        } catch (Exception e) {
            // Any failure here removes the staging folder and rethrows, so the job is not reported
            // done.
            AppFiles.deleteDir(staging);
            throw e;
        }
        PetImages.notifyGenDone(token, job);
        return id;
    }
}
