/*
 * UI task whose kind field picks one of four jobs, with six untyped fields cast per kind to the
 * objects that job needs. Kind 0 redraws the speed warning row from the stored recipe, kind 1
 * filters media into a list and refreshes a cover grid, kind 2 shows a pet sprite frame and starts
 * a background load when needed, and any other kind reports a speech result at most once. The
 * casts in run must match what each caller passes in.
 */
package app.launcher;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.desktop.LayoutConfig;
import app.net.AppExecutors;
import app.pet.PetState;
import app.settings.BitmapCacheConsumer;
import app.settings.BitmapLoadTask;
import app.settings.CoverGridAdapter;
import app.settings.MediaItem;
import app.settings.MultiCallback;
import app.settings.PetSettingsPanel;
import app.ui.FlowLayout;
import app.ui.UiStyle;
import app.voice.SpeechCallback;
import cn.elrerex.launcher.HomeActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class TaskRunnable implements Runnable {
    /**
     * Each kind reuses these slots for other types: seekBar holds a SeekBar for kind 0, the grid
     * adapter for kind 1, a path string for kind 2 and the spoken text for the other kinds.
     */
    public final int kind;
    public final Object holder;
    public final Object view;
    public final Object list;
    public final Serializable extraArray;
    public final Object item;
    public final Object seekBar;

    /**
     * General constructor where the caller sets the kind; the two below fix kinds 1 and 2.
     * Arguments go to fields in a different order than they are listed.
     */
    public TaskRunnable(int kindId, Serializable filterArray, Object skinHolder, Object target, Object options, Object changer, Object picker) {
        this.kind = kindId;
        this.holder = skinHolder;
        this.view = target;
        this.list = options;
        this.extraArray = filterArray;
        this.item = changer;
        this.seekBar = picker;
    }

    /* Refreshes the filtered media list shown in the cover grid. */
    public TaskRunnable(ArrayList browser, List items, String[] type, String[] scope, TextView show, CoverGridAdapter text) {
        this.kind = 1;
        this.holder = browser;
        this.list = items;
        this.extraArray = type;
        this.item = scope;
        this.view = show;
        this.seekBar = text;
    }

    /* Shows the current sprite frame of a pet, loading it when not cached. */
    public TaskRunnable(PetSettingsPanel petPage, int[] selected, PetState cfg, TextView title, ImageView image, String message) {
        this.kind = 2;
        this.holder = petPage;
        this.extraArray = selected;
        this.list = cfg;
        this.view = title;
        this.item = image;
        this.seekBar = message;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: /* Rebuilds the speed warning row. */
                HomeActivity candidate = ((HomeMenus) this.holder).activity;
                LayoutConfig value = candidate.recipeStore.getRecipe();
                int i = value.speedWarn;
                // Zero or below means the warning is off and shows the off label; otherwise
                // AppUtils builds the label around the value.
                String label = i > 0 ? AppUtils.concatIntBetween(i, "超过 ", " km/h 变色") : "关";
                ((TextView) this.view).setText(label);
                FlowLayout flow = (FlowLayout) this.list;
                flow.removeAllViews();
                int[] values = (int[]) this.extraArray;
                
                int currentVal = i;
                int idx = 0;
                // Exactly the first five presets become tab buttons, so the array needs at least
                // five entries. The preset equal to the current value is highlighted, a 0 preset
                // is labelled off, and each button gets a ClickAction built from the dispatcher
                // and its preset.
                while (idx < 5) {
                    int item = values[idx];
                    boolean isActive = item == currentVal;
                    flow.addView(UiStyle.createTabButton(candidate, item == 0 ? "关" : String.valueOf(item), isActive, new ClickAction((ValueDispatcher) this.item, item, 0)));
                    idx++;
                }
                
                SeekBar barTarget = (SeekBar) this.seekBar;
                // Progress counts 5-unit steps above 30, so 80 gives (80 - 30) / 5 = 10. When the
                // warning is off the bar keeps its old position.
                if (currentVal > 0) {
                    int offset = currentVal - 30;
                    barTarget.setProgress(offset / 5);
                }
                barTarget.setEnabled(true);
                break;

            case 1:
                ArrayList targetList = (ArrayList) this.holder;
                // The destination list is emptied and refilled in place rather than replaced.
                targetList.clear();
                
                for (MediaItem media : (List<MediaItem>) this.list) {
                    String[] typeData = (String[]) this.extraArray;
                    // Type filter: "image" drops videos, "video" drops non-videos, and any other
                    // value keeps both.
                    if (("image".equals(typeData[0]) && media.isVideo) || ("video".equals(typeData[0]) && !media.isVideo)) {
                        continue;
                    }
                    String scopeVal = ((String[]) this.item)[0];
                    // A null folder scope keeps every item that passed the type filter; otherwise
                    // only items whose folder equals the scope are kept.
                    if (scopeVal == null || scopeVal.equals(media.folder)) {
                        targetList.add(media);
                    }
                }
                
                // The count shown is the size after both filters.
                String summary = "共 " + targetList.size() + " 个，最近改过的在前";
                ((TextView) this.view).setText(summary);
                ((CoverGridAdapter) this.seekBar).notifyDataSetChanged();
                break;

            case 2:
                PetSettingsPanel panel = (PetSettingsPanel) this.holder;
                int[] frameArr = (int[]) this.extraArray;
                // The sprite key is "c" plus the frame index, and the cache key puts the pet level
                // in front, so frame 3 at level 2 gives "c3" and "2/c3".
                String spriteKey = "c" + frameArr[0];
                PetState petState = (PetState) this.list;
                String catKey = petState.level + "/" + spriteKey;
                
                ((TextView) this.view).setText((frameArr[0] + 1) + " / " + petState.exp);
                
                ImageView imageView = (ImageView) this.item;
                imageView.setTag(catKey);
                
                Bitmap cachedBmp = (Bitmap) panel.thumbLru.get(catKey);
                // The thumbnail cache is tried first, then bitmapCache; if both miss, the image is
                // cleared.
                imageView.setImageBitmap(cachedBmp != null ? cachedBmp : (Bitmap) panel.bitmapCache.get(catKey));
                
                // A background load starts only when the thumbnail cache missed and the sprite key
                // is in the unlocked set. A hit in bitmapCache alone still starts one.
                if (cachedBmp == null && petState.unlockedItems.contains(spriteKey)) {
                    AppExecutors.runOnDownloadThread(
                        new BitmapLoadTask((String) this.seekBar, petState, spriteKey, 1),
                        new BitmapCacheConsumer(panel, catKey, imageView, 1),
                        new MultiCallback(0)
                    );
                }
                break;

            default: /* Reports the speech result once. */
                SpeechCallback target = (SpeechCallback) this.holder;
                boolean[] flags = (boolean[]) this.view;
                // The one-element flag array acts as a latch: the first run sets it, and every
                // later run with the same array does nothing.
                if (!flags[0]) {
                    flags[0] = true;
                    // Drops any pending post of that ActionRunnable3 from the owner's main handler
                    // so it cannot run after this result.
                    target.owner.mainHandler.removeCallbacks((ActionRunnable3) this.list);
                    String error = (String) this.extraArray;
                    TaskCallback callback = (TaskCallback) this.item;
                    // Only this exact error gets a message quoting the trimmed text. Any other
                    // value, null included, reports a null message with true.
                    if ("error:no_phrases".equals(error)) {
                        String snippet = "「" + ((String) this.seekBar).trim() + "」里有字的读音识别不了，换一个";
                        callback.showStatus(snippet, false);
                    } else {
                        callback.showStatus(null, true);
                    }
                }
                break;
        }
    }
}
