/*
 * Wraps one object in state and offers helpers, each of which needs that object to be a specific
 * type. The lyric methods need a File directory, the entry methods a list of long[], the listener
 * callbacks a HomeMenus, createDisplay a Context, computeLineCount a SplitLayout, appendAudio a
 * VoiceController and showMessage a CardEngine. Calling a helper on the wrong kind of instance
 * throws ClassCastException. The lyric cache keeps name.json, name.miss and name.off files in a
 * lyrics folder under the app's files directory. The synchronized methods lock on the instance.
 */
package app.launcher;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;

import app.action.BatchState;
import app.action.RateLimitedLog;
import app.action.NameFilter;
import app.action.SongInfo;
import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.desktop.WidgetSpec;
import app.engine.CardEngine;
import app.sysinfo.SystemReport;
import app.voice.AudioFrame;
import app.voice.VoiceController;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;
import launcher.ui.StatusListener;
import layout.SplitLayout;
import voice.ipc.VoiceService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** 歌词缓存, 以及按 state 的类型使用的其他辅助方法 */
public final class LyricCache implements StatusListener {
    public final Object state;

    public LyricCache(Object obj) {
        this.state = obj;
    }

    /**
     * Starts an empty entry list. Each entry is {kind, id, remaining count, expiry time}.
     */
    public LyricCache() {
        this.state = new ArrayList<long[]>();
    }

    /**
     * Points at the lyrics directory. The writing methods create it only when they need it.
     */
    public LyricCache(YecaiApp yecaiApp) {
        this.state = new File(yecaiApp.getApplicationContext().getFilesDir(), "lyrics");
    }

    /**
     * Reads the whole file in 8 KB chunks until end of stream and decodes it as UTF-8. On any
     * error the stream is closed, a close failure is added as suppressed, and the original error
     * is rethrown.
     */
    public static String readText(File file) throws IOException {
        InputStream fis = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (true) {
                int n = fis.read(buf);
                if (n > 0) {
                    out.write(buf, 0, n);
                } else {
                    String content = out.toString("UTF-8");
                    fis.close();
                    return content;
                }
            }
        } catch (Throwable error) {
            try {
                fis.close();
            } catch (Throwable closeError) {
                error.addSuppressed(closeError);
            }
            throw error;
        }
    }

    /**
     * Replaces the file contents with the UTF-8 bytes of str, closing the stream on both the
     * normal and the error path as readText does.
     */
    public static void writeText(File file, String str) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(str.getBytes(StandardCharsets.UTF_8));
            fos.close();
        } catch (Throwable error) {
            try {
                fos.close();
            } catch (Throwable closeError) {
                error.addSuppressed(closeError);
            }
            throw error;
        }
    }

    /**
     * The overlay is hidden before the app named by message is launched.
     */
    @Override
    public void onMessage(String message) {
        HomeMenus homeMenus = (HomeMenus) state;
        homeMenus.activity.overlay.hide(false);
        homeMenus.activity.controller.launchApp(message);
    }

    /**
     * Hides the overlay, then opens the app menu for name with -1.
     */
    @Override
    public void onShow(String name, View view) {
        HomeMenus homeMenus = (HomeMenus) state;
        homeMenus.activity.overlay.hide(false);
        homeMenus.showAppMenu(name, -1);
    }

    /**
     * Expired entries are purged first, then the first entry with the same kind and id is chosen.
     * The decremented entry is removed at zero, so an entry from addEntry (count 2) survives one
     * call and goes on the second. Returns whether any entry matched.
     */
    public synchronized boolean removeEntry(int kind, long id, boolean exact, int mode, long now) {
        purgeExpired(now);
        Iterator<long[]> it = ((ArrayList<long[]>) state).iterator();
        long[] match = null;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            long[] cur = it.next();
            if (cur[0] == ((long) kind) && cur[1] == id) {
                match = cur;
                break;
            }
        }
        // Fallback: when no exact match exists, exact is true and mode is -1, the first entry of
        // that kind is used.
        if (match == null && exact && mode == -1) {
            Iterator<long[]> it2 = ((ArrayList<long[]>) state).iterator();
            while (true) {
                if (it2.hasNext()) {
                    long[] cur2 = it2.next();
                    if (cur2[0] == ((long) kind)) {
                        match = cur2;
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        if (match == null) {
            return false;
        }
        // The count is decremented in place, so the list keeps the same array.
        long newCount = match[2] - 1;
        match[2] = newCount;
        if (newCount <= 0) {
            ((ArrayList<long[]>) state).remove(match);
        }
        return true;
    }

    /**
     * Asks DisplayManager for a virtual display and wraps it in a new LyricCache. Throws
     * IllegalStateException if the system returns null.
     */
    public LyricCache createDisplay(String name, int width, int height, int densityDpi, Surface surface, int flags) {
        VirtualDisplay vd = ((Context) state).getSystemService(DisplayManager.class).createVirtualDisplay(name, width, height, densityDpi, surface, flags);
        if (vd == null) {
            throw new IllegalStateException("系统没有建出虚拟屏");
        }
        return new LyricCache(vd);
    }

    /**
     * Each new entry has count 2 and expires 2000 ms after now. For example, now 10000 gives
     * expiry 12000, and purgeExpired drops it once called with now 12000 or later.
     */
    public synchronized void addEntry(int kind, long id, long now) {
        purgeExpired(now);
        ((ArrayList<long[]>) state).add(new long[]{kind, id, 2, now + 2000});
    }

    /**
     * Writes songId to name.miss. Nothing is written if the directory is missing and cannot be
     * made, and errors are logged rather than thrown.
     */
    public synchronized void markMissing(String name, int songId) {
        try {
            File cacheDir = (File) state;
            // The empty branch covers a directory that is missing and that mkdirs could not
            // create.
            if (!cacheDir.exists() && !(cacheDir).mkdirs()) {
            } else {
                LyricCache.writeText(new File((File) state, name + ".miss"), String.valueOf(songId));
            }
        } catch (Exception e) {
            RateLimitedLog.logError("LyricCache#2", e);
        }
    }

    /**
     * The slot is null when index is negative or past the slots array; the grid span and pixel
     * bounds then come from its size key and orientation. For the chosen axis, unitSpan is (wanted
     * pixels + divider size) divided by the unit size, rounded up. The result is the largest of
     * span, unitSpan and 3. Example: 500 px, divider 10, unit 100 gives ceil(5.1) = 6; with span 4
     * the result is 6.
     */
    public int computeLineCount(int index, boolean horizontal) {
        SplitLayout splitLayout = (SplitLayout) state;
        HomeActivity homeActivity = splitLayout.host.activity;
        RecipeStore recipeStore = homeActivity.recipeStore;
        LayoutConfig recipe = recipeStore.getRecipe();
        WidgetSpec slot = null;
        if (index >= 0) {
            WidgetSpec[] widgets = recipe.slots;
            if (index < widgets.length) {
                slot = widgets[index];
            }
        }
        int[] sizes = new int[4];
        String sizeKey = SystemReport.getSizeKey(slot);
        int[] gridSpan = SystemReport.getGridSpan(sizeKey, homeActivity.landscape);
        int[] bounds = SystemReport.getWindowBounds(sizeKey, homeActivity.landscape);
        sizes[0] = gridSpan[0];
        sizes[1] = gridSpan[1];
        sizes[2] = bounds[0];
        sizes[3] = bounds[1];
        int spanW = horizontal ? sizes[0] : sizes[1];
        float f = horizontal ? splitLayout.unitWidth : splitLayout.unitHeight;
        int wantPx = horizontal ? sizes[2] : sizes[3];
        int unitSpan = 0;
        // A unit size or wanted pixel count of zero or less leaves unitSpan at 0, so only the span
        // and the floor of 3 remain.
        if (f > 0.0f && wantPx > 0) {
            unitSpan = (int) Math.ceil((double) ((wantPx + splitLayout.dividerSize) / f));
        }

        return Math.max(Math.max(spanW, unitSpan), 3);
    }

    /**
     * Under the controller's lock, each frame gets the next frameSeq. In states 1 and 2 the bytes
     * go to the service when a session is open. In state 2 without one, they are queued only while
     * bufferPending is set. Only state 2 records the bytes and feeds durationMs to the silence
     * detector, optionally passing the result through resolveListenResult.
     */
    public void appendAudio(byte[] bytes, double durationMs) {
        int reason;
        synchronized (((VoiceController) state).lock) {
            int id = ((VoiceController) state).frameSeq + 1;
            ((VoiceController) state).frameSeq = id;
            ((VoiceController) state).recentFrames.addLast(new AudioFrame(id, bytes, durationMs));
            // Drops the oldest frames until at most 30 remain.
            while (((VoiceController) state).recentFrames.size() > 30) {
                ((VoiceController) state).recentFrames.removeFirst();
            }
            int listeningMode = ((VoiceController) state).state;
            // In state 2 before ignoreUntil (elapsedRealtime), the frame stays in recentFrames but
            // is not sent, recorded or checked for silence.
            if (listeningMode == 2 && ((VoiceController) state).ignoreUntil > 0 && SystemClock.elapsedRealtime() < ((VoiceController) state).ignoreUntil) {
                return;
            }
            if (listeningMode == 1 || listeningMode == 2) {
                VoiceService service = ((VoiceController) state).service;
                int session = ((VoiceController) state).sessionId;
                if (service != null && session > 0) {
                    VoiceController.sendVoiceData(service, session, bytes);
                    // The counter is pre-incremented, so the 5th, 10th, 15th and later sends
                    // qualify. compareAndSet leaves running true while the submitted task exists.
                    BatchState batch = ((VoiceController) state).batchState;
                    // 每 5 帧尝试提交一次后台任务, 上一个尚未结束时跳过
                    if (++batch.counter % 5 == 0 && ((AtomicBoolean) batch.running).compareAndSet(false, true)) {
                        ActionRunnable3 task = new ActionRunnable3(27, batch, service);
                        ((ExecutorService) batch.executor).execute(task);
                    }
                } else if (listeningMode == 2) {
                    VoiceController controller = (VoiceController) state;
                    if (controller.bufferPending) {
                        controller.pendingFrames.add(bytes);
                    }
                }
            }
            if (listeningMode != 2) {
                return;
            }
            ((VoiceController) state).recordBuffer.write(bytes, 0, bytes.length);
            reason = ((VoiceController) state).silenceDetector.process(durationMs);
            if (((VoiceController) state).autoResolve) {
                reason = VoiceController.resolveListenResult((VoiceController) state, reason);
            }
        }
        // The reason is posted as an ActionTask of kind 10 only after the lock is released; zero
        // means there is nothing to report.
        if (reason != 0) {
            ((VoiceController) state).mainHandler.post(new ActionTask(this, reason, 10));
        }
    }

    /**
     * The toast is skipped while the engine has no activity.
     */
    public void showMessage(String text) {
        HomeActivity homeActivity = ((CardEngine) state).activity;
        if (homeActivity != null) {
            homeActivity.showToast(text);
        }
    }

    /**
     * 删除到期时间不晚于 now 的记录
     */
    public void purgeExpired(long now) {
        // Walks backwards so that removing by index does not skip the next element. An entry whose
        // expiry equals now counts as expired.
        ArrayList<long[]> entries = (ArrayList) state;
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i)[3] <= now) {
                entries.remove(i);
            }
        }
    }

    /**
     * Writes name.json with the lyric, optional song fields, fullKey as manual and the current
     * time. It then deletes any name.miss so the song is no longer marked missing, and trims the
     * cache. Returns silently if the directory cannot be made; other errors are logged.
     */
    public synchronized void saveLyric(String name, String lrc, SongInfo info, boolean fullKey) {
        try {
            File cacheDir = (File) state;
            if (!cacheDir.exists() && !(cacheDir).mkdirs()) {
                return;
            }
            JSONObject o = new JSONObject();
            o.put("lrc", lrc);
            if (info != null) {
                o.put("song", info.name);
                o.put("singer", info.artist);
                o.put("hash", info.id);
                o.put("durationMs", info.duration);
            }
            o.put("manual", fullKey);
            o.put("t", System.currentTimeMillis());
            LyricCache.writeText(new File((File) state, name + ".json"), o.toString());
            new File((File) state, name + ".miss").delete();
            trimOldFiles();
        } catch (Exception e) {
            RateLimitedLog.logError("LyricCache#1", e);
        }
    }

    /**
     * Disabling writes an empty name.off marker and enabling deletes it. Errors are ignored.
     */
    public synchronized void setDisabled(String name, boolean disabled) {
        File f = new File((File) state, name + ".off");
        try {
            if (disabled) {
                File cacheDir = (File) state;
                if (!cacheDir.exists() && !(cacheDir).mkdirs()) {
                    return;
                }
                LyricCache.writeText(f, "");
            } else {
                f.delete();
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Files accepted by NameFilter(0) are sorted oldest-modified first, and any beyond 800 are
     * deleted. For example, 803 files lose the 3 oldest. A null listing, such as a missing
     * directory, does nothing.
     */
    public void trimOldFiles(){
        File[] listFiles = ((File) state).listFiles(new NameFilter(0));
        if (listFiles == null) {
            return;
        }
        if (listFiles.length > 800) {
            ArrayList list = new ArrayList();
            for (File file : listFiles) {
                list.add(file);
            }
            list.sort(new SortComparator(13));
            int excess = list.size() - 800;
            for (int i = 0; i < excess; i++) {
                ((File) list.get(i)).delete();
            }
        }
    }

    /**
     * Works like trimOldFiles, but uses NameFilter(1) and comparator kind 14, which also sorts
     * oldest-modified first. The list never shrinks, so the loop bound stays the same.
     */
    public void trimOldFilesByTime(){
        File[] listFiles = ((File) state).listFiles(new NameFilter(1));
        if (listFiles == null) {
            return;
        }
        if (listFiles.length > 800) {
            ArrayList list = new ArrayList();
            for (File file : listFiles) {
                list.add(file);
            }
            list.sort(new SortComparator(14));
            for (int i = 0; i < list.size() - 800; i++) {
                ((File) list.get(i)).delete();
            }
        }
    }
}
