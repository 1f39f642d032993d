/*
 * Dispatches on an integer kind to one of many small deferred actions, each reading the untyped
 * first and second slots with casts fixed by that kind. A payload that does not match its kind
 * fails only when run() executes, with a ClassCastException. Several kinds change the pending
 * LayoutConfig and then commit it with AppUtils.applyState. Others tidy UI after dialogs, fill the
 * icon cache, stop voice work or hand results to callbacks. Kind 24 runs a font download and posts
 * a new kind 25 instance to FontDownloader.mainHandler, which clears the download's bookkeeping
 * and reports the outcome.
 */
package app.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.action.MediaCenterClient;
import app.action.BatchState;
import app.action.FontEntry;
import app.action.IconCache;
import app.action.IconRequest;
import app.action.MediaSessionHub;
import app.action.ServiceLink;
import app.action.ToolInfo;
import app.desktop.LaunchAction;
import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.net.AccountStore;
import app.net.AppExecutors;
import app.net.LongRange;
import app.net.ResultCallback;
import app.pet.CardImage;
import app.pet.MouthFrames;
import app.pet.PetCloudSync;
import app.settings.ButtonToggleListener;
import app.settings.DialogClickListener3;
import app.settings.DockSettingsPage;
import app.settings.DownloadProgressListener;
import app.settings.FileChooser;
import app.settings.LyricStyleSection;
import app.settings.PetSettingsPanel;
import app.settings.PickRequest;
import app.settings.ImageResultHandler;
import app.settings.CoverBitmapTask;
import app.settings.SettingsRowBuilder;
import app.settings.ToolsSettingsPage;
import app.ui.FontDownloader;
import app.ui.UiStyle;
import app.voice.AudioDuckController;
import app.voice.MusicIntent;
import app.voice.VoiceController;
import app.widget.WidgetUtils;
import layout.Box;
import layout.CanvasLayout;
import launcher.ui.AppPickerPanel;
import launcher.ui.DashboardView;
import launcher.ui.GridLayoutConfig;
import voice.ipc.VoiceProxy;
import voice.ipc.VoiceService;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.system.BallService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final class ActionRunnable3
implements Runnable {
    /**
     * Selects the branch in run(): 0 to 28 have their own case and any other value falls to the
     * default branch.
     */
    public final int kind;
    /**
     * Payload whose type depends on kind; for example, kind 0 expects a HomeActivity here and kind
     * 4 an ArrayList of ids.
     */
    public final Object first;
    public final Object second;

    /**
     * Stores the three values without checks, so a wrong kind or payload type only shows up in
     * run().
     */
    public ActionRunnable3(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Always builds kind 6 and does not store keys. Case 6 takes its keys from
     * LayoutConfig.WIDGET_KINDS and pairs them with states by index.
     */
    public ActionRunnable3(DockSettingsPage page, String[] keys, boolean[] states) {
        this.kind = 6;
        this.first = page;
        this.second = states;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                HomeActivity activity = (HomeActivity) this.first;
                BallService.runAction(activity, (LaunchAction) this.second);
                return;
            }
            case 1: {
                // The new flag is the negation of the flag on the LayoutConfig passed as second,
                // not a re-read of the store. applyState then commits the store's recipe.
                RecipeStore store = ((HomeMenus) this.first).activity.recipeStore;
                store.getRecipe().menuOptionEnabled = !((LayoutConfig) this.second).menuOptionEnabled;
                AppUtils.applyState(store, store.recipe);
                return;
            }
            case 2: {
                AccountStore account = (AccountStore) this.first;
                // The token is compared with the string in second. An empty or blank stored token
                // counts as no token.
                String token = account.readSecret("token");
                // 2: no token stored, 1: stored token is the given one, 0: another token
                int match = 2;
                if (token != null && !token.trim().isEmpty()) {
                    match = token.equals((String) this.second) ? 1 : 0;
                }
                // Back-off applies both when no token is stored and when it matches; a different
                // stored token leaves everything unchanged.
                if (match != 0) {
                    long now = SystemClock.elapsedRealtime();
                    LongRange throttle = account.throttle;
                    // minValue is the earliest time of the next step and maxValue the last delay.
                    // Before minValue is reached the call does nothing to the throttle. Trace: 0
                    // gives 30000, then 60000, 120000, 240000, 480000, and 960000 is capped to
                    // 600000.
                    if (now >= throttle.minValue) {
                        // back off: 30 s at first, then doubling up to 10 min
                        long delay = throttle.maxValue;
                        long next;
                        if (delay == 0L) {
                            next = 30000L;
                        } else {
                            next = Math.min(delay * 2L, 600000L);
                        }
                        throttle.maxValue = next;
                        throttle.minValue = now + next;
                    }
                    // Only an exact match clears the token; when no token is stored there is
                    // nothing to clear.
                    if (match == 1) {
                        account.clearToken();
                    }
                }
                return;
            }
            case 3:
                ((ResultCallback) this.first).accept(this.second);
                return;
            case 4:
                // Each id is deleted with the Context in second, then listeners are notified once,
                // even for an empty list.
                for (String id : (ArrayList<String>) this.first) {
                    PetCloudSync.deleteLocal((Context) this.second, id);
                }
                PetCloudSync.notifyListeners();
                return;
            case 5: {
                CardImage cardImage = (CardImage) this.first;
                // Clearing pending and setting hasFrames from the null check lets a null
                // MouthFrames result mark the card as loaded but without frames; invalidate() then
                // redraws it.
                cardImage.pending = false;
                MouthFrames frames = (MouthFrames) this.second;
                cardImage.hasFrames = frames != null;
                cardImage.frames = frames;
                cardImage.invalidate();
                return;
            }
            case 6: {
                String[] kinds = LayoutConfig.WIDGET_KINDS;
                RecipeStore store = ((DockSettingsPage) this.first).pendingGroup;
                LayoutConfig layoutConfig = store.getRecipe();
                // Exactly ten entries are copied, so WIDGET_KINDS and the states array each need
                // at least ten items or an ArrayIndexOutOfBoundsException is thrown.
                for (int i = 0; i < 10; i++) {
                    layoutConfig.shows.put(kinds[i], ((boolean[]) this.second)[i]);
                }
                AppUtils.applyState(store, store.recipe);
                return;
            }
            case 7:
                ((Consumer) this.first).accept((String) this.second);
                return;
            case 8: {
                LyricStyleSection section = (LyricStyleSection) this.first;
                View frame = (FrameLayout) this.second;
                int width = frame.getWidth();
                int height = frame.getHeight();
                // Skips the render while there is no preview or the frame has not been laid out
                // yet, because a zero size would give no usable bitmap.
                if (section.preview != null && width > 0 && height > 0) {
                    // The incremented sequence number is handed to ImageResultHandler together
                    // with the same theme and config used for the task.
                    int seq = section.renderSeq = 1 + section.renderSeq;
                    String theme = LyricStyleSection.theme;
                    LayoutConfig layoutConfig = section.pendingGroup.getRecipe();
                    MediaSessionHub mediaSessionHub = section.themeHolder;
                    Bitmap art = mediaSessionHub.hasSession() ? mediaSessionHub.getAlbumArt() : null;
                    // Renders at half the frame size with a floor of 2 px: a 300×1 frame gives
                    // 150×2, and a 3-px width gives 2.
                    int halfWidth = Math.max(2, width / 2);
                    int halfHeight = Math.max(2, height / 2);
                    // Only the "garden" theme passes LyricStyleSection.shadeIndex; every other
                    // theme uses 0.
                    int tint = "garden".equals(theme) ? LyricStyleSection.shadeIndex : 0;
                    AppExecutors.runOnDownloadThread(new CoverBitmapTask(section, theme, layoutConfig, art, halfWidth, halfHeight, tint),
                            new ImageResultHandler(section, seq, theme, layoutConfig, 0), null);
                }
                return;
            }
            case 9: {
                // getLayout() is null before the TextView has been laid out; then nothing changes
                // and the second view keeps its visibility.
                Layout layout = ((TextView) this.first).getLayout();
                // hide the second view when the last line is not cut off
                if (layout != null && layout.getLineCount() > 0
                        && layout.getEllipsisCount(layout.getLineCount() - 1) == 0) {
                    ((TextView) this.second).setVisibility(8);
                }
                return;
            }
            case 10:
                ((ToolsSettingsPage) this.first).busyPackages.remove(((ToolInfo) this.second).packageName);
                return;
            case 11: {
                SettingsRowBuilder page = (PetSettingsPanel) this.first;
                // The consent checkbox is built in the page's activity and placed in the dialog
                // through wrapWithPadding.
                CheckBox box = new CheckBox(page.activity);
                box.setText("\u7167\u7247\u91cc\u6bcf\u4e2a\u4eba\u90fd\u540c\u610f\u4e0a\u4f20\u548c\u751f\u6210\uff0c\u672a\u6ee1 14 \u5468\u5c81\u7684\u5df2\u7531\u76d1\u62a4\u4eba\u540c\u610f");
                box.setTextColor(UiStyle.inactiveTextColor);
                box.setTextSize(15.0F);
                // getButton(-1) returns the positive button, which exists only after show(). Its
                // listener, DialogClickListener3 kind 13, carries the FileChooser from second.
                Button button = page.viewBuilder.createDialog().setTitle("\u4e0a\u4f20\u5408\u7167\u524d\u786e\u8ba4")
                        .setMessage("\u5408\u7167\u91cc\u6bcf\u4e2a\u4eba\u7684\u8138\u90fd\u4f1a\u4ea4\u7ed9 AI \u5904\u7406\uff08\u4eba\u8138\u5c5e\u4e8e\u654f\u611f\u4e2a\u4eba\u4fe1\u606f\uff09\uff0c\u53ea\u7528\u8fd9\u4e00\u6b21\u3001\u4e0d\u4fdd\u5b58\u3002\u7167\u7247\u91cc\u6709\u522b\u4eba\uff0c\u5c24\u5176\u662f\u5b69\u5b50\uff0c\u8981\u5148\u53d6\u5f97\u672c\u4eba\u6216\u76d1\u62a4\u4eba\u540c\u610f\u3002\n\n\u88c5\u597d\u7684\u5f62\u8c61\u4f1a\u5728\u4f60\u7684\u8d26\u53f7\u4e0b\u5b58\u4e00\u4efd\uff0c\u6362\u8f66\u673a\u767b\u5f55\u80fd\u627e\u56de\uff1b\u4e0d\u60f3\u5b58\uff0c\u5728\u672c\u9875\u5173\u6389\u300c\u5b58\u5230\u4e91\u7aef\u300d\u3002")
                        .setView(page.wrapWithPadding(box)).setPositiveButton("\u7ee7\u7eed", new DialogClickListener3(13, page, (FileChooser) this.second))
                        .setNegativeButton("\u4e0d\u7528\u4e86", null).show().getButton(-1);
                // the positive button stays disabled until the consent box is checked
                if (button != null) {
                    button.setEnabled(false);
                }
                // ButtonToggleListener ties the checkbox state to the button that was disabled
                // above.
                box.setOnCheckedChangeListener(new ButtonToggleListener(button));
                return;
            }
            case 12: {
                // The PickRequest's label, MIME types and callback go unchanged to
                // FileChooser.showFileChooser.
                PickRequest request = (PickRequest) this.second;
                String title = request.label;
                String[] mimeTypes = request.mimeTypes;
                Consumer callback = request.onPicked;
                FileChooser.showFileChooser((SettingsRowBuilder) this.first, title, mimeTypes, callback);
                return;
            }
            case 13: {
                // Reads seven entries from the states array, so it must hold at least seven flags.
                RecipeStore store = ((DockSettingsPage) this.first).pendingGroup;
                LayoutConfig layoutConfig = store.getRecipe();
                boolean[] states = (boolean[]) this.second;
                // Same order as DockSettingsPage.statusItemNames (see ToolbarClickListener).
                layoutConfig.statusLunar = states[0];
                layoutConfig.statusWeather = states[1];
                layoutConfig.statusNet = states[2];
                layoutConfig.statusGps = states[3];
                layoutConfig.statusSignal = states[4];
                layoutConfig.statusWifi = states[5];
                layoutConfig.statusBattery = states[6];
                AppUtils.applyState(store, store.recipe);
                return;
            }
            case 14: {
                // The seek bar's current progress is read at run time, not at construction.
                int progress = ((SeekBar) this.second).getProgress();
                ((IntConsumer) this.first).accept(progress);
                return;
            }
            case 15: {
                View input = (EditText) this.second;
                AppPickerPanel panel = (AppPickerPanel) this.first;
                // The keyboard is hidden with the input's window token if an InputMethodManager
                // exists; the overlay is hidden in either case.
                InputMethodManager inputMethodManager = panel.getContext().getSystemService(InputMethodManager.class);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }
                panel.overlay.hide();
                return;
            }
            case 16: {
                // showSoftInput is only attempted when the service is available; otherwise the run
                // does nothing.
                InputMethodManager inputMethodManager = ((Context) this.first).getSystemService(InputMethodManager.class);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput((EditText) this.second, 0);
                }
                return;
            }
            case 17: {
                AppPickerPanel panel = (AppPickerPanel) this.first;
                panel.overlay.hide();
                // The map holds the folders just created; its size is the count shown in the
                // toast.
                Map created = (LinkedHashMap) this.second;
                BoundAction edit = new BoundAction(created, 11);
                // Loads the new folders through BoundAction kind 11, then refreshes with the
                // current search text so the active filter is kept and scrolls back to the top.
                panel.folderStore.load(edit);
                panel.refreshList(panel.searchInput.getText().toString());
                panel.gridView.setSelection(0);
                panel.showToast("\u5efa\u597d\u4e86 " + created.size()
                        + " \u4e2a\u6587\u4ef6\u5939\uff0c\u957f\u6309\u6587\u4ef6\u5939\u80fd\u6539\u540d\u3001\u89e3\u6563",
                        false);
                return;
            }
            case 18: {
                GridLayoutConfig editor = (GridLayoutConfig) this.first;
                // Removes the box of each slot id. Ids with no box are skipped, and removing the
                // main box resets mainSlot to -1.
                for (Integer boxId : (ArrayList<Integer>) this.second) {
                    int id = boxId;
                    CanvasLayout canvas = editor.canvas;
                    Box box = canvas.findBySlot(id);
                    if (box == null) {
                        continue;
                    }
                    canvas.boxes.remove(box);
                    if (canvas.mainSlot == id) {
                        canvas.mainSlot = -1;
                    }
                    // Dropping the cached tree after each removal makes it rebuild from the
                    // changed box list.
                    canvas.cachedTree = null;
                }
                // An empty canvas is not refreshed: the user gets a toast and the editor restores
                // its default layout instead.
                if (editor.canvas.boxes.isEmpty()) {
                    editor.actions.showToast("\u5220\u6389\u7a7a\u6846\u4ee5\u540e\u4e00\u4e2a\u6846\u90fd\u4e0d\u5269\u4e86\uff0c\u5148\u653e\u70b9\u5185\u5bb9");
                    editor.restoreDefault();
                } else {
                    editor.refresh();
                }
                return;
            }
            case 19:
                ((DashboardView) this.first).scheduleLayout();
                ((HomeActions) this.second).activity.wallpaper.updateBlurLayer();
                return;
            case 20: {
                IconCache cache = (IconCache) this.first;
                ArrayList requests = (ArrayList) this.second;
                // Check, load, check again: both map checks hold the cache lock, while loadIcon
                // runs without it so other threads are not blocked during a slow load.
                for (IconRequest request : (ArrayList<IconRequest>) requests) {
                    synchronized (cache) {
                        if (cache.icons.containsKey(request.key)) {
                            continue;
                        }
                    }
                    // loaded outside the lock; another thread may have stored it meanwhile
                    Bitmap icon = cache.loadIcon(request.key);
                    synchronized (cache) {
                        // If another thread stored this key during the load, its icon is kept and
                        // this one is dropped.
                        if (!cache.icons.containsKey(request.key)) {
                            cache.icons.put(request.key, icon);
                        }
                    }
                }
                return;
            }
            case 21: {
                Bitmap artwork = (Bitmap) this.second;
                MediaCenterClient loader = (MediaCenterClient) this.first;
                // The cover is stored even with no listener. With a listener, its target hub
                // refreshes the active session before notifying its own listeners.
                loader.cover = artwork;
                MultiCallback listener = loader.listener;
                if (listener != null) {
                    MediaSessionHub mediaSessionHub = (MediaSessionHub) listener.target;
                    mediaSessionHub.refreshActiveSession();
                    mediaSessionHub.notifyListeners();
                }
                return;
            }
            case 22:
                ((ServiceLink) this.first).owner.readPlaybackInfo((IBinder) this.second);
                return;
            case 23: {
                LaunchAction action = (LaunchAction) this.second;
                String id = action.action;
                Context context = (Context) this.first;
                // "system_home" is ignored and "garden_toggle" is replaced by a new "garden_on"
                // action. Every other action id runs unchanged.
                if (!id.equals("system_home")) {
                    if (!id.equals("garden_toggle")) {
                        BallService.runAction(context, action);
                    } else {
                        BallService.runAction(context, new LaunchAction("garden_on"));
                    }
                }
                return;
            }
            case 24: {
                Context context = (Context) this.first;
                FontEntry font = (FontEntry) this.second;
                // Stays null on success, so kind 25 passes a null error to the listener when the
                // download worked.
                String error = null;
                try {
                    FontDownloader.download(context, font);
                } catch (Throwable e) {
                    Log.w("LauncherFont", "\u5b57\u4f53\u6ca1\u4e0b\u4e0b\u6765\uff1a".concat(font.id), e);
                    // Any Throwable is caught. Only an IOException whose message begins with "HTTP
                    // 404" gets the first message; String.valueOf turns a null message into
                    // "null", which takes the second message.
                    error = e instanceof IOException && String.valueOf(e.getMessage()).startsWith("HTTP 404")
                            ? "\u8fd8\u6ca1\u4e0a\u7ebf\uff0c\u8fc7\u4e24\u5929\u518d\u6765"
                            : "\u6ca1\u4e0b\u4e0b\u6765\uff0c\u68c0\u67e5\u4e00\u4e0b\u7f51\u7edc\u518d\u8bd5";
                }
                // Posted in both outcomes, so the download's bookkeeping is always cleared on the
                // handler's thread.
                FontDownloader.mainHandler.post(new ActionRunnable3(25, font, error));
                return;
            }
            case 25: {
                HashMap inProgress = FontDownloader.inProgress;
                // Progress and listeners are kept under the font's name (FontSettingsPage, PetFader).
                String id = ((FontEntry) this.first).name;
                // Removes the progress entry and the listener under the same name key, so a later
                // download of the same font starts fresh.
                inProgress.remove(id);
                DownloadProgressListener listener = (DownloadProgressListener) FontDownloader.listeners.remove(id);
                if (listener != null) {
                    // Reports full progress with the error text, or null on success, and true as
                    // the last flag.
                    listener.updateDownloadStatus(1.0F, (String) this.second, true);
                }
                return;
            }
            case 26: {
                AudioDuckController controller = (AudioDuckController) this.first;
                // Releases the controller before posting the first runnable of the array, which
                // must have at least one element.
                controller.release();
                controller.mainHandler.post(((Runnable[]) this.second)[0]);
                return;
            }
            case 27: {
                VoiceService service = (VoiceService) this.second;
                BatchState job = (BatchState) this.first;
                System.nanoTime();
                // Errors from shutdown are swallowed, so the running flag is cleared whatever
                // happens.
                try {
                    ((VoiceProxy) service).shutdown();
                } catch (Throwable e) {
                    // a failed shutdown still clears the running flag
                }
                System.nanoTime();
                ((AtomicBoolean) job.running).set(false);
                return;
            }
            case 28: {
                VoiceController voiceController = (VoiceController) this.first;
                // Music intents are handled only while WidgetUtils reports a current widget key.
                if (WidgetUtils.currentWidgetKey() != null) {
                    voiceController.handleMusicIntent((MusicIntent) this.second);
                }
                return;
            }
            default: {
                // The shared one-element array is a one-shot latch: only the first run that sees
                // it unset shows the status; later runs sharing the array do nothing.
                boolean[] fired = (boolean[]) this.first;
                if (!fired[0]) {
                    fired[0] = true;
                    ((TaskCallback) this.second)
                            .showStatus("\u8bc6\u522b\u5f15\u64ce\u6ca1\u56de\u8bdd\uff0c\u6ca1\u5148\u8bd5\u8ba4", true);
                }
                return;
            }
        }
    }
}
