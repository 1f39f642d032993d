/*
 * A single DialogInterface.OnClickListener that runs one of sixteen dialog actions, picked by
 * caseId. Each case casts target, value and extra to the types it expects. Many settings cases
 * follow the same steps: edit the LayoutConfig from RecipeStore.getRecipe(), apply it, save it,
 * notify listeners, then refresh the page. The other cases start installers or system screens, run
 * background jobs, or edit the stored wallpaper list.
 */
package app.launcher;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.system.ApkProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BiConsumer;

import app.action.ApkUpdater;
import app.action.ChoiceState;
import app.action.DeviceHelper;
import app.action.FontEntry;
import app.action.LauncherUtils;
import app.action.ToolInfo;
import app.action.ToolRegistry;
import app.desktop.KeyBinding;
import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.desktop.Rule;
import app.net.AppExecutors;
import app.pet.PetState;
import app.settings.DockSettingsPage;
import app.settings.FontSettingsPage;
import app.settings.KeymapTaskPage;
import app.settings.ImagePicker;
import app.settings.PetSettingsPanel;
import app.settings.PickRequest;
import app.settings.SettingsRowBuilder;
import app.settings.SettingsUiBuilder;
import app.settings.TaskResultCallback;
import app.settings.TextSetConsumer;
import app.settings.ToolsSettingsPage;
import app.settings.VoiceSettingsPage;
import app.settings.WallpaperPanel;
import app.ui.FontDownloader;
import app.ui.FontManager;
import app.ui.MediaItem;
import app.ui.WallpaperRenderer;
import app.ui.WallpaperUtils;
import app.voice.VoiceController;
import app.voice.VoiceTask;

/**
 * Dialog button listener whose behaviour is picked by caseId.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Values 0 to 14 pick their own case. Any other value falls through to the default branch,
     * which renames a wallpaper.
     */
    public final int caseId;
    /**
     * What these three hold depends on caseId. Passing the wrong types only fails at click time,
     * as a ClassCastException.
     */
    public final Object target;
    public final Object value;
    public final Object extra;

    public DialogClickListener(Object target, Object value, Object extra, int caseId) {
        this.caseId = caseId;
        this.target = target;
        this.value = value;
        this.extra = extra;
    }

    /**
     * Always builds case 4. Note that the Intent goes into extra and the File into value, which is
     * the reverse of their parameter order here.
     */
    public DialogClickListener(ToolsSettingsPage target, Intent extra, File value) {
        this(target, value, extra, 4);
    }

    @Override
    public final void onClick(DialogInterface c, int w) {
        final int i = caseId;
        final Object owner = target;
        final Object value = this.value;
        final Object extra = this.extra;
        // Only cases 1 and 13 read w, the index of the tapped item. The other cases ignore which
        // button was pressed.
        switch (i) {
            case 0:
                {
                Activity activity = (Activity) owner;
        Intent browse = (Intent) extra;
        // A browse intent that starts wins, and the method returns at once. If it throws, the
        // downloaded APK is tried next.
        if (browse != null) {
            try { activity.startActivity(browse); return; } catch (Throwable ignored) {}
        }
        ChoiceState info = (ChoiceState) value;
        File apk = LauncherUtils.getUpdateApkFile(activity, info);
        // If the APK file is missing or installApk reports failure, the update URL goes to the
        // browser. A toast tells the user what happened.
        if (!apk.isFile() || !ApkProvider.installApk(activity, apk)) {
            String url = info.apkUrl;
            // Reading the table makes sure ToolRegistry is loaded.
            ToolInfo[] tools = ToolRegistry.tools;
            if (ApkUpdater.openInBrowser(activity, url)) {
                Toast.makeText(activity, "已交给浏览器下载，按系统提示安装", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity,
                        "打不开系统安装界面，先在「系统与工具 → 权限」里给野菜打开「安装未知应用」",
                        Toast.LENGTH_LONG).show();
            }
        }
        break;
}
            case 1:
                {
                DockSettingsPage self = (DockSettingsPage) target;
        // Here w indexes the list of candidate values. For example, w = 2 stores the third Integer
        // in value into the slot named by extra.
        int target = (Integer) ((ArrayList) value).get(w);
        String slot = (String) extra;
        RecipeStore store = self.pendingGroup;
        LayoutConfig recipe = store.getRecipe();
        recipe.setHomeSlot(slot, target);
        // The order matters: edit the recipe, apply it, persist it, then notify. Listeners then
        // see the saved state, and only then is the dialog dismissed and the page rebuilt.
        store.applyRecipe(store.recipe);
        store.save();
        store.notifyListeners();
        c.dismiss();
        self.refreshActivity();
        break;
}
            case 2:
                {
                FontSettingsPage self = (FontSettingsPage) target;
        // Reading the table makes sure FontDownloader is loaded.
        FontEntry[] fonts = FontDownloader.fonts;
        FontEntry selected = (FontEntry) value;
        // Drops the cached typeface for this font key before its file goes away.
        FontManager.evictTypeface(selected.fontKey());
        File diskFile = FontDownloader.getFontFile(self.activity, selected);
        // The result of delete is ignored, so a file that is already missing is not an error.
        diskFile.delete();
        // The licence text is stored next to the font and goes with it.
        new File(new File(self.activity.getFilesDir(), "font-licenses"),
                selected.id.concat("-OFL.txt")).delete();
        // The font list is reloaded through a RequestHandler in case 3, keyed by the string in
        // extra, and then the page is refreshed.
        RequestHandler refresh = new RequestHandler((String) extra, 3);
        self.pendingGroup.load(refresh);
        self.refreshActivity();
        break;
}
            case 3:
                {
                KeymapTaskPage self = (KeymapTaskPage) target;
        KeyBinding kb = (KeyBinding) value;
        // The follow-up Runnable in extra runs only when the keymap was saved.
        if (self.saveKeymap(kb)) {
            ((Runnable) extra).run();
        }
        break;
}
            case 4:
                {
                ToolsSettingsPage self = (ToolsSettingsPage) target;
        Intent setup = (Intent) extra;
        File apk = (File) value;
        Activity activity = self.activity;
        // Any Throwable from starting the setup intent falls back to a direct APK install. A
        // message shows only if that also fails.
        try {
            activity.startActivity(setup);
        } catch (Throwable ignored) {
            if (!ApkProvider.installApk(activity, apk)) {
                self.showMessage("打不开系统安装界面");
            }
        }
        break;
}
            case 5:
                {
                PetSettingsPanel pet2 = (PetSettingsPanel) target;
        // The token is read and the panel is marked as uploading in category "car" before the job
        // is queued. This way the status refresh shows the pending job at once. Here value is the
        // pet id and extra is the car id.
        String token2 = pet2.eventBus.readSecret("token");
        pet2.uploading = true;
        pet2.category = "car";
        pet2.refreshGenStatus();
        AppExecutors.runOnDownloadThread(new BackgroundTask(pet2, token2, (String) value, (String) extra, 5),
                new TaskResultCallback(pet2, 10), new TaskResultCallback(pet2, 12));
        break;
}
            case 6:
                {
                PetSettingsPanel pet = (PetSettingsPanel) target;
        // extra is a one-element int array, so the index is whatever it holds at click time.
        int idx = ((int[]) extra)[0];
        PetState ps = (PetState) value;
        String token = pet.eventBus.readSecret("token");
        AppExecutors.runOnDownloadThread(new ImageLoadTask(token, ps, idx, 3),
                new TaskResultCallback(pet, 13), new TaskResultCallback(pet, 14));
        break;
}
            case 7:
                {
                SharedPreferences sp = (SharedPreferences) target;
        // Sets the flag named by value to true. The write goes through apply, which does not wait
        // for the disk, and then the Runnable in extra runs.
        sp.edit().putBoolean((String) value, true).apply();
        ((Runnable) extra).run();
        break;
}
            case 8:
                {
        SettingsRowBuilder host = (SettingsRowBuilder) owner;
        PickRequest req = (PickRequest) value;
        // Host and request are kept in static fields while the system settings page is in front.
        ImagePicker.pendingHost = host;
        ImagePicker.pendingRequest = req;
        ImagePicker.permissionPending = true;
        SettingsActivity activity = (SettingsActivity) extra;
        String pkg = activity.getPackageName();
        // Try the page for this app first, then the general list.
        Intent[] grantIntents = {
                new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + pkg)),
                new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
        };
        // The first intent that starts ends the method. A RuntimeException, such as having no
        // activity for the intent, moves on to the next intent.
        for (Intent it : grantIntents) {
            try {
                activity.startActivity(it);
                return;
            } catch (RuntimeException ignored) {
            }
        }
        // Neither settings page could open, so the pending request is dropped and the user is
        // pointed to the system file manager.
        ImagePicker.pendingRequest = null;
        host.showMessage("打不开系统设置页，可以改用系统文件管理");
        break;
}
            case 9:
                {
                // owner is a one-element int array. Only a positive choice is forwarded, together
                // with the first string of extra, so 0 does nothing.
                int chosen = ((int[]) owner)[0];
        if (chosen > 0) ((BiConsumer) value).accept(Integer.valueOf(chosen), ((String[]) extra)[0]);
        break;
}
            case 10:
                {
                StringBuilder out = new StringBuilder();
        // Turns seven booleans into day digits. For example, true at indexes 0, 2 and 6 gives
        // "137". owner needs at least seven entries.
        for (int j = 0; j < 7; j++) if (((boolean[]) owner)[j]) out.append((char) ('1' + j));
        // With no day picked, a message asks for at least one and nothing is passed on.
        if (out.length() == 0) {
            ((KeymapTaskPage) value).showMessage("至少选一天");
        } else {
            String mask = out.toString();
            ((TextSetConsumer) extra).accept(mask);
        }
        break;
}
            case 11:
                {
                NumberPicker[] f = (NumberPicker[]) owner;
        // Combines the two picker values as first × 60 + second. For example, 7 and 30 give 450,
        // and the same is done for the end pickers.
        int start = f[0].getValue() * 60 + f[1].getValue();
        NumberPicker[] t = (NumberPicker[]) value;
        int end = t[0].getValue() * 60 + t[1].getValue();
        String range = DeviceHelper.formatMinuteSecond(start) + "-" + DeviceHelper.formatMinuteSecond(end);
        ((TextSetConsumer) extra).accept(range);
        break;
}
            case 12:
                {
                KeymapTaskPage self = (KeymapTaskPage) target;
        Rule r = (Rule) value;
        if (self.saveTask(r)) {
            ((Runnable) extra).run();
        }
        break;
}
            case 13:
                {
                VoiceSettingsPage self = (VoiceSettingsPage) target;
        VoiceController vc = (VoiceController) extra;
        // Row 0 means no tone and gives an empty string. Any other row maps to the list entry one
        // position earlier, so w = 3 takes the first string of entry 2.
        String tone = w == 0 ? "" : ((String[]) ((ArrayList) value).get(w - 1))[0];
        RecipeStore s = self.pendingGroup;
        LayoutConfig c2 = s.getRecipe();
        c2.tone = tone;
        // The changed recipe is applied through AppUtils. VoiceTask case 2 is then posted to the
        // controller's main handler.
        AppUtils.applyState(s, s.recipe);
        vc.mainHandler.post(new VoiceTask(vc, 2));
        break;
}
            case 14:
                {
                MediaItem pendingDelete = (MediaItem) value;
        String deletedRef = (String) extra;
        WallpaperPanel self = (WallpaperPanel) target;
        try {
            SettingsActivity act = self.activity;
            String deletePath = pendingDelete.sourcePath;
            // The list is copied so removing an entry does not touch whatever loadItems returned.
            ArrayList<MediaItem> items = new ArrayList<>(WallpaperUtils.loadItems(act));
            MediaItem removed = null;
            for (int index = 0; index < items.size(); index++) {
                // Entries are matched by sourcePath, and only the first match is removed.
                if (items.get(index).sourcePath.equals(deletePath)) {
                    removed = items.remove(index);
                    break;
                }
            }
            // The list is saved and files are deleted only when an entry was found. The caches
            // below are cleared either way.
            if (removed != null) {
                WallpaperUtils.saveItems(act, items);
                WallpaperUtils.deleteFiles(act, removed);
            }
            WallpaperRenderer.clearCache();
            SettingsUiBuilder.bitmapCache.clear();
            // A deleted wallpaper that is in use falls back to the defaults.
            RecipeStore pg = self.pendingGroup;
            LayoutConfig rc = pg.getRecipe();
            // A deleted day wallpaper falls back to "builtin:0" and a night wallpaper to "follow".
            // Any other value is left as it is.
            if (deletedRef.equals(rc.wallpaperDay)) rc.wallpaperDay = "builtin:0";
            if (deletedRef.equals(rc.wallpaperNight)) rc.wallpaperNight = "follow";
            pg.applyRecipe(pg.recipe);
            pg.save();
            pg.notifyListeners();
            self.refreshActivity();
        } catch (Exception e) {
            self.showMessage("删除失败：" + e.getMessage());
        }
        break;
}
            default:
                {
                MediaItem renameTarget = (MediaItem) extra;
        // A title that is blank after trimming is ignored.
        String newTitle = ((EditText) value).getText().toString().trim();
        if (!newTitle.isEmpty()) {
            WallpaperPanel self = (WallpaperPanel) target;
            try {
                SettingsActivity act = self.activity;
                String sourcePath = renameTarget.sourcePath;
                ArrayList<MediaItem> items = new ArrayList<>(WallpaperUtils.loadItems(act));
                // Only the first entry with the same sourcePath gets the new title. The list is
                // saved even when nothing matched.
                for (MediaItem item : items) {
                    if (item.sourcePath.equals(sourcePath)) {
                        item.title = newTitle.trim();
                        break;
                    }
                }
                WallpaperUtils.saveItems(act, items);
                self.refreshActivity();
            } catch (Exception e) {
                self.showMessage("改名失败：" + e.getMessage());
            }
        }
        break;
}
        }
    }
}
