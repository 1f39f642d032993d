/*
 * Runs one of several small actions chosen by kind. Each action casts target to the type that case
 * expects and uses value as its integer argument. Kinds 0 to 11 have their own case, and any other
 * kind falls to the default branch. Several cases compare value with a sequence number or id read
 * when the task runs, so a task that has gone stale does nothing. The two-argument constructor
 * always sets kind 3, the five-argument one always sets kind 9, and the general one takes kind
 * from its third argument. LyricCache.appendAudio, for example, posts a kind 10 instance to a main
 * handler.
 */
package app.launcher;

import android.media.AudioManager;
import android.os.SystemClock;
import android.widget.TextView;

import app.action.MediaCenterClient;
import app.action.KeyLogHelper;
import app.action.MediaSessionHub;
import app.action.ServiceLink;
import app.dalrovo.DalroVoUtil;
import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.net.ApiException;
import app.engine.VirtualDisplayWindow;
import app.settings.DalroVoProfileCallback;
import app.settings.DockSettingsPage;
import app.ui.ThemeColors;
import app.voice.RecognizerCallback;
import app.voice.VoiceController;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.system.VolumeConfirmService;

import java.util.ArrayList;
import java.util.function.IntConsumer;

/** 按 kind 分派的任务 */
public final class ActionTask implements Runnable {
    /**
     * The object the chosen case acts on. Its runtime type must match the case for kind, or the
     * cast in run throws ClassCastException.
     */
    public final Object target;
    /**
     * The integer argument, read as a size, scroll offset, percentage, sequence number, colour,
     * volume, id or reason depending on kind.
     */
    public final int value;
    public final int kind;

    /**
     * Always kind 3; commandSeq is checked against DalroVoUtil.generation when the task runs.
     */
    public ActionTask(int commandSeq, ApiException apiException) {
        this.kind = 3;
        this.value = commandSeq;
        this.target = apiException;
    }

    /**
     * Kind 9 raises stream 3 to volume, using audioManager as target.
     */
    public ActionTask(AudioManager audioManager, int volume, int current, int max, boolean confirm) {
        this.kind = 9;
        this.target = audioManager;
        this.value = volume;
    }

    /**
     * General form: obj becomes target, i becomes value and i2 becomes kind.
     */
    public ActionTask(Object obj, int i, int i2) {
        this.kind = i2;
        this.target = obj;
        this.value = i;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Float size is value minus 30 but never below 90, then the recipe is applied to the
            // store. For example, value 100 gives 90 and value 150 gives 120.
            case 0:
                RecipeStore recipeStore = ((HomeActivity) target).recipeStore;
                recipeStore.getRecipe().floatSize = Math.max(90, value - 30);
                AppUtils.applyState(recipeStore, recipeStore.recipe);
                return;
            case 1:
                SettingsActivity settingsActivity = (SettingsActivity) target;
                int i = value;
                settingsActivity.scrollView.scrollTo(0, i);
                return;
            // Shows the download percentage; value 42 puts 42% in the text.
            case 2:
                TextView textView = (TextView) target;
                String dalroVoProgressText = "正在下载 " + value + "%";
                textView.setText(dalroVoProgressText);
                return;
            // The error is applied only if DalroVoUtil.generation still equals the sequence
            // captured at construction, otherwise the task is dropped. The body's product and
            // price_fen fields, or their defaults, go into lastError and retryCount. State becomes
            // 4, and the listener, if one is set, refreshes.
            case 3:
                int commandSeq = value;
                ApiException apiException = (ApiException) target;
                if (commandSeq == DalroVoUtil.generation) {
                    DalroVoUtil.lastError = apiException.body.optString("product", "BOOT_ANIM_1");
                    DalroVoUtil.retryCount = apiException.body.optInt("price_fen", 100);
                    DalroVoUtil.state = 4;
                    DalroVoUtil.statusText = apiException.getMessage();
                    DalroVoProfileCallback listener = DalroVoUtil.listener;
                    if (listener != null) {
                        listener.refreshProgress();
                    }
                }
                return;
            case 4:
                IntConsumer commandPageLauncher = (IntConsumer) target;
                commandPageLauncher.accept(value);
                return;
            // A colour equal to the first preset is stored as accent 0, and any other colour is
            // stored as is. The pending store is then applied.
            case 5:
                RecipeStore recipeStore2 = ((DockSettingsPage) target).pendingGroup;
                LayoutConfig recipe = recipeStore2.getRecipe();
                int accent = 0;
                int defaultColor = ThemeColors.PRESET_COLORS[0];
                int color = value;
                if (color != defaultColor) {
                    accent = color;
                }
                recipe.accent = accent;
                AppUtils.applyState(recipeStore2, recipeStore2.recipe);
                return;
            // The connection field is cleared before unbinding so it no longer holds the old link.
            // Unbind errors are swallowed, then bindMediaService is called with value + 1.
            case 6:
                MediaCenterClient mediaCenterClient = (MediaCenterClient) target;
                ServiceLink serviceLink = mediaCenterClient.connection;
                mediaCenterClient.connection = null;
                if (serviceLink != null) {
                    try {
                        mediaCenterClient.mContext.unbindService(serviceLink);
                    } catch (Throwable ignored) {
                    }
                }
                mediaCenterClient.bindMediaService(value + 1);
                return;
            // receiverActive is set before the list is applied with value.
            case 7:
                KeyLogHelper.receiverActive = true;
                ArrayList accessibilityInfoList = (ArrayList) target;
                KeyLogHelper.applyItems(value, accessibilityInfoList);
                return;
            // Plays or resumes only when commandSeq still equals value and nothing is already
            // playing.
            case 8:
                MediaSessionHub mediaSessionHub = (MediaSessionHub) target;
                int seq = mediaSessionHub.commandSeq;
                if (value == seq && !mediaSessionHub.hasActivePlayback()) {
                    mediaSessionHub.playOrResume();
                }
                return;
            // Nothing happens if stream 3 is already at or above value. Otherwise the confirm
            // deadline is set 6000 ms ahead. If the service instance exists, four TaskRunner runs
            // built with it and 27 are scheduled at 300, 900, 1800 and 3000 ms. All of this
            // happens before the volume is set with flag 1; a failed set is logged.
            case 9:
                AudioManager audioManager = (AudioManager) target;
                int currentVolume = audioManager.getStreamVolume(3);
                int wanted = value;
                if (currentVolume < wanted) {
                    VolumeConfirmService.confirmDeadline = SystemClock.uptimeMillis() + 6000;
                    VolumeConfirmService instance = VolumeConfirmService.instance;
                    if (instance != null) {
                        long[] offsets = {300, 900, 1800, 3000};
                        int length = offsets.length;
                        int index = 0;
                        while (index < length) {
                            VolumeConfirmService.mainHandler.postDelayed(new TaskRunner(instance, 27), offsets[index]);
                            index++;
                        }
                    }
                    try {
                        audioManager.setStreamVolume(3, wanted, 1);
                    } catch (Throwable e) {
                        AppUtils.logWarning("调音量失败: ", e, "YecaiVolume");
                        return;
                    }
                }
                return;
            // target is a LyricCache whose state is a VoiceController, and value is the nonzero
            // reason produced by appendAudio.
            case 10:
                ((VoiceController) ((LyricCache) target).state).onSilenceDetected(this.value);
                return;
            // The utterance is finished only if value still equals the owner's sessionId and the
            // owner's state is 3.
            case 11:
                RecognizerCallback callback = (RecognizerCallback) target;
                if (value == callback.owner.sessionId && callback.owner.state == 3) {
                    callback.owner.finishUtterance();
                }
                return;
            // Launches into the display only when value equals displayId and windowState is 1 or
            // 3.
            default:
                VirtualDisplayWindow appCardView = (VirtualDisplayWindow) target;
                if (appCardView.displayId == value) {
                    int state = appCardView.windowState;
                    if (state == 1 || state == 3) {
                        appCardView.launchIntoDisplay();
                        return;
                    }
                    return;
                }
        }
    }
}
