/*
 * Keeps the desktop LayoutConfig in memory and in recipe.json under the app files directory,
 * written through AtomicFile. getRecipe loads it on first use or builds a default. setRecipe
 * replaces it, runs applyRecipe on it, saves it and notifies listeners, and load hands it to a
 * callback before AppUtils.applyState. applyRecipe needs owner set, with a YecaiApp target and a
 * PermissionWizard arg; while owner is null it changes nothing and returns false.
 */
package app.desktop;

import app.action.AppRepository;
import app.action.LauncherUtils;
import app.action.MapLaunchHelper;
import app.engine.CardEngine;
import app.launcher.AppUtils;
import app.launcher.HomeActionTask;
import app.launcher.TaskCallback;
import app.shell.ResizeCompat;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import cn.elrerex.launcher.YecaiApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class RecipeStore {

    public final Context context;
    public final AppRepository settings;
    public final AtomicFile file;
    public final CopyOnWriteArrayList<RecipeListener> listeners = new CopyOnWriteArrayList<>();

    public TaskCallback owner;
    public LayoutConfig recipe;

    public RecipeStore(YecaiApp app, AppRepository settings) {
        this.context = app.getApplicationContext();
        this.settings = settings;
        this.file = new AtomicFile(new File(context.getFilesDir(), "recipe.json"));
    }

    /**
     * Only the first call reads the file; later calls return the cached recipe, even after a
     * failed read.
     */
    public LayoutConfig getRecipe() {
        if (recipe == null) {
            AppRepository settings = this.settings;
            LayoutConfig c;
            try (FileInputStream in = file.openRead();
                 ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8 * 1024];
                // Copies the file in 8 KiB chunks until read returns 0 or -1, then parses the
                // whole text as UTF-8 JSON.
                for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
                c = DesktopLayouts.parseLayout(new JSONObject(bos.toString("UTF-8")));
            } catch (FileNotFoundException e) {
                c = DesktopLayouts.createDefaultLayout(settings);
                int ka;
                switch (LauncherUtils.getDeviceTier(context)) {
                    case 1:  ka = 0; break;
                    case 2:  ka = 1; break;
                    default: ka = 2; break;
                }
                c.keepAlive = ka;
                this.recipe = c;
                save();
            } catch (Exception e) {
                Log.w("YecaiConfig", "菜谱损坏，改用默认: " + e);
                c = DesktopLayouts.createDefaultLayout(settings);
            }
            this.recipe = c;
        }
        return this.recipe;
    }

    /**
     * Mutates the given recipe in place and returns true when it changed anything.
     */
    public boolean applyRecipe(LayoutConfig recipe) {
        TaskCallback owner = this.owner;
        boolean result = false;
        if (owner != null) {
            YecaiApp self = (YecaiApp) owner.target;
            boolean hasShell = MapLaunchHelper.hasShellAccess() || ResizeCompat.enabled;
            PermissionWizard catalog = (PermissionWizard) owner.arg;

            // Every layout ends up in float mode; the layout it replaces is kept as standardMode.
            boolean dirty;
            boolean leftPip;
            boolean freshlyEnteredStandard;
            // For a mode other than float or pip: with shell access the current layout is
            // snapshotted as standardMode and side slots are assigned; without it any saved
            // standardMode is dropped.
            if (!"float".equals(recipe.activeMode) && !"pip".equals(recipe.activeMode)) {
                if (hasShell) {
                    recipe.standardMode = StandardModeSnapshot.fromData(recipe);
                    DesktopLayouts.assignSideSlots(recipe, catalog);
                    freshlyEnteredStandard = true;
                } else {
                    recipe.standardMode = null;
                    freshlyEnteredStandard = false;
                }
                recipe.activeMode = "float";
                leftPip = false;
                dirty = true;
            } else {
                // pip swaps layouts: the current one becomes standardMode while a saved snapshot
                // is restored onto the recipe, or side slots are assigned if none was saved. A
                // recipe already in float is not marked dirty here.
                if (!"float".equals(recipe.activeMode)) {
                    StandardModeSnapshot mode = StandardModeSnapshot.fromData(recipe);
                    StandardModeSnapshot saved = recipe.standardMode;
                    if (saved != null) {
                        saved.applyTo(recipe);
                    } else {
                        DesktopLayouts.assignSideSlots(recipe, catalog);
                    }
                    recipe.standardMode = mode;
                    recipe.activeMode = "float";
                    dirty = true;
                } else {
                    dirty = false;
                }
                leftPip = dirty;
                freshlyEnteredStandard = false;
            }

            int moved;
            if ("float".equals(recipe.activeMode)) {
                // Any side or media slot change marks the recipe dirty. The moved count is zeroed
                // right after a mode switch, so the notice below only appears for a layout that
                // was already in float.
                int fixed = DesktopLayouts.applyDefaultSides(recipe);
                moved = DesktopLayouts.assignMediaSlots(recipe, catalog);
                if (fixed + moved != 0) dirty = true;
                if (leftPip || freshlyEnteredStandard) moved = 0;
            } else {
                moved = 0;
            }
            if (leftPip) {
                "pip".equals(recipe.activeMode);
            }
            // When media slots displaced items, the engine gets a pending label and its notice
            // task runs, if one is set.
            if (moved > 0) {
                CardEngine engine = self.floatManager;
                engine.pendingLabel = "\u666e\u901a\u6a21\u5f0f\u53ea\u6709\u60ac\u6d6e\u5730\u56fe\u80fd\u653e\u8fdb\u683c\u5b50\uff1a\u539f\u6765\u653e\u5e94\u7528\u7684\u683c\u5b50\u6362\u6210\u4e86\u7ec4\u4ef6\uff0c\u5e94\u7528\u5728\u5feb\u6377\u680f\u91cc";
                HomeActionTask task = engine.noticeTask;
                if (task != null) {
                    task.run();
                }
            }
            if (dirty) result = true;
        }
        return result;
    }


    public void addListener(RecipeListener l) {
        // addIfAbsent keeps a listener from being registered twice. CopyOnWriteArrayList lets
        // notifyListeners iterate a snapshot, so listeners may add or remove themselves while
        // being notified.
        listeners.addIfAbsent(l);
    }


    public void load(RecipeCallback cb) {
        cb.deliver(getRecipe());
        AppUtils.applyState(this, recipe);
    }

    public void removeListener(RecipeListener l) {
        listeners.remove(l);
    }

    /**
     * Writes the cached recipe as JSON indented by 2; on any failure failWrite discards the
     * partial write so the previous file stays intact.
     */
    public void save() {
        FileOutputStream fos = null;
        try {
            fos = file.startWrite();
            fos.write(recipe.toJson().toString(2).getBytes(StandardCharsets.UTF_8));
            file.finishWrite(fos);
        } catch (Exception e) {
            Log.w("YecaiConfig", "保存失败: " + e);
            if (fos != null) {
                file.failWrite(fos);
            }
        }
    }

    public String toJsonString() {
        try {
            return getRecipe().toJson().toString(2);
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * applyRecipe's result is not used: the incoming recipe is saved after normalisation either
     * way, and listeners get the normalised object.
     */
    public void setRecipe(LayoutConfig incoming) {
        recipe = incoming;
        applyRecipe(incoming);
        save();
        // The stdSlotAsked flag in the shell preferences is reset only when
        // MapLaunchHelper.isNotSystemUid is true.
        if (MapLaunchHelper.isNotSystemUid())
            context.getSharedPreferences("shell", 0).edit().putBoolean("stdSlotAsked", false).apply();
        notifyListeners();
    }

    public void notifyListeners() {
        for (RecipeListener l : listeners) {
            l.onRecipeChanged(recipe);
        }
    }
}
