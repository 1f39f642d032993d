/*
 * Dispatches on kind to one of several unrelated jobs, each casting the generic target, text,
 * extra and progress fields to the types its branch expects. Kinds 0 and 1 call the job API,
 * report through DalroVoUtil.postStatus tagged with the caller's sequence number, and finish in
 * waitAndDownload or an error status. Kinds 2 and 3 do image work for a CardImage and post the
 * results back to it; kind 3 does this by posting a new kind 4 worker that applies the loaded
 * sprites. Kinds 5 to 7 and the default branch update a download label, open a colour dialog or
 * drive the speech engine.
 */
package app.dalrovo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.CacheEntry;
import app.action.ToolInfo;

import app.launcher.ActionRunnable3;
import app.launcher.ActionTask;
import app.launcher.AppUtils;
import app.launcher.TaskCallback;
import app.launcher.UiTask;

import app.net.ApiClient;
import app.net.ApiException;

import app.pet.CardImage;
import app.pet.CarStore;
import app.pet.MouthFrames;
import app.pet.PetProfile;
import app.pet.PetSprites;

import app.settings.DialogClickListener3;
import app.settings.SettingsRowBuilder;
import app.settings.SettingsUiBuilder;
import app.settings.ToolsSettingsPage;

import app.ui.ColorPickerView;
import app.ui.UiStyle;

import app.voice.TtsSpeaker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.function.IntConsumer;

import org.json.JSONObject;

/**
 * 多用途 Runnable：{@code kind} 决定分派，{@code target} 是外层对象。
 * 0 建任务并上传，1 等待任务完成，2 载入嘴眼帧，3 载入形象，4 形象回主线程，
 * 5 下载进度，6 取色对话框，7 播报引擎初始化结果，其余为清理提示音后续播。
 */
public class DalrovoWorker implements Runnable {
    /**
     * Selects the branch in run; any value other than 0 to 7 falls into the final tone-cleanup and
     * speech branch.
     */
    public final int kind;
    public final Object target;
    /**
     * Despite the name, holds a String, a File, a CacheEntry or an ArrayList, depending on kind.
     */
    public final Object text;
    public final Object extra;
    /**
     * Holds a sequence number, a size input, a percentage, a colour or an init status, depending
     * on kind.
     */
    public final int progress;

    /** kind=3：target=CardImage, extra=目录, text=车型 key, progress=代数 */
    public DalrovoWorker(CardImage target, File extra, String text, int progress) {
        kind = 3;
        this.target = target;
        this.extra = extra;
        this.text = text;
        this.progress = progress;
    }

    /**
     * The two generic constructors differ only in argument order, so a call site's argument types
     * decide which one runs; this one takes progress before extra.
     */
    public DalrovoWorker(Object target, Object text, int progress, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.text = text;
        this.progress = progress;
        this.extra = extra;
    }

    /**
     * The kind 4 post below resolves to this constructor, because its argument types (String,
     * Object, int) match this order.
     */
    public DalrovoWorker(Object target, String text, Object extra, int progress, int kind) {
        this.kind = kind;
        this.target = target;
        this.text = text;
        this.extra = extra;
        this.progress = progress;
    }

    /** kind=6：取色对话框 — text=标题, progress=当前颜色, extra=选定回调 */
    public DalrovoWorker(SettingsRowBuilder target, int progress, IntConsumer extra, String text) {
        kind = 6;
        this.target = target;
        this.progress = progress;
        this.extra = extra;
        this.text = text;
    }

    /** kind=7：播报引擎初始化回调 — extra=引擎持有数组, progress=初始化状态, text=指定引擎 */
    public DalrovoWorker(TtsSpeaker target, TextToSpeech[] extra, int progress, String text) {
        kind = 7;
        this.target = target;
        this.extra = extra;
        this.progress = progress;
        this.text = text;
    }

    @Override public void run() {
        if (kind == 0) {
            Context context = (Context) target;
            String bearer = (String) text;
            UploadJobParams p = (UploadJobParams) extra;
            // Passed unchanged to every postStatus, ActionTask, upload and waitAndDownload call in
            // this branch.
            int mySeq = progress;
            try {
                // 素材文件的指纹；校准任务不传文件，不算。
                String sha = p.calibrate ? "" : DalroVoUtil.sha256Of(context, p.uri);

                DalroVoUtil.postStatus(mySeq, 3, 0, p.calibrate ? "正在建校准任务…" : "正在建任务…");
                JSONObject create = new JSONObject();
                create.put("profile_id", p.profileId);
                // A null outputId is sent as an empty string rather than being omitted.
                create.put("output_id", p.outputId != null ? p.outputId : "");
                // 未选效果 → 缺省 "zoom"。
                create.put("effect", p.calibrate ? "calibrate"
                        : (p.effectName != null ? p.effectName : "zoom"));
                // Calibration jobs send an empty filename, a zero size and the empty sha computed
                // above.
                create.put("filename", p.calibrate ? "" : p.filename);
                create.put("size_bytes", p.calibrate ? 0L : p.size);
                create.put("sha256", sha);
                JSONObject deviceProps = new JSONObject();
                // Each collected device entry is copied into the props object as a string
                // property.
                for (Map.Entry<String, String> en : DalroVoUtil.collectDeviceInfo(context).entrySet()) {
                    deviceProps.put(en.getKey(), en.getValue());
                }
                create.put("props", deviceProps);
                create.put("probe", BootAnimationProbe.getCachedInfo(context));
                JSONObject resp;
                // The create call gets its own try so that two API statuses can end the branch
                // without an error status.
                try {
                    resp = ApiClient.request("POST", "/dalrovo/jobs", create, bearer);
                } catch (ApiException e) {
                    // 402：余额不足，交回主线程处理。
                    if (e.status == 402) {
                        DalroVoUtil.mainHandler.post(new ActionTask(mySeq, e));
                        return;
                    }
                    // 409 busy：已有在跑的任务，直接接着等它。
                    if (e.status == 409 && "busy".equals(e.errorCode)) {
                        // optString with a default means a busy reply without job_id yields an
                        // empty id, which falls through to the rethrow.
                        String active = e.body.optString("job_id", "");
                        if (!active.isEmpty()) {
                            DalroVoUtil.waitAndDownload(context, bearer, active, mySeq);
                            return;
                        }
                    }
                    // Any other API failure, or a busy reply without an id, reaches the outer
                    // catch and becomes status 10.
                    throw e;
                }
                // getJSONObject and getString throw if the job or its id is missing, which also
                // ends in the outer catch.
                JSONObject job = resp.getJSONObject("job");
                String jobId = job.getString("id");
                // The new job id is posted through DalrovoStringSetter mode 0, which stores it in
                // DalroVoUtil.errorText on the main thread.
                DalroVoUtil.mainHandler.post(new DalrovoStringSetter(jobId, 0));

                // The upload section is optional; when it is absent the branch goes straight to
                // waiting on the job.
                JSONObject up = resp.optJSONObject("upload");
                if (up != null) {
                    DalroVoUtil.postStatus(mySeq, 5, 0, "正在上传素材…");
                    DalroVoUtil.upload(context, bearer, up, p, mySeq);
                    // 上传完成后通知服务端。
                    String doneUrl = up.getString("done_url").replaceFirst("^/api/v1", "");
                    ApiClient.postJson(doneUrl, bearer, null);
                }
                // Reached with or without an upload, and waits on the id that was just created.
                DalroVoUtil.waitAndDownload(context, bearer, jobId, mySeq);
            } catch (Exception e) {
                // Any Exception from hashing, JSON building, the API or the upload is reported
                // here with a readable description and is not rethrown.
                DalroVoUtil.postStatus(mySeq, 10, 0, DalroVoUtil.describeError(e));
            }
        } else if (kind == 1) {
            Context context = (Context) target;
            String bearer = (String) text;
            String jobId = (String) extra;
            int mySeq = progress;
            try {
                // Resumes waiting on an existing job id without creating a new one; failures are
                // reported the same way as in kind 0.
                DalroVoUtil.waitAndDownload(context, bearer, jobId, mySeq);
            } catch (Exception e) {
                DalroVoUtil.postStatus(mySeq, 10, 0, DalroVoUtil.describeError(e));
            }
        } else if (kind == 2) {
            CardImage pc = (CardImage) target;
            File dir = (File) text;
            // Here progress goes through PetSprites.sizeBucket, which picks the decode size and
            // also forms part of the cache key.
            int myGen = progress;

            String[] shapes = MouthFrames.frameNames;

            // Mouth frames are attempted only when an umb image exists as webp or png; otherwise
            // frames stays null and null is posted.
            boolean hasUmb = new File(dir, "umb.webp").isFile() || new File(dir, "umb.png").isFile();
            PetProfile profile = pc.profile;
            MouthFrames frames = null;
            if (hasUmb) {
                int spriteSize = PetSprites.sizeBucket(myGen);
                // Each size bucket is cached separately. For example, profile id "a" at bucket 160
                // gives the key "a@160".
                String mkey = profile.id + "@" + spriteSize;
                LruCache<String, MouthFrames> cache = MouthFrames.cache;
                frames = (MouthFrames) cache.get(mkey);
                if (frames == null) {
                    Bitmap umb = PetSprites.decodeFrame(dir, "umb", spriteSize);
                    PetSprites ps;
                    // Both the decoded umb frame and the body sprites in extra are required; if
                    // either is missing, nothing is cached and a later call tries again.
                    if (umb != null && (ps = (PetSprites) extra) != null) {
                        int[] bodyBlack = MouthFrames.sampleMask(ps.idle);
                        int[] umbMask = MouthFrames.sampleMask(umb);
                        // Below, index 3 of a bounds array is used as the bottom edge and index 1
                        // as the top.
                        int[] bodyBounds = MouthFrames.bounds(bodyBlack);
                        int[] umbBounds = MouthFrames.bounds(umbMask);

                        float[] align = null;
                        if (bodyBounds != null && umbBounds != null) {
                            // The masks are treated as 160 by 160 grids and indexed as y * size +
                            // x.
                            int size = 160;
                            float bodyBottom = (float) bodyBounds[3];
                            float umbBottom = (float) umbBounds[3];
                            // The compared band is the lowest 30 percent of the body's height, and
                            // at least 2 rows. For example, a body spanning rows 40 to 140 gives a
                            // 30-row band from 110 to 140.
                            float bandHeight = Math.max(2.0F, 0.3f * (float) (bodyBounds[3] - bodyBounds[1]));
                            float bodyBandTop = bodyBottom - bandHeight;

                            float bodyEdgeCenterX = MouthFrames.centerX(bodyBlack, bodyBandTop, bodyBottom);
                            float bestScore = -1.0F;
                            float bestTranslate = 1.0F;

                            // 在 0.5–1.6 倍间找使底带交并比最高的缩放。
                            for (int i = 0; i <= 110; ++i) {
                                float scale = 0.5F + 0.01F * (float) i;
                                // The umb band is resized by the scale so that it covers the body
                                // band's height once scaled. For example, scale 1.5 with a 30-row
                                // body band samples 20 umb rows.
                                float umbBandTop = umbBottom - bandHeight / scale;
                                float umbEdgeCenterX = MouthFrames.centerX(umbMask, umbBandTop, umbBottom);
                                int overlap = 0;
                                int union = 0;
                                int y0 = Math.max(0, (int) bodyBandTop);
                                int y1 = Math.min(size, (int) Math.ceil((double) bodyBottom));
                                for (int y = y0; y < y1; ++y) {
                                    // Each body row centre is mapped back into umb space by
                                    // undoing the scale about the two bottom edges, so the bottoms
                                    // line up; floor rounds negative offsets down.
                                    int umbY = (int) Math.floor((y + 0.5F - bodyBottom) / scale + umbBottom);

                                    for (int x = 0; x < size; ++x) {
                                        // Columns are mapped the same way about the two band
                                        // centres, so the centres line up horizontally.
                                        int umbX = (int) Math.floor((x + 0.5F - bodyEdgeCenterX) / scale + umbEdgeCenterX);
                                        boolean bodyHit = bodyBlack[y * size + x] != 0;
                                        // Umb coordinates outside the grid count as empty, so a
                                        // shifted or enlarged umb never reads outside its mask.
                                        boolean umbHit = umbX >= 0 && umbX < size && umbY >= 0 && umbY < size
                                                && umbMask[umbY * size + umbX] != 0;
                                        if (bodyHit && umbHit) {
                                            ++overlap;
                                        }

                                        if (bodyHit || umbHit) {
                                            ++union;
                                        }
                                    }
                                }

                                // The score is intersection over union, and an empty union scores
                                // 0. bestScore starts at -1, so the first scale is always kept,
                                // and the strict > keeps the smallest scale among ties.
                                float score = union == 0 ? 0.0F : (float) overlap / (float) union;
                                if (score > bestScore) {
                                    bestScore = score;
                                    // Despite its name, bestTranslate holds the winning scale, not
                                    // an offset.
                                    bestTranslate = scale;
                                }
                            }

                            // The loop kept only the winning scale, so the band centre is computed
                            // again for it here.
                            float umbBandTop = umbBottom - bandHeight / bestTranslate;
                            float umbEdgeCenterX = MouthFrames.centerX(umbMask, umbBandTop, umbBottom);
                            // tx and ty place the scaled umb so that its band centre and bottom
                            // land on the body's. For example, body bottom 140, umb bottom 120 and
                            // scale 1.1 give ty = 140 - 132 = 8.
                            float tx = bodyEdgeCenterX - umbEdgeCenterX * bestTranslate;
                            float ty = bodyBottom - umbBottom * bestTranslate;
                            // 偏移按帧边长归一化，第三项为缩放。
                            float[] mouthShift = {tx / size, ty / size, bestTranslate};
                            align = mouthShift;
                        }

                        int[] umbBox = MouthFrames.bounds(umbMask);
                        // Frames are built and cached only when alignment succeeded; the blink and
                        // mouth frames decoded here may come back null individually.
                        if (align != null && umbBox != null) {
                            frames = new MouthFrames(umb,
                                    PetSprites.decodeFrame(dir, "umb_blink", spriteSize),
                                    PetSprites.decodeFrame(dir, "umb_m1", spriteSize),
                                    PetSprites.decodeFrame(dir, "umb_mo", spriteSize),
                                    align, umbBox);
                            frames.size = spriteSize;
                            cache.put(mkey, frames);
                        }
                    }
                }
            }

            String profileId = profile.id;
            if (hasUmb && frames != null) {
                Arrays.toString(frames.bounds);
            }

            // The result goes back to the card through its post queue, and is null when no frames
            // were built.
            pc.post(new ActionRunnable3(5, pc, frames));
        } else if (kind == 3) {
            CardImage pc = (CardImage) target;
            File finalDir = (File) extra;
            String illSlug = (String) text;
            int gen = progress;
            // The sprites are loaded with the same progress value and key that the kind 4 worker
            // receives, so the apply step can detect a car switch that happened in between.
            PetSprites loaded = PetSprites.load(finalDir, illSlug, gen);
            pc.post(new DalrovoWorker(pc, illSlug, loaded, gen, 4));
        } else if (kind == 4) {
            CardImage pc = (CardImage) target;
            String submitted = (String) text;
            PetSprites loaded = (PetSprites) extra;
            int gen = progress;
            // Cleared before any of the outcomes below, including both reload paths.
            pc.refreshing = false;

            // 用户已切车：丢弃这次结果，按当前车型重载。
            String now = pc.currentKey();
            if (!submitted.equals(now)) {
                pc.reload();
            } else {
                // 可解析车型却没取到形象：记下抓取时间后重载。
                if (loaded == null && CarStore.isParsableCarKey(submitted)) {
                    CarStore.fetchTimes.put(submitted, SystemClock.elapsedRealtime());
                    pc.pendingImage = null;
                    pc.reload();
                    return;
                }
                if (loaded != null) pc.image = loaded;
                // A further reload is requested when the load's size bucket differs from the
                // card's latest size, while the loaded image is still installed and drawn
                // meanwhile.
                if (loaded != null && PetSprites.sizeBucket(gen) != PetSprites.sizeBucket(pc.lastSize)) pc.reload();
                pc.invalidate();
                // 形象就位后按时段问候一次。
                if (!CardImage.greetingShown && !pc.paused
                        && pc.image != null && pc.visible && !pc.recycled) {
                    CardImage.greetingShown = true;
                    int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    // Hours 0 to 4 and hour 23 share the late-night line. For example, hour 13
                    // gets the noon greeting and hour 22 the evening one.
                    pc.greeting = h < 5 ? "这么晚了，开车注意安全哦"
                            : h < 11 ? "早上好！"
                            : h < 14 ? "中午好！"
                            : h < 18 ? "下午好！"
                            : h < 23 ? "晚上好！"
                            : "这么晚了，开车注意安全哦";
                    // The greeting stays for 4000 ms on the uptime clock.
                    pc.greetingUntil = SystemClock.uptimeMillis() + 4000;
                    pc.invalidate();
                    pc.fadeIn(0.13f);
                }
            }
        } else if (kind == 5) {
            ToolsSettingsPage pp = (ToolsSettingsPage) target;
            CacheEntry cacheEntry = (CacheEntry) text;
            int pct = progress;
            ToolInfo t = (ToolInfo) extra;
            // size stores the last shown percentage here, so a repeated percentage skips the text
            // update.
            if (cacheEntry.size != pct) {
                cacheEntry.size = pct;
                // Views are looked up by package name; without a registered view, only the stored
                // percentage changes.
                TextView tv = (TextView) pp.versionViews.get(t.packageName);
                if (tv != null) {
                    tv.setText("正在下载 " + pct + "%");
                }
            }
        } else if (kind == 6) {
            SettingsRowBuilder rd = (SettingsRowBuilder) target;
            String label = (String) text;
            int current = progress;
            IntConsumer onPicked = (IntConsumer) extra;

            LinearLayout dialogContent = new LinearLayout(rd.activity);
            dialogContent.setOrientation(LinearLayout.VERTICAL);

            SettingsUiBuilder ui = rd.viewBuilder;
            LinearLayout hexRow = ui.newRow();

            // 颜色预览小块。
            View swatch = new View(rd.activity);
            LinearLayout.LayoutParams swatchLp = new LinearLayout.LayoutParams(
                    UiStyle.dpToPx(rd.activity, 34.0f),
                    UiStyle.dpToPx(rd.activity, 34.0f));
            hexRow.addView(swatch, swatchLp);

            TextView preview = UiStyle.createTextView(rd.activity, "", 13.0F, UiStyle.disabledColor);
            dialogContent.addView(hexRow,
                    AppUtils.addViewWithParams(ui, 12, hexRow, preview, 0));

            ColorPickerView colorPicker = new ColorPickerView(rd.activity);
            colorPicker.setColor(current);
            dialogContent.addView(colorPicker, ui.topMarginParams(14));

            // Alpha is forced to opaque, so 0x00336699 becomes 0xFF336699. The one-element array
            // is shared by the swatch task, the picker callback and the positive button, so each
            // of them sees the latest choice.
            final int[] pendingColor = new int[]{0xFF000000 | current};
            UiTask selectPicked = new UiTask(rd, swatch, pendingColor, preview, 6);
            // Runs once before the picker callback is attached and the dialog opens, with the
            // initial colour in pendingColor.
            selectPicked.run();

            colorPicker.setOnPick(new TaskCallback(20, pendingColor, selectPicked));

            // Cancel has no listener, so onPicked is reachable only through the positive button.
            ui.createDialog()
                    .setTitle(label)
                    .setView(rd.wrapWithPadding(dialogContent))
                    .setPositiveButton("用这个", new DialogClickListener3(8, onPicked, pendingColor))
                    .setNegativeButton("取消", null)
                    .show();
        } else if (kind == 7) {
            TtsSpeaker pv = (TtsSpeaker) target;
            // The engine is read from element 0 of the shared holder array at callback time.
            TextToSpeech speech = ((TextToSpeech[]) extra)[0];
            // Only whether text is null matters; its contents are never read.
            boolean hasEngine = (String) text != null;
            int status = progress;
            // 只处理当前引擎的回调。
            if (speech != null && speech == pv.tts) {
                // A failed init with a named engine shuts down the current engine and recreates it
                // under the same name with the flag set to true, without draining pending speech.
                if (status != 0 && hasEngine) {
                    Log.w("LauncherVoice", "播报引擎 " + pv.engine + " 起不来，退回系统默认");
                    String engine = pv.engine;
                    pv.shutdownTts();
                    pv.createTts(engine, null, true);
                } else {
                    boolean ok = status == 0;
                    pv.ready = ok;
                    if (ok) {
                        pv.applyVoiceSettings();
                        // On success, the engine may be replaced by a fixed bundled engine
                        // package; returning here skips drainPending for the current engine.
                        if (pv.shouldUseBundledEngine()) {
                            pv.bundledSwitchAt = SystemClock.elapsedRealtime();
                            pv.shutdownTts();
                            pv.createTts("", "cn.elrerex.tts", false);
                            pv.ttsFallback = true;
                            return;
                        }
                    } else {
                        // A failure without a named engine records the failure and when it
                        // happened; pending speech is still drained afterwards.
                        pv.initFailed = true;
                        pv.failedAt = SystemClock.elapsedRealtime();
                    }
                    pv.drainPending();
                }
            }
        } else {
            TtsSpeaker pv = (TtsSpeaker) target;
            // Pending callbacks are cleared and the tone generator is released first; errors from
            // release are swallowed so that speaking still goes ahead.
            pv.pendingStart = null;
            pv.onDone = null;
            try {
                if (pv.toneGenerator != null) pv.toneGenerator.release();
            } catch (Throwable ignored) {
            }
            pv.toneGenerator = null;
            // Speaks the segment list in text from index 0, passing progress and the extra
            // Runnable through.
            pv.speakSegment((ArrayList) text, 0, progress, (Runnable) extra);
        }
    }
}
