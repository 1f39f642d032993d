/*
 * Runs one of sixteen small jobs picked by kind, each taking its inputs from the untyped slots
 * first, second and third and casting them to the types that branch needs. Most branches update
 * the home screen, dock, map choice, settings, rule conditions or folder names. Case 5 runs a
 * BackgroundTask and posts its result through an ActionRunnable3, or its error through a new
 * instance of this class with kind 6, to AppExecutors.mainHandler. Case 12 logs audio state and
 * re-posts a boxed Runnable while the device is within 10 minutes of boot. Case 14 is the
 * microphone read loop, and the default branch writes a bitmap as a JPEG file.
 */
package app.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.action.BootSoundLog;
import app.desktop.ItemGroup;
import app.desktop.LayoutConfig;
import app.desktop.NamedValue;
import app.desktop.RecipeStore;
import app.desktop.Rule;
import app.engine.CardEngine;
import app.net.ApiException;
import app.net.AppExecutors;
import app.net.BackgroundTask;
import app.net.ErrorCallback;
import app.net.ResultCallback;
import app.pet.AppFiles;
import app.pet.PetListener;
import app.settings.KeymapTaskPage;
import app.settings.SettingsRowBuilder;
import app.ui.FlowLayout;
import app.ui.UiStyle;
import app.voice.AudioDuckController;
import app.voice.DispatchTask;
import app.voice.MicRecorder;
import app.voice.TaskRunner;
import app.voice.VoiceController;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.SettingsActivity;
import launcher.ui.AppPickerPanel;

import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public final class BackgroundTask2 implements Runnable {
    /**
     * Selects the branch in run(); the meaning and type of first, second and third depend entirely
     * on this value.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public BackgroundTask2(Object first, Object second, Object third, int kind) { this.kind = kind; this.first = first; this.second = second; this.third = third; }
    /**
     * The argument order differs from the slot order: the cleanup task goes into second and the
     * Runnable box into third, which matches the casts in case 8.
     */
    public BackgroundTask2(String[] buf, Runnable[] runBox, TaskRunnable cleanup) { this.kind = 8; this.first = buf; this.third = runBox; this.second = cleanup; }

    @Override public final void run() {
        switch (kind) {
        case 0: // 重建速度表样式按钮
            HomeMenus menu = (HomeMenus) first;
            HomeActivity home = menu.activity;
            String current = home.recipeStore.getRecipe().speedStyle;
            ViewGroup bar = (FlowLayout) second;
            // Old buttons are removed first so that each rebuild leaves exactly one button per
            // style.
            bar.removeAllViews();
            // GAUGE_STYLES and GAUGE_LABELS are read with the same index, so the labels array must
            // be at least as long as the styles array.
            for (int i = 0; i < LayoutConfig.GAUGE_STYLES.length; i++) {
                String style = LayoutConfig.GAUGE_STYLES[i];
                bar.addView(UiStyle.createTabButton(home, LayoutConfig.GAUGE_LABELS[i],
                        style.equals(current),
                        new SwitchClickListener(menu, style, (Runnable[]) third, 1)));
            }
            break;
        case 1: // 加到 Dock 的空格里
            menu = (HomeMenus) first;
            // An empty string marks a free dock slot; if the visible list holds none, nothing is
            // added and only the toast is shown.
            if (!((LayoutConfig) second).visibleDockApps().contains("")) {
                menu.activity.showToast("Dock 满了，先清空一格，或在设置里调大数量");
            } else {
                RecipeStore store = menu.activity.recipeStore;
                store.getRecipe().addToFirstEmpty((String) third);
                AppUtils.applyState(store, store.recipe);
            }
            break;
        case 2: // 选导航用的地图
            home = ((HomeMenus) first).activity;
            RecipeStore store = home.recipeStore;
            store.getRecipe().navMap = (String) second;
            // The recipe is applied, then saved, then listeners are notified, so listeners see the
            // new map after it has taken effect.
            store.applyRecipe(store.recipe);
            store.save();
            store.notifyListeners();
            home.showToast("导航用的地图：" + (String) third);
            break;
        case 3: // 收起浮窗后换形象
            menu = (HomeMenus) first;
            // The menu sheet is hidden before the new character is bound.
            menu.activity.menuSheet.hide();
            menu.bindCharacter((String) second, (Runnable) third);
            break;
        case 4: // 跳到设置的指定分区
            String[] sectionKeys = SettingsActivity.sectionIds;
            ((SettingsActivity) first).openSection((String) second, (String) third);
            break;
        case 5: // 在子线程干活，结果或出错交回主线程
            BackgroundTask task = (BackgroundTask) first;
            Handler main = AppExecutors.mainHandler;
            try {
                Object value = task.run();
                ResultCallback resCb = (ResultCallback) second;
                if (resCb != null) main.post(new ActionRunnable3(3, resCb, value));
            } catch (Exception err) {
                // An ApiException passes its message on unchanged, even if that is null. Any other
                // exception falls back to toString() when it has no message; for example, a bare
                // NullPointerException gives "java.lang.NullPointerException".
                String msg = err instanceof ApiException ? err.getMessage() : (err.getMessage() != null ? err.getMessage() : err.toString());
                ErrorCallback errCb = (ErrorCallback) third;
                // The error is handed off as a kind-6 task, so onError runs on the main handler
                // rather than on the calling thread.
                if (errCb != null) main.post(new BackgroundTask2(errCb, msg, err, 6));
            }
            break;
        case 6: // 主线程报错
            ((ErrorCallback) first).onError((String) second, (Exception) third);
            break;
        case 7: // 文件读完，通知自己和排队等它的
            HashSet<String> inFlight = AppFiles.queued;
            String fileKey = (String) first;
            // The key is removed from the queued set before any callback runs.
            inFlight.remove(fileKey);
            PetListener mainCb = (PetListener) second;
            String content = (String) third;
            mainCb.accept(content);
            // Every waiter stored under the same key gets the same content after the main
            // callback. A null list means nobody was waiting.
            List<PetListener> waiters = (List) AppFiles.waiters.remove(fileKey);
            if (waiters != null) {
                for (PetListener w : waiters) w.accept(content);
            }
            break;
        case 8: // 清掉标记，跑待办，再收尾
            ((String[]) first)[0] = null;
            ((Runnable[]) third)[0].run();
            ((TaskRunnable) second).run();
            break;
        case 9: // 先跑一次，100ms 后再跑盒子里的那个
            ((Runnable) first).run();
            Runnable postOpen = ((Runnable[]) third)[0];
            ((FrameLayout) second).postDelayed(postOpen, 100);
            break;
        case 10: // 给规则加一个条件
            SettingsRowBuilder page = (KeymapTaskPage) first;
            Rule rule = (Rule) second;
            rule.conds.add((NamedValue) third);
            page.refreshActivity();
            break;
        case 11: // 给文件夹改名
            AppPickerPanel picker = (AppPickerPanel) first;
            EditText nameBox = (EditText) second;
            String text = nameBox.getText().toString().trim();
            // An empty name stops here with a toast, and the keyboard and drawer stay open.
            if (text.isEmpty()) {
                picker.showToast("名字不能是空的", false);
                break;
            }
            Context context = picker.getContext();
            InputMethodManager im = (InputMethodManager) context.getSystemService(InputMethodManager.class); // 输入法总管
            if (im != null) im.hideSoftInputFromWindow(nameBox.getWindowToken(), 0); // 收起键盘
            picker.widgetDrawer.dismiss();
            RecipeStore renameStore = picker.folderStore;
            LayoutConfig recipe = renameStore.getRecipe();
            ItemGroup renameFolder = recipe.findFolder((String) third);
            String newTitle = LayoutConfig.normalizeTitle(text);
            // If the folder is not found, or normalizeTitle leaves nothing, the old title stays;
            // otherwise uniqueFolderName decides the final title.
            if (renameFolder != null && !newTitle.isEmpty()) {
                renameFolder.title = recipe.uniqueFolderName(newTitle, renameFolder);
            }
            // State is applied even when the title did not change.
            AppUtils.applyState(renameStore, renameStore.recipe);
            // 按当前搜索词刷新列表
            picker.refreshList(picker.searchInput.getText().toString());
            // If a folder was expanded and the overlay is still open, it is reopened so that it
            // shows the renamed data.
            if (picker.expandedFolder != null && picker.overlay.isOpen())
                picker.openFolder(picker.expandedFolder);
            break;
        case 12: // 记一条音频状态，开机 10 分钟内每 15 秒一次
            Context ctx = (Context) first;
            int vol = -1, max = -1, mode = -1, play = 0, rec = 0;
            boolean mute = false;
            String musicDesc = "";
            try {
                AudioManager am = (AudioManager) ctx.getSystemService(AudioManager.class);
                if (am != null) {
                    // Stream 3 is the one the log line reports as media volume.
                    vol = am.getStreamVolume(3); max = am.getStreamMaxVolume(3); mute = am.isStreamMute(3);
                    mode = am.getMode();
                    // Each count is read in its own try, so a failure on one leaves that count at
                    // 0 without losing the rest of the line.
                    try { play = am.getActivePlaybackConfigurations().size(); } catch (Throwable ignored) {}
                    try { rec = am.getActiveRecordingConfigurations().size(); } catch (Throwable ignored) {}
                    String modeDesc;
                    switch (mode) {
                    case 0: modeDesc = "普通模式"; break;
                    case 1: modeDesc = "响铃模式"; break;
                    case 2: modeDesc = "通话模式"; break;
                    case 3: modeDesc = "语音通话模式"; break;
                    default: modeDesc = "模式 " + mode;
                    }
                    musicDesc = am.isMusicActive() ? "有声音在放" : "没声音在放";
                    String line = String.format(Locale.CHINA,
                            "媒体音量 %d/%d%s，%s，%s，播放器 %d 个，在录音 %d 个",
                            vol, max, (mute ? "（静音）" : ""), modeDesc, musicDesc, play, rec);
                    // BootSoundLog.tag holds the last line written, so an unchanged audio state is
                    // not logged again on each 15-second pass.
                    if (!line.equals(BootSoundLog.tag)) {
                        BootSoundLog.tag = line;
                        BootSoundLog.log(line);
                    }
                }
            } catch (Throwable e) { /* 读不出来也不要让函数死掉 */ }
            // 600000 ms of elapsedRealtime is 10 minutes since boot; the re-post below happens
            // only before that point.
            boolean withinWarmup = SystemClock.elapsedRealtime() < 600000;
            if (!withinWarmup) BootSoundLog.log("（开机 10 分钟，不再记）");
            if (withinWarmup) {
                // The Runnable is read from a one-element box, so whatever is stored there when
                // this pass runs is what gets re-posted.
                Runnable poller = ((Runnable[]) third)[0];
                ((Handler) second).postDelayed(poller, 15000); // 15 秒后再记一次
            }
            break;
        case 13: // 标记已放行，并撤掉超时待办
            AudioDuckController duck = (AudioDuckController) first;
            boolean[] jumpStart = (boolean[]) second;
            // The flag is set before the pending Runnable is removed from duck.mainHandler, so the
            // flag is already true once that Runnable can no longer fire.
            jumpStart[0] = true;
            Runnable bailOut = ((Runnable[]) third)[0];
            duck.mainHandler.removeCallbacks(bailOut);
            break;
        case 14: { // 收音循环：每读满一帧算音量、交给监听者
            MicRecorder recorder = (MicRecorder) first;
            AudioRecord record = (AudioRecord) second;
            AudioEffect[] effects = (AudioEffect[]) third;
            // Frames are fixed at 3200 bytes, and one buffer is reused for every read.
            byte[] buffer = new byte[3200];
            int startSource = recorder.sourceIndex;
            recorder.status = 1;
            recorder.explainedSilence = false;
            int switches = 0;
            int frames = 0;
            int zeroFrames = 0;
            int silencedFrames = 0;
            // Starting at -300 lets the first warning fire as soon as its conditions hold, because
            // frames minus lastWarn is already at least 300.
            int lastWarn = -300;
            double peak = -200.0;
            int probeFrames = 0;
            try {
                while (recorder.running) {
                    int filled = 0;
                    while (filled < 3200 && recorder.running) {
                        // A read of zero or less stops the whole loop: running is cleared and, if
                        // a listener exists, a TaskRunner of kind 1 is posted to its main handler.
                        int read = record.read(buffer, filled, 3200 - filled);
                        if (read > 0) {
                            filled += read;
                            continue;
                        }
                        LyricCache listener = recorder.listener;
                        if (listener != null) {
                            ((VoiceController) listener.state).mainHandler.post(new TaskRunner(listener, 1));
                        }
                        recorder.running = false;
                        break;
                    }
                    // A partly filled frame is dropped rather than measured.
                    if (!recorder.running || filled < 3200) break;
                    // Each frame is cloned so the meter and listener hold their own copy while
                    // buffer is overwritten by the next read.
                    byte[] frame = buffer.clone();
                    double level = MicRecorder.levelDb(frame);
                    recorder.levelLog.add(level, SystemClock.elapsedRealtime());
                    // The first 15 frames are a probe, which the log message calls the first 1.5
                    // seconds. Their highest level decides whether the current source counts as
                    // silent.
                    if (probeFrames < 15) {
                        peak = Math.max(peak, level);
                        probeFrames++;
                        if (probeFrames == 15) {
                            // 头 15 帧全是静音、又不是被系统静音或别的原因，才换收音方式
                            recorder.probePeak = peak;
                            boolean allSilent = false;
                            // Silence only counts if the peak is at or below -100,
                            // isSilenceExplained is false, and on API 29 and later the client is
                            // not marked as silenced.
                            if (peak <= -100.0 && !recorder.isSilenceExplained(record)) {
                                boolean silenced = false;
                                if (Build.VERSION.SDK_INT >= 29) {
                                    try {
                                        AudioRecordingConfiguration config = record.getActiveRecordingConfiguration();
                                        silenced = config != null && config.isClientSilenced();
                                    } catch (Throwable ignored) {}
                                }
                                allSilent = !silenced;
                            }
                            String[] names = MicRecorder.SOURCE_NAMES;
                            // At most 3 switches happen per run. Once that limit is reached, a
                            // silent probe changes nothing and reading goes on.
                            if (allSilent && switches < 3) {
                                int from = recorder.sourceIndex;
                                AudioRecord next = null;
                                for (int step = 1; step < 4; step++) {
                                    // Sources are tried in round-robin order after the current
                                    // one; for example, from index 2 it tries 3, then 0, then 1,
                                    // and stops at the first that opens.
                                    int source = (from + step) % 4;
                                    try {
                                        next = MicRecorder.openSource(source);
                                        if (next != null) {
                                            recorder.sourceIndex = source;
                                            break;
                                        }
                                    } catch (Throwable t) {
                                        Log.w("YecaiVoice", "收音方式 " + source + " 开不起来", t);
                                    }
                                }
                                if (next != null) {
                                    MicRecorder.release(record, effects);
                                    record = next;
                                    // Effects are attached only when the new source index is 0;
                                    // any other source gets noEffects().
                                    effects = recorder.sourceIndex == 0 ? recorder.attachEffects(next) : recorder.noEffects();
                                    switches++;
                                    Log.w("YecaiVoice", "收音方式「" + names[from] + "」头 1.5 秒全是静音，换成「" + names[recorder.sourceIndex] + "」");
                                    // The probe counters are reset so the new source gets its own
                                    // 15-frame test.
                                    probeFrames = 0;
                                    peak = -200.0;
                                    zeroFrames = 0;
                                }
                            } else if (!allSilent) {
                                // A source that produced sound after at least one switch is saved
                                // under "cfg", and a notice is set that names both sources.
                                if (recorder.sourceIndex != startSource) {
                                    recorder.prefs.edit().putInt("cfg", recorder.sourceIndex).apply();
                                    recorder.switchNotice = "原来的「" + names[startSource] + "」录到的全是静音，已自动换成「" + names[recorder.sourceIndex] + "」";
                                    Log.w("YecaiVoice", recorder.switchNotice);
                                }
                            }
                        }
                    }
                    // zeroFrames counts consecutive frames at or below -120 and returns to 0 on
                    // any louder frame.
                    if (level <= -120.0) {
                        zeroFrames++;
                    } else {
                        zeroFrames = 0;
                    }
                    recorder.meter.feed(frame, level);
                    recorder.meterLevel = recorder.meter.level;
                    LyricCache listener = recorder.listener;
                    if (listener != null) {
                        listener.appendAudio(frame, level);
                    }
                    frames++;
                    // The silence checks below run only on every 30th frame.
                    if (frames % 30 != 0) continue;
                    // 每 30 帧查一次是不是被系统静音或一直收到 0
                    boolean silenced = false;
                    if (Build.VERSION.SDK_INT >= 29) {
                        try {
                            AudioRecordingConfiguration config = record.getActiveRecordingConfiguration();
                            silenced = config != null && config.isClientSilenced();
                        } catch (Throwable ignored) {}
                    }
                    boolean explained = recorder.isSilenceExplained(record);
                    if (silenced) {
                        // silencedFrames rises by 30 for each check in a row that finds the client
                        // silenced, so the 100 threshold is first met on the fourth such check,
                        // after 120 frames.
                        silencedFrames += 30;
                    } else {
                        silencedFrames = 0;
                    }
                    recorder.explainedSilence = explained;
                    // Status 2 means silenced by the system, 3 means at least 30 frames in a row
                    // at or below -120, and 1 means normal; silenced wins when both hold.
                    recorder.status = silenced ? 2 : zeroFrames >= 30 ? 3 : 1;
                    // Warnings are spaced at least 300 frames apart, and none is sent while the
                    // silence is explained or no listener exists.
                    if (!explained && (silencedFrames >= 100 || zeroFrames >= 300) && frames - lastWarn >= 300 && listener != null) {
                        String reason = silenced ? "被系统静音" : "收到的全是 0";
                        ((VoiceController) listener.state).mainHandler.post(new DispatchTask(0, listener, reason));
                        lastWarn = frames;
                    }
                }
            } finally {
                recorder.status = 0;
                recorder.explainedSilence = false;
                // Whichever AudioRecord is current at the end is released here, including one
                // opened by a switch.
                MicRecorder.release(record, effects);
                // If a switch happened but the saved source does not match the current one and the
                // probe peak was still silent, sourceIndex goes back to the source this run
                // started with.
                if (switches > 0 && recorder.prefs.getInt("cfg", 0) != recorder.sourceIndex && recorder.probePeak <= -100.0) {
                    recorder.sourceIndex = startSource;
                }
            }
            break;
        }
        default: { // 把快照写成 JPEG 文件
            String file = (String) second;
            Bitmap frame = (Bitmap) third;
            CardEngine engine = (CardEngine) first;
            try (FileOutputStream out = new FileOutputStream(engine.snapshotFile(file))) {
                // JPEG quality 80. Any failure to open or write the file is logged and not
                // rethrown, and try-with-resources closes the stream.
                frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } catch (Exception e) {
                Log.w("YecaiEngine", "写快照失败: " + e);
            }
            break;
        }
        }
    }
}
