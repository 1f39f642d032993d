/*
 * Routes a dialog button or list tap by kind, casting target and arg to the types that kind
 * expects. The code creating the listener must pair them correctly, or a ClassCastException
 * follows. Most branches either edit the pending LayoutConfig in a RecipeStore and apply it, or
 * start a task on the download thread whose success and error callbacks update the owning page.
 * Kinds that pick from a list read the entry with which, so the list must match the dialog items
 * in order.
 */
package app.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.widget.EditText;

import app.action.LabelledText;
import app.action.LyricController;
import app.action.LyricSearchConfig;
import app.action.MapLaunchHelper;
import app.action.SongInfo;
import app.action.ToolInfo;
import app.action.ToolRegistry;
import app.action.TriggerSpec;
import app.desktop.DesktopLayouts;
import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.ActionConsumer;
import app.launcher.AppUtils;
import app.launcher.BackgroundTask;
import app.launcher.MultiCallback;
import app.launcher.TaskCallback;
import app.net.AccountStore;
import app.net.ApiRequest;
import app.net.AppExecutors;
import app.pet.PetState;
import app.ui.FontManager;

import cn.elrerex.launcher.YecaiApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** app.settings.DialogClickListener3 — 设置页各弹窗"选一项/确认"的点击处理,kind 区分用途。 */
public final class DialogClickListener3 implements DialogInterface.OnClickListener {
    /**
     * Values 0 to 18 have their own cases. Any other value is treated as the wallpaper music
     * fallback picker.
     */
    public final int kind;
    public final Object target;
    public final Object arg;

    public DialogClickListener3(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
        case 0: {
            AccountSection host = (AccountSection) target;
            // Blank input does nothing. Otherwise the trimmed code is sent together with the
            // stored token.
            String code = ((EditText) arg).getText().toString().trim();
            if (!code.isEmpty()) {
                InviteProductsLoader cb = new InviteProductsLoader(host, 7);
                AccountStore accountStore = host.eventBus;
                String token = accountStore.readSecret("token");
                // ApiRequest type 0 carries the code. The same InviteProductsLoader handles the
                // result through TaskCallback 7 and failures through the MultiCallback wrapper.
                AppExecutors.runOnDownloadThread(new ApiRequest(0, code, token), new TaskCallback(7, accountStore, cb), new MultiCallback(cb, 2));
            }
            return;
        }
        case 1: {
            BackupPage host = (BackupPage) target;
            JSONObject backup = (JSONObject) arg;
            try {
                // The version check runs before parsing, so an incompatible backup throws into the
                // catch and setRecipe is never reached.
                LayoutConfig.checkVersion(backup);
                LayoutConfig config = DesktopLayouts.parseLayout(backup);
                host.pendingGroup.setRecipe(config);
                host.showMissingApps(config);
            } catch (Exception e) {
                // Any exception's message is shown after a fixed prefix.
                host.showMessage("没能用到本机：" + e.getMessage());
            }
            return;
        }
        case 2: {
            BackupPage host = (BackupPage) target;
            String restText = (String) arg;
            ClipboardManager cm = host.activity.getSystemService(ClipboardManager.class);
            // Copies the share text as plain text under a fixed clip label.
            cm.setPrimaryClip(ClipData.newPlainText("野菜分享码", restText));
            host.showMessage("已复制");
            return;
        }
        case 3: {
            // 去掉 alpha 后格式化为 #RRGGBB
            Object[] args = new Object[1];
            int picked = ((int[]) arg)[0];
            Locale locale = Locale.US;
            // Masking with 0xFFFFFF drops alpha. For example, 0xFF3366CC becomes 0x3366CC, which
            // formats as "#3366CC"; Locale.US keeps the hex digits consistent.
            args[0] = picked & 16777215;
            String color = String.format(locale, "#%06X", args);
            ((Consumer) target).accept(color);
            return;
        }
        // Clears the page's pending edit before running the follow-up, so the follow-up sees no
        // edit in progress. Kind 16 does the same.
        case 4: {
            ((KeymapTaskPage) target).pendingEdit = null;
            ((Runnable) arg).run();
            return;
        }
        case 5: {
            SettingsRowBuilder host = (LyricStyleSection) target;
            String value = (String) arg;
            // Only file: entries are user font files. Their cached typeface is evicted, and the
            // file named after the five-character prefix is deleted; "file:a.ttf" removes a.ttf
            // from the fonts directory.
            if (value != null && value.startsWith("file:")) {
                FontManager.evictTypeface(value);
                new File(FontManager.getFontsDir(host.activity), value.substring(5)).delete();
            }
            RecipeStore recipeStore = host.pendingGroup;
            LayoutConfig hosting = recipeStore.getRecipe();
            // Each of the three lyric looks that used the removed font falls back to empty.
            if (value.equals(hosting.lyricLook.font)) hosting.lyricLook.font = "";
            if (value.equals(hosting.immerseLook.font)) hosting.immerseLook.font = "";
            if (value.equals(hosting.widgetLyricLook.font)) hosting.widgetLyricLook.font = "";
            AppUtils.applyState(recipeStore, recipeStore.recipe);
            return;
        }
        case 6: {
            LyricsSettingsPage host = (LyricsSettingsPage) target;
            List<SongInfo> candidates = (List<SongInfo>) arg;
            // which indexes the candidate list shown in the dialog.
            SongInfo selected = candidates.get(which);
            VersionSwitchCallback onSuccess = new VersionSwitchCallback(host, 2);
            VersionSwitchCallback onError = new VersionSwitchCallback(host, 3);
            LyricController controller = host.lyricController;
            String title = controller.songTitle;
            String artist = controller.playingArtist;
            LyricSearchConfig config = controller.settings.current();
            // With no current song, the error callback fires at once with a message and no
            // exception.
            if (title == null) {
                onError.onError("没有正在播放的歌", null);
            } else {
                // The first task does the work with the chosen candidate, the current search
                // settings and the title. The second receives the artist and candidate and passes
                // results to onSuccess, and onError takes failures.
                AppExecutors.runOnDownloadThread(new BackgroundTask(controller, selected, config, title, 6), new BackgroundTask(controller, artist, selected, onSuccess, 7), onError);
            }
            return;
        }
        case 7: {
            SettingsRowBuilder host = (ToolsSettingsPage) target;
            ToolInfo app = (ToolInfo) arg;
            ToolInfo[] tools = ToolRegistry.tools;
            // A false result means the system uninstall screen could not be opened, and only then
            // is a message shown.
            boolean ok = MapLaunchHelper.requestUninstall(host.activity, app.packageName);
            if (!ok) host.showMessage("打不开系统的卸载界面");
            return;
        }
        case 8: {
            IntConsumer setter = (IntConsumer) target;
            // arg is a one-element array, so the value picked after this listener was built is
            // read at click time. Kinds 3 and 17 use the same pattern.
            int picked = ((int[]) arg)[0];
            setter.accept(picked);
            return;
        }
        case 9: {
            SettingsRowBuilder host = (SettingsRowBuilder) target;
            // which indexes the JSON city array.
            JSONObject city = ((JSONArray) arg).optJSONObject(which);
            RecipeStore recipeStore = host.pendingGroup;
            LayoutConfig weather = recipeStore.getRecipe();
            // Choosing a city switches weather to manual mode using that city's id and name.
            weather.weatherMode = "manual";
            weather.weatherCityId = city.optString("id");
            weather.weatherCityName = city.optString("name");
            recipeStore.applyRecipe(recipeStore.recipe);
            recipeStore.save();
            recipeStore.notifyListeners();
            LayoutConfig recipe = recipeStore.getRecipe();
            // Refreshes the settings store from the saved recipe only after applying, saving and
            // notifying.
            host.settingsStore.refresh(recipe, true, false);
            return;
        }
        case 10: {
            SettingsRowBuilder host = (SettingsRowBuilder) target;
            EditText input = (EditText) arg;
            String city = input.getText().toString().trim();
            if (!city.isEmpty()) {
                // Reads the token from the app-wide store. The query is blocked with a message
                // when the token is null or empty.
                String token = YecaiApp.instance.broadcastHub.readSecret("token");
                if (token == null || token.isEmpty()) {
                    host.showMessage("登录后才能选城市");
                } else {
                    // ApiRequest type 2 carries the city name. CityQueryTask 1 handles results and
                    // CityQueryTask 2 handles errors.
                    AppExecutors.runOnDownloadThread(new ApiRequest(2, city, token), new CityQueryTask(host, 1), new CityQueryTask(host, 2));
                }
            }
            return;
        }
        case 11: {
            PetSettingsPanel host = (PetSettingsPanel) target;
            PetState pet = (PetState) arg;
            String token = host.eventBus.readSecret("token");
            // Generation needs the token and the pet. TaskResultCallback 7 and 8 report success
            // and failure back to the panel.
            PetGenTask task = new PetGenTask(token, pet);
            TaskResultCallback onSuccess = new TaskResultCallback(host, 7);
            TaskResultCallback onError = new TaskResultCallback(host, 8);
            AppExecutors.runOnDownloadThread(task, onSuccess, onError);
            return;
        }
        case 12: {
            PetSettingsPanel host = (PetSettingsPanel) target;
            Runnable pet = (Runnable) arg;
            // Runs the action first, then refreshes the activity so the panel reflects the change.
            pet.run();
            host.refreshActivity();
            return;
        }
        case 13: {
            PetSettingsPanel host = (PetSettingsPanel) target;
            // Sets useAlt before running the action, so the action sees it set.
            host.useAlt = true;
            ((ActionRunnable) arg).run();
            return;
        }
        case 14: {
            ArrayList<LabelledText> providers = (ArrayList<LabelledText>) arg;
            // Passes the chosen provider's key to the consumer, not its label.
            LabelledText provider = providers.get(which);
            ((ActionConsumer) target).accept(provider.key);
            return;
        }
        case 15: {
            TriggerSpec[] lastEvents = (TriggerSpec[]) target;
            // Uses the representative event kept by the recorder in slot 0. If nothing was
            // recorded, the click does nothing.
            TriggerSpec last = lastEvents[0];
            if (last != null) ((StateConsumer) arg).accept(last);
            return;
        }
        case 16: {
            ((KeymapTaskPage) target).pendingEdit = null;
            ((Runnable) arg).run();
            return;
        }
        case 17: {
            DockSettingsPage host = (DockSettingsPage) target;
            RecipeStore recipeStore = host.pendingGroup;
            LayoutConfig recipe = recipeStore.getRecipe();
            int color = ((int[]) arg)[0];
            // Stores the full picked int, alpha included, as the accent.
            recipe.accent = color;
            AppUtils.applyState(recipeStore, recipeStore.recipe);
            return;
        }
        case 18: {
            SettingsRowBuilder host = (VoiceSettingsPage) target;
            ArrayList<String> voices = (ArrayList<String>) arg;
            String voice = voices.get(which);
            RecipeStore recipeStore = host.pendingGroup;
            recipeStore.getRecipe().navMap = voice;
            // The chosen voice string is written, then applied, saved, notified and refreshed in
            // that order.
            recipeStore.applyRecipe(recipeStore.recipe);
            recipeStore.save();
            recipeStore.notifyListeners();
            host.refreshActivity();
            return;
        }
        default: {
            // Any unlisted kind makes the chosen string the music wallpaper fallback.
            RecipeStore recipeStore = ((WallpaperPanel) target).pendingGroup;
            int selected = which;
            LayoutConfig recipe = recipeStore.getRecipe();
            recipe.wallMusicFallback = (String) ((ArrayList) arg).get(selected);
            AppUtils.applyState(recipeStore, recipeStore.recipe);
            return;
        }
        }
    }
}
