/*
 * Runs several unrelated background jobs and result callbacks, choosing the body by the integer
 * kind. run() does the blocking work: it installs an update, builds and stores generated pet
 * frames, sends a pet-and-car combine request, fetches online lyrics, or searches local .lrc
 * files. accept() handles a finished result: install progress, an invite-code response, or lyrics
 * to show. deliver() rewrites a LayoutConfig's widget slots and canvas. Each branch casts host,
 * target, extra and callback to its own types, so the constructor's caller must pass objects that
 * match the kind.
 */
package app.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.action.ChoiceState;
import app.action.FlaggedValue;
import app.action.LauncherUtils;
import app.action.LunaSearch;
import app.action.LunaTrack;
import app.action.LyricController;
import app.action.LyricException;
import app.action.LyricFetcher;
import app.action.LyricLines;
import app.action.LyricSearchConfig;
import app.action.LyricsFetcher;
import app.action.NeteaseSearch;
import app.action.SongInfo;
import app.dalrovo.StringConcatUtil;
import app.desktop.LayoutConfig;
import app.desktop.RecipeCallback;
import app.desktop.WidgetSpec;
import app.net.ApiClient;
import app.net.ApiException;
import app.net.ResultCallback;
import app.pet.AppFiles;
import app.pet.CarStore;
import app.pet.PetImages;
import app.pet.PetRegistry;
import app.pet.PetSprites;
import app.pet.PetState;
import app.settings.AccountSection;
import app.settings.OrderSubmitTask;
import app.settings.PetSettingsPanel;
import app.settings.SettingsCallback;
import app.sysinfo.SystemReport;
import layout.CanvasLayout;
import cn.elrerex.launcher.HomeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Several small callbacks and background jobs sharing one class. The {@link #kind}
 * field selects the body; the other fields hold the values that body works on.
 */
public final class BackgroundTask implements app.net.BackgroundTask, ResultCallback, RecipeCallback {

    /**
     * Selects the branch: run() handles 1, 4, 5, 6 and everything else as the local-lyric search,
     * accept() handles 2, 3 and everything else as lyric delivery, and deliver() ignores it.
     */
    public final int kind;
    /**
     * These four untyped slots mean different things per kind; a value of the wrong type only
     * fails at the branch's cast, with a ClassCastException.
     */
    public final Object host;
    public final Object target;
    public final Object extra;
    public final Object callback;

    public BackgroundTask(Object host, Object target, Object extra, Object callback, int kind) {
        this.kind = kind;
        this.host = host;
        this.target = target;
        this.extra = extra;
        this.callback = callback;
    }

    @Override
    public Object run() throws Exception {
        switch (kind) {
        case 1:
            Activity activity = (Activity) host;
            Context appContext = activity.getApplicationContext();
            // Downloads the update for the given ChoiceState, reporting progress through a
            // TaskCallback of kind 4 built from the Handler and TextView passed in extra and
            // callback.
            File path = LauncherUtils.downloadUpdate(activity.getApplicationContext(), (ChoiceState) target,
                    new TaskCallback(4, (Handler) extra, (TextView) callback));
            // The downloaded file is handed straight to the installer, and the installer's result
            // becomes run()'s return value.
            return LauncherUtils.installUpdate(appContext, (ChoiceState) target, path);
        case 4:
            PetSettingsPanel pp = (PetSettingsPanel) host;
            String petId = (String) target;
            String name = (String) callback;
            PetState st = (PetState) extra;
            // "u" plus the level names the staging directory, the final pet directory, and the
            // cache entries evicted afterwards.
            String basePet = AppUtils.concatInt("u", st.level);
            // When "mo" is unlocked, five fixed frame names are used instead of
            // PetImages.FRAME_NAMES, so pixels and the names written later stay the same length.
            String[] names = st.unlockedItems.contains("mo")
                    ? new String[] {"idle", "blink", "m1", "m2", "mo"}
                    : PetImages.FRAME_NAMES;
            int[][] pixels = new int[names.length][];
            int[] wh = new int[2];
            for (int i = 0; i < names.length; i++) {
                // The first frame is loaded under "c" plus selectedIndex instead of its frame
                // name; wh is shared by every load and later read as one width and height for all
                // frames.
                pixels[i] = PetImages.loadScaledPixels(petId, st, i == 0 ? "c" + st.selectedIndex : names[i], wh);
            }
            int pw = wh[0];
            int ph = wh[1];
            // A null region from the first frame means no figure was found, and the job stops with
            // an IOException before anything is written to disk.
            int[] region = PetImages.faceRegion(pw, ph, pixels[0]);
            if (region == null) {
                throw new IOException("图里没抠出形象");
            }
            // Frames 1 onward are colour-matched against frame 0 inside its region; frame 0 itself
            // is the reference and is left alone.
            for (int i = 1; i < names.length; i++) {
                PetImages.matchColor(pixels[0], pixels[i], pw, region);
            }
            float[] hsv = PetImages.averageOpaqueColor(pixels[0], pw, region);
            int[] spread = PetImages.unionBounds(pixels, pw, ph);
            if (spread == null) {
                throw new IOException("图里没抠出形象");
            }
            // The staging directory is emptied first so files left by an earlier failed attempt
            // cannot mix in; mkdirs returning false is accepted when the directory already exists.
            File pf = AppFiles.rootDir(pp.activity);
            File staging = new File(pf, StringConcatUtil.concat(basePet, ".tmp"));
            AppFiles.deleteDir(staging);
            if (!staging.mkdirs() && !staging.isDirectory()) {
                throw new IOException("建不了目录");
            }
            // Any failure while writing removes the staging directory and rethrows, so the pet
            // directory is only replaced once every frame and the manifest are written.
            try {
                PetImages.writeFrameImages(pixels, pw, ph, spread, names, staging);
                PetImages.exportFrames(petId, st, staging);
                org.json.JSONObject meta = new org.json.JSONObject();
                meta.put("version", 1);
                // The bottom edge of the union bounds is stored divided by 1000, so a value of 850
                // becomes a ground of 0.85.
                meta.put("ground", spread[3] / 1000.0d);
                meta.put("name", PetImages.resolvePetName(name, st.label));
                meta.put("species", st.label);
                // pick a face from the hue of the average colour; dull or dark colours keep the default
                String face = "shiba";
                if (hsv != null) {
                    float red = hsv[0];
                    float green = hsv[1];
                    float blue = hsv[2];
                    // The three values are treated as red, green and blue for a standard hue
                    // computation. For example, 0.2, 0.6, 0.3 gives max 0.6 (green), delta 0.4 and
                    // a ratio of 0.67, above 0.18, so hue = ((0.3-0.2)/0.4+2)*60 = 135, which
                    // selects "leaf".
                    float max = Math.max(red, Math.max(green, blue));
                    float delta = max - Math.min(red, Math.min(green, blue));
                    if (!(max <= 0.0F) && !(delta / max < 0.18F)) {
                        float hue;
                        if (max == red) {
                            hue = (green - blue) / delta % 6.0F * 60.0F;
                        } else if (max == green) {
                            hue = ((blue - red) / delta + 2.0F) * 60.0F;
                        } else {
                            hue = ((red - green) / delta + 4.0F) * 60.0F;
                        }
                        if (hue < 0.0F) {
                            hue += 360.0F;
                        }
                        if (hue >= 70.0F && hue < 170.0F) {
                            face = "leaf";
                        } else if (!(hue >= 170.0F) || !(hue < 250.0F)) {
                            face = hue >= 250.0F && hue < 340.0F ? "bunny" : "cat";
                        }
                    }
                }
                meta.put("face", face);
                meta.put("ai", true);
                if (st.dirty) {
                    meta.put("kind", "anime");
                }
                if ("group".equals(st.petType)) {
                    // Group pets record at least two members, taking "n" from the payload with a
                    // default of 2.
                    meta.put("group", Math.max(2, st.payload.optInt("n", 2)));
                }
                // A non-zero petKind is saved as a one-character "screen" string, which the
                // combine branch reads back from pet.json.
                if (st.petKind != '\0') {
                    meta.put("screen", String.valueOf(st.petKind));
                }
                // The manifest is written inside staging so that the rename moves it together with
                // the frames.
                File manifest = new File(staging, "pet.json");
                try (java.io.OutputStream os = new java.io.FileOutputStream(manifest)) {
                    os.write(meta.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
                File dest = AppFiles.petDir(pp.activity, basePet);
                AppFiles.deleteDir(dest);
                // A failed rename throws here, and the catch below then deletes the staging
                // directory.
                if (!staging.renameTo(dest)) {
                    throw new IOException("换不上");
                }
            } catch (Exception e) {
                AppFiles.deleteDir(staging);
                throw e;
            }
            // Cached sprites and the registry entry for this name are dropped so the next load
            // reads the new files.
            PetSprites.evict(basePet);
            PetRegistry.petCache.remove(basePet);
            try {
                // The completion notice is best effort: an ApiException is ignored, and the new
                // pet name is still returned.
                ApiClient.postJson("/pet/gen/" + st.level + "/done", petId, null);
            } catch (ApiException e) {
            }
            return basePet;
        case 5:
            PetSettingsPanel pp_1 = (PetSettingsPanel) host;
            String petId_1 = (String) extra;
            // idle.webp is preferred and idle.png is the fallback; a missing file or a failed
            // decode both end in the same IOException.
            File petDir = AppFiles.petDir(pp_1.activity, petId_1);
            File imageFile = new File(petDir, "idle.webp");
            if (!imageFile.isFile()) {
                imageFile = new File(petDir, "idle.png");
            }
            Bitmap src = imageFile.isFile() ? BitmapFactory.decodeFile(imageFile.getPath()) : null;
            if (src == null) {
                throw new IOException("这一位的图还没下好，过会儿再试");
            }
            File petJson = new File(AppFiles.petDir(pp_1.activity, petId_1), "pet.json");
            char screen;
            // Only a one-character "screen" value counts; a missing file, a longer string or any
            // parse error leaves '\0'.
            if (petJson.isFile()) {
                try {
                    String screenValue = new JSONObject(new String(Files.readAllBytes(petJson.toPath()),
                            StandardCharsets.UTF_8)).optString("screen");
                    screen = screenValue.length() == 1 ? screenValue.charAt(0) : '\0';
                } catch (Exception e_1) {
                    screen = '\0';
                }
            } else {
                screen = '\0';
            }
            boolean side;
            // Screens 'm' and 'b' force the flag on without scanning any pixels.
            if (screen != 'm' && screen != 'b') {
                int width = src.getWidth();
                int height = src.getHeight();
                int total = width * height;
                int[] argb = new int[total];
                src.getPixels(argb, 0, width, 0, 0, width, height);
                int opaque = 0;
                int greenCount = 0;
                // sample every third pixel and count opaque ones where green clearly beats red and blue
                for (int i = 0; i < total; i += 3) {
                    int px = argb[i];
                    if ((px >>> 24 & 0xff) >= 200) {
                        opaque++;
                        int g = px >> 8 & 0xff;
                        if (g > (px >> 16 & 0xff) + 15 && g > (px & 0xff) + 15) {
                            greenCount++;
                        }
                    }
                }
                // The flag is set when green-dominant pixels make up at least 6% of the sampled
                // opaque ones; with 500 opaque and 30 green, 3000 >= 3000 is true. No opaque
                // pixels means false.
                side = opaque > 0 && greenCount * 100 >= opaque * 6;
            } else {
                side = true;
            }
            byte[] petJpeg = PetImages.encodeJpeg(src);
            String carId = (String) callback;
            // Starts true only for the "van" id; a custom car whose JSON exists overrides it with
            // that JSON's "pinkish".
            boolean vanless = "van".equals(carId);
            byte[] carJpeg = null;
            String desc = null;
            // A custom car sends its own image and optional description, while any other id is
            // sent by name under "car".
            if (CarStore.isCarId(carId)) {
                Bitmap car = BitmapFactory.decodeFile(CarStore.carImageFile(pp_1.activity, carId).getPath());
                if (car == null) {
                    throw new IOException("这辆座驾的图没了");
                }
                carJpeg = PetImages.encodeJpeg(car);
                JSONObject meta = CarStore.readCarJson(pp_1.activity, carId);
                if (meta != null) {
                    desc = meta.optString("desc");
                    vanless = meta.optBoolean("pinkish");
                }
            }
            // The style is "anime" when the registry entry's petType is true, otherwise "3d".
            String basePet_1 = PetRegistry.findPet(petId_1).petType ? "anime" : "3d";
            int seats = 1;
            File petJsonFile = new File(AppFiles.petDir(pp_1.activity, petId_1), "pet.json");
            if (petJsonFile.isFile()) {
                try {
                    // The seat count is read from "group" and clamped to 1..4; any read or parse
                    // error keeps 1.
                    seats = Math.max(1, Math.min(4, new JSONObject(new String(Files.readAllBytes(petJsonFile.toPath()), StandardCharsets.UTF_8)).optInt("group", 1)));
                } catch (Throwable e_2) {
                }
            }
            String tag = petId_1 + "|" + carId;
            // Flag 2 is Base64.NO_WRAP, so the encoded image has no line breaks in the JSON.
            String pngB64 = Base64.encodeToString(petJpeg, 2);
            JSONObject body = new JSONObject();
            try {
                body.put("image", pngB64);
                body.put("kind", "combine");
                if (carJpeg != null) {
                    body.put("car_image", Base64.encodeToString(carJpeg, 2));
                } else {
                    body.put("car", carId);
                }
                body.put("style", basePet_1);
                body.put("seats", seats);
                body.put("greenish", side);
                body.put("pinkish", vanless);
                if (desc != null) {
                    body.put("car_text", desc);
                }
                body.put("tag", tag);
            } catch (org.json.JSONException e_3) {
            }
            // target is passed as the request's extra string argument; the response's "id" is
            // returned as an Integer, or 0 when it is absent.
            return Integer.valueOf(ApiClient.request("POST", "/pet/gen", body, (String) target).optInt("id"));
        case 6:
            LyricController lc = (LyricController) host;
            SongInfo song = (SongInfo) target;
            LyricSearchConfig cfg = (LyricSearchConfig) extra;
            String lrc;
            try {
                String src_1 = song.id;
                // The lyric source is chosen by the id prefix, and any unrecognised prefix falls
                // through to the generic LyricsFetcher.
                if (src_1.startsWith("netease:")) {
                    lrc = NeteaseSearch.fetchLyric(cfg, song);
                } else if (src_1.startsWith("qq:")) {
                    try {
                        lrc = LyricFetcher.fetchLyric(cfg, LyricFetcher.getSourceId(song));
                    } catch (IOException e_4) {
                        throw new LyricException(e_4.toString());
                    }
                } else if (src_1.startsWith("kuwo:")) {
                    // substring(5) drops the five-character "kuwo:" prefix.
                    String kuwoId = src_1.startsWith("kuwo:") ? src_1.substring(5) : src_1;
                    try {
                        lrc = LauncherUtils.fetchKuwoLyric(cfg, kuwoId);
                        // a kuwo result without any lyric lines counts as missing
                        if (lrc != null && LyricLines.parse(lrc).isEmpty()) {
                            lrc = null;
                        }
                    } catch (IOException e_6) {
                        throw new LyricException(e_6.toString());
                    }
                } else if (src_1.startsWith("luna:")) {
                    String lunaId = src_1.startsWith("luna:") ? src_1.substring(5) : src_1;
                    try {
                        LunaTrack track = LunaSearch.findTrack(cfg, lunaId);
                        lrc = track != null ? track.lyric : null;
                    } catch (IOException e_7) {
                        throw new LyricException(e_7.toString());
                    }
                } else {
                    lrc = LyricsFetcher.fetchLyrics(cfg, song);
                }
            } catch (LyricException e_5) {
                // Every LyricException becomes one message naming song.source, so the cause's
                // detail is not shown.
                throw new Exception(AppUtils.concat(new StringBuilder("连不上"), song.source, "，请检查网络"));
            }
            // A null result here means the source answered but had no lyrics, which gets a
            // different message than a network failure.
            if (lrc == null) {
                throw new Exception("这个版本没有歌词，换一个试试");
            }
            String key = (String) callback;
            // Clearing the disabled mark before saving makes the saved lyric active again for this
            // key.
            lc.lyricFetcher.setDisabled(key, false);
            lc.lyricFetcher.saveLyric(key, lrc, song, true);
            return lrc;
        default:
            LyricController lc_1 = (LyricController) host;
            String key_1 = (String) target;
            boolean wasOff;
            // The check for the ".off" marker is made while holding the fetcher's lock; the result
            // travels back with the search result in the FlaggedValue.
            synchronized (lc_1.lyricFetcher) {
                wasOff = new File((File) lc_1.lyricFetcher.state, key_1 + ".off").exists();
            }
            File root = Environment.getExternalStorageDirectory();
            // The title and artist are normalised in the same way as the file names, so the
            // matches below compare normalised forms.
            String base = LyricController.normalizeTitle((String) extra);
            String artist = (String) callback != null ? LyricController.normalizeTitle((String) callback) : "";
            LyricLines best = null;
            // Directories are tried in LYRIC_DIR_NAMES order, and the first directory whose best
            // file parses to at least one line ends the search; an empty parse lets the search go
            // on.
            for (String dirName : LyricController.LYRIC_DIR_NAMES) {
                File[] listed = new File(root, dirName).listFiles();
                if (listed != null) {
                    File bestFile = null;
                    int bestScore = 0;
                    // 3: title plus artist, 2: exact title, 1: title and artist both contained
                    for (File f : listed) {
                        String n0 = f.getName();
                        if (n0.toLowerCase(Locale.ROOT).endsWith(".lrc")) {
                            String n = LyricController.normalizeTitle(n0.substring(0, n0.length() - 4));
                            // With base "song" and artist "singer": "songsinger" scores 3, "song"
                            // scores 2, and "livesongsinger" scores 1. Because the comparison is
                            // strictly greater, ties keep the first file listed.
                            int score = n.equals(base) ? 2 : 0;
                            if (!artist.isEmpty() && (n.equals(base + artist) || n.equals(artist + base))) {
                                score = 3;
                            } else if (score == 0 && n.contains(base) && (artist.isEmpty() || n.contains(artist))) {
                                score = 1;
                            }
                            if (score > bestScore) {
                                bestScore = score;
                                bestFile = f;
                            }
                        }
                    }
                    if (bestFile != null) {
                        String text = "";
                        try (FileInputStream ris = new FileInputStream(bestFile)) {
                            // At most 524288 bytes (512 KiB) are read; the loop is needed because
                            // read may return fewer bytes than requested.
                            byte[] b = new byte[(int) Math.min(bestFile.length(), 524288L)];
                            int n_1 = 0;
                            while (n_1 < b.length) {
                                int r = ris.read(b, n_1, b.length - n_1);
                                if (r <= 0) {
                                    break;
                                }
                                n_1 += r;
                            }
                            text = new String(b, 0, n_1, java.nio.charset.StandardCharsets.UTF_8);
                            // replacement characters mean the file was not UTF-8; fall back to GBK
                            if (text.indexOf((char) 65533) >= 0) {
                                text = new String(b, 0, n_1, java.nio.charset.Charset.forName("GBK"));
                            }
                        } catch (Exception e_8) {
                        }
                        LyricLines parsed = LyricLines.parse(text);
                        if (!parsed.isEmpty()) {
                            best = parsed;
                            break;
                        }
                    }
                }
            }
            // best stays null when no directory yields a parsable file.
            return new FlaggedValue(wasOff, best);
        }
    }

    /**
     * value is a Boolean for kind 2, a JSONObject for kind 3, and a lyric String otherwise.
     */
    @Override
    public void accept(Object value) {
        switch (kind) {
        case 2:
            Activity a = (Activity) target;
            AlertDialog ad = (AlertDialog) extra;
            // true only updates the status text; false means the system installer has taken over,
            // so the dialog closes and the focus check is scheduled.
            if ((Boolean) value) {
                ((TextView) host).setText("正在安装，桌面会重启一下，几秒后回来。");
            } else {
                try {
                    // Dismissing is skipped for a finishing or destroyed activity, and
                    // RuntimeExceptions from dismiss are ignored so the flag reset and toast still
                    // happen.
                    if (!a.isFinishing() && !a.isDestroyed() && ad.isShowing()) {
                        ad.dismiss();
                    }
                } catch (RuntimeException e) {
                }
                UpdateChecker.dialogShowing = false;
                Toast.makeText(a.getApplicationContext(), "已交给系统安装界面，按提示装完就好", Toast.LENGTH_LONG).show();
                if (!a.isFinishing() && !a.isDestroyed()) {
                    SystemReport.scheduleFocusCheck(a, (ChoiceState) callback);
                }
            }
            return;
        case 3:
            JSONObject response = (JSONObject) value;
            AccountSection am = (AccountSection) host;
            // The invite cache, its key and its fetch time are updated even when the dialog has
            // closed; only the UI changes depend on the dialog still showing.
            AccountSection.inviteCache = response;
            AccountSection.inviteCacheKey = am.eventBus.getDisplayName();
            AccountSection.inviteFetchedAt = SystemClock.elapsedRealtime();
            if (((AlertDialog) target).isShowing()) {
                ((LinearLayout) extra).setVisibility(8);
                am.showMessage("邀请码绑好了");
                ((OrderSubmitTask) callback).run();
            }
            return;
        default:
            String lyric = (String) value;
            LyricController lc = (LyricController) host;
            String key = (String) target;
            // Lyrics are applied only when the key still matches the current session, so a late
            // result for an earlier song is not shown; the callback is always told TRUE.
            if (key != null && key.equals(lc.sessionKey)) {
                lc.useLyrics(LyricLines.parse(lyric), "在线歌词");
            }
            ((SettingsCallback) callback).accept(Boolean.TRUE);
            return;
        }
    }

    /**
     * Slots listed in target are first reset to an empty, unlocked WidgetSpec, then the specs in
     * extra are placed, so a slot in both ends up with the given spec if the canvas has it.
     * Negative or out-of-range indices are skipped.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void deliver(LayoutConfig config) {
        HomeActions actions = (HomeActions) host;
        for (Integer index : (HashSet<Integer>) target) {
            int slot = index;
            if (slot >= 0) {
                WidgetSpec[] widgets = config.slots;
                if (slot < widgets.length) {
                    widgets[slot] = new WidgetSpec();
                    config.locked[slot] = false;
                }
            }
        }
        CanvasLayout canvas = (CanvasLayout) callback;
        for (Map.Entry<Integer, WidgetSpec> entry : ((HashMap<Integer, WidgetSpec>) extra).entrySet()) {
            int slot = entry.getKey();
            if (slot >= 0 && slot < config.slots.length && canvas.hasSlot(slot)) {
                // Each resolved name is registered to the slot before the spec is stored there.
                for (String entryName : (ArrayList<String>) entry.getValue().resolvedNames()) {
                    config.setHomeSlot(entryName, slot);
                }
                config.slots[slot] = entry.getValue();
            }
        }
        HomeActivity home = actions.activity;
        // The layout is snapshotted before the canvas is applied, then the auto flag for the
        // active layout is turned off, with portraitCanvasAuto for the alternate layout and
        // canvasAuto otherwise, before switching.
        config.snapshotLayout(home.altLayout);
        config.applyCanvas(canvas, home.altLayout);
        boolean alt = home.altLayout;
        if (alt) {
            config.portraitCanvasAuto = false;
        } else {
            config.canvasAuto = false;
        }
        config.switchLayout(alt);
    }
}
