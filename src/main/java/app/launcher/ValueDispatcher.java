/*
 * Integer consumer whose kind picks what the value changes: a speed warning threshold, a lyric
 * style, a per-key lyric source, the media read switch, a seek bar nudged by a delta, a selected
 * style, or a quick settings option. Target and extra are cast per kind, so each creator must pass
 * the types its case expects. Kinds 0, 2 and 5 edit the recipe from getRecipe, then pass the store
 * and its recipe to AppUtils.applyState.
 */
package app.launcher;

import android.content.Context;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.function.IntConsumer;

import app.action.MediaCenterClient;
import app.action.MediaServiceConnection;
import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.settings.LyricStyleSection;
import app.settings.LyricsSettingsPage;
import app.settings.SettingsRowBuilder;
import app.settings.SettingsUiBuilder;
import app.widget.QuickSettingsPanel;

public final class ValueDispatcher implements IntConsumer {
    public final int kind;
    public final Object target;
    public final Object extra;

    public ValueDispatcher(int i, Object obj, Object obj2) {
        this.kind = i;
        this.target = obj;
        this.extra = obj2;
    }

    @Override
    public final void accept(int i) {
        switch (this.kind) {
            case 0: {
                RecipeStore store = ((HomeMenus) this.target).activity.recipeStore;
                store.getRecipe().speedWarn = i;
                // After applyState, element 0 of the Runnable array in extra runs. It must be
                // filled before any value arrives, or a NullPointerException follows.
                AppUtils.applyState(store, store.recipe);
                ((Runnable[]) this.extra)[0].run();
                return;
            }
            case 1: {
                LyricStyleSection page = (LyricStyleSection) this.target;
                page.modStyle(new ListAction((ArrayList) this.extra, i, 3));
                return;
            }
            case 2: {
                RecipeStore store = ((LyricsSettingsPage) this.target).pendingGroup;
                LayoutConfig config = store.getRecipe();
                String key = (String) this.extra;
                // Index 0 clears the override, any other index picks a preset.
                if (i == 0) {
                    config.lyricModes.remove(key);
                } else {
                    // Any nonzero index i reads LYRIC_SOURCE_KEYS[i], so i must lie within that
                    // array.
                    config.lyricModes.put(key, LyricsSettingsPage.LYRIC_SOURCE_KEYS[i]);
                }
                AppUtils.applyState(store, store.recipe);
                return;
            }
            case 3: {
                SettingsRowBuilder page = (LyricsSettingsPage) this.target;
                MediaCenterClient client = (MediaCenterClient) this.extra;
                // Value 0 turns reading on; any other value turns it off.
                boolean enabled = i == 0;
                synchronized (client) {
                    // The switch changes only when the client has a context, a probe is pending
                    // and the requested state differs from ready. Otherwise only the page refresh
                    // below happens.
                    if (client.mContext != null && client.probePending && enabled != client.ready) {
                        client.ready = enabled;
                        // The choice is stored under ecarxRead in the "media" preferences, and
                        // apply writes it in the background.
                        client.mContext.getSharedPreferences("media", 0).edit().putBoolean("ecarxRead", enabled).apply();
                        if (enabled) {
                            client.log("打开了读取，开始连");
                            client.bindMediaService(1);
                        } else {
                            client.log("关掉了读取，断开");
                            // Tear down the service link and forget all cached state.
                            synchronized (client) {
                                // Taking the client lock again while holding it does not block,
                                // because Java monitors are reentrant. All pending callbacks and
                                // messages on workHandler are dropped first.
                                Handler workHandler = client.workHandler;
                                if (workHandler != null) {
                                    workHandler.removeCallbacksAndMessages(null);
                                }
                                MediaServiceConnection connection = client.connection;
                                // The field is cleared before unbinding, and any unbind error is
                                // swallowed, so teardown still reaches the binder resets below.
                                client.connection = null;
                                if (connection != null) {
                                    Context context = client.mContext;
                                    if (context != null) {
                                        try {
                                            context.unbindService(connection);
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                }
                                client.mediaCenterBinder = null;
                                client.controllerBinder = null;
                                client.widgetBinder = null;
                            }
                            client.state = 0;
                            client.lastInfo = null;
                            client.cover = null;
                            client.coverUri = null;
                            MultiCallback listener = client.listener;
                            // When a listener is set, it is told through a TaskRunner with code 23
                            // posted to the main handler.
                            if (listener != null) {
                                client.mainHandler.post(new TaskRunner(listener, 23));
                            }
                        }
                    }
                }
                // The page is refreshed on every call, whether or not the client changed.
                page.refreshActivity();
                return;
            }
            case 4: {
                ProgressBar bar = (SeekBar) this.target;
                // The value is a delta added to the current progress and clamped to 0..max, so
                // progress 98 with max 100 and delta 5 gives 100. If clamping leaves the progress
                // unchanged, nothing else happens.
                int progress = Math.max(0, Math.min(bar.getMax(), bar.getProgress() + i));
                if (progress != bar.getProgress()) {
                    bar.setProgress(progress);
                    Handler handler = SettingsUiBuilder.uiHandler;
                    ActionRunnable3 task = (ActionRunnable3) this.extra;
                    // Removing and re-posting with a 600 ms delay debounces rapid nudges, so the
                    // task runs once, 600 ms after the last change.
                    handler.removeCallbacks(task);
                    handler.postDelayed(task, 600L);
                }
                return;
            }
            case 5: {
                RecipeStore store = ((SettingsRowBuilder) this.target).pendingGroup;
                // The value indexes the String array in extra and must be a valid index there.
                store.getRecipe().selectedStyle = ((String[]) this.extra)[i];
                AppUtils.applyState(store, store.recipe);
                return;
            }
            default:
                ((QuickSettingsPanel) this.target).setOption((String) this.extra, i);
                return;
        }
    }
}
