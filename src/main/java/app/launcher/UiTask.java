/*
 * Bundles one deferred UI step as a Runnable whose behaviour is picked by kind. target, arg1, arg2
 * and action are untyped slots whose meaning changes from case to case. The three constructors
 * differ only in parameter order and declared types, so callers must place each value where the
 * matching case casts it. Kinds 0 to 8 have their own branch, and any other kind runs the
 * text-to-speech cache step.
 */
package app.launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.action.AmapSearchReceiver;
import app.action.DeviceHelper;
import app.action.TriggerSpec;
import app.ui.UiStyle;
import app.voice.TtsSpeaker;
import cn.elrerex.launcher.HomeActivity;
import app.settings.DockSettingsPage;
import app.settings.SettingsRowBuilder;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class UiTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg1;
    public final Object arg2;
    public final Object action;

    public UiTask(int kind, Object target, Object arg1, Object action, String arg2) {
        this.kind = kind;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.action = action;
    }

    public UiTask(Object target, Object arg1, Object action, Object arg2, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.action = action;
    }

    public UiTask(Object target, String arg2, Serializable arg1, Object action, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg2 = arg2;
        this.arg1 = arg1;
        this.action = action;
    }

    @Override
    public final void run() {
        Object action = this.action;
        Object arg2 = this.arg2;
        Object arg1 = this.arg1;
        Object target = this.target;
        final String str = "YecaiVoice";
        switch (this.kind) {
            case 0:
                HomeActivity hm = (HomeActivity) target;
                // The toast is shown as soon as load returns; arg2 is the name being kept.
                hm.recipeStore.load(new TaskCallback(0, (LinkedHashMap) arg1, (Map.Entry) action));
                hm.showToast("好了，只留「" + (String) arg2 + "」，空出来的格子可以放别的");
                return;
            case 1:
                HomeMenus menus = (HomeMenus) target;
                // Uses the same offset as the kind 2 seek bar. Progress 60 saves 160 for the
                // package named in arg2, then the recipe is applied and the preview updated.
                int dpi = ((SeekBar) arg1).getProgress() + 100;
                menus.activity.recipeStore.getRecipe().appDpi.put((String) arg2, Integer.valueOf(dpi));
                AppUtils.applyState(menus.activity.recipeStore, menus.activity.recipeStore.recipe);
                ((DpiPreviewConsumer) action).accept(dpi);
                return;
            case 2:
                WallpaperController controller = (WallpaperController) target;
                HomeActivity home = controller.activity;
                // The bitmap replaces the wallpaper only if the view still holds the same
                // TransitionDrawable, so a drawable set in the meantime is kept. The optional
                // callback runs either way.
                if (home.wallpaperImage.getDrawable() == (TransitionDrawable) arg1) {
                    controller.activity.wallpaperImage.setImageBitmap((Bitmap) action);
                }
                if (arg2 != null) {
                    ((DeferredCallback) arg2).run();
                }
                return;
            case 3:
                SettingsRowBuilder page = (DockSettingsPage) target;
                int[] pageColor = (int[]) action;
                // Kinds 3 and 6 repaint a colour swatch from the one-element array and show its
                // code from the low 24 bits. For example, 0xFF3366CC prints #3366CC.
                GradientDrawable pageDrawable = UiStyle.createStrokedDrawable(page.activity, pageColor[0], 17.0F, UiStyle.borderColor, 1.0F);
                ((View) arg1).setBackground(pageDrawable);
                ((TextView) arg2).setText(String.format(Locale.US, "#%06X", 0xffffff & pageColor[0]));
                return;
            case 4:
                // The chosen value is stored before the two runnables run, so they read the new
                // value. Kind 5 does the same with arg2 as the value and with arg1 and action
                // swapped.
                String value = ((String[]) arg1)[0];
                ((String[]) target)[0] = value;
                ((Runnable[]) action)[0].run();
                ((TaskRunnable) arg2).run();
                return;
            case 5:
                ((String[]) target)[0] = (String) arg2;
                ((Runnable[]) arg1)[0].run();
                ((TaskRunnable) action).run();
                return;
            case 6:
                SettingsRowBuilder row = (SettingsRowBuilder) target;
                int[] rowColor = (int[]) action;
                GradientDrawable rowDrawable = UiStyle.createStrokedDrawable(row.activity, rowColor[0], 17.0F, UiStyle.borderColor, 1.0F);
                ((View) arg1).setBackground(rowDrawable);
                ((TextView) arg2).setText(String.format(Locale.US, "#%06X", 0xffffff & rowColor[0]));
                return;
            case 7:
                // The hint appears only if no trigger has been captured and the dialog is still
                // open. Its second sentence is added when the arg2 list is non-empty.
                if (((TriggerSpec[]) target)[0] == null && ((AlertDialog) arg1).isShowing()) {
                    ((TextView) action).setText("还没认到。按了几下都没反应的话，多半是这台车的方向盘键没接到安卓系统上（后装的屏常见），野菜认不到。" + (((ArrayList) arg2).isEmpty() ? "" : "\n也可以点「认不到？发诊断」，让我们看看这台车的方控走的哪条路。"));
                }
                return;
            case 8:
                AmapSearchReceiver receiver = (AmapSearchReceiver) target;
                // The broadcast is sent as a fallback only when the receiver has not set
                // responded.
                if (!receiver.responded) {
                    DeviceHelper.sendSearchBroadcast((Context) arg1, (String) arg2, (String) action);
                }
                return;
            default:
                TtsSpeaker speaker = (TtsSpeaker) target;
                // A result whose key no longer matches pendingKey is ignored. A matching one
                // clears pendingKey even when it carries an error.
                if (((String) arg2).equals(speaker.pendingKey)) {
                    speaker.pendingKey = null;
                    if (((Throwable) arg1) == null) {
                        File file = (File) action;
                        if (file != null) {
                            try {
                                // wakeCachedKey is updated only after the copy succeeds, so a
                                // failed copy leaves the old key. Failures are logged rather than
                                // thrown.
                                Files.copy(file.toPath(), speaker.wakeCacheFile().toPath(), new StandardCopyOption[]{StandardCopyOption.REPLACE_EXISTING});
                                speaker.wakeCachedKey = (String) arg2;
                            } catch (Throwable var) {
                                Log.w(str, "云端「我在」存不下", var);
                            }
                        }
                    }
                }
                return;
        }
    }
}
