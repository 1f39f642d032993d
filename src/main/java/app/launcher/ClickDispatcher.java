/*
 * Routes a click to one of many actions picked by kind, casting target to the type that kind
 * expects. A kind paired with the wrong target fails with ClassCastException at click time. The
 * actions include overlay back handling, running runnables, resets of settings pages, a location
 * permission request, a clean job on the download thread, launching a shortcut app and waking a
 * map card. Any kind above 16 falls to the default, which treats target as a FloatMapCardView.
 */
package app.launcher;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.SettingsActivity;
import app.desktop.RecipeStore;
import app.engine.FloatMapCardView;
import app.engine.FloatMapItem;
import app.net.AppExecutors;
import app.settings.DockSettingsPage;
import app.settings.HelpPage;
import app.settings.SettingsRowBuilder;
import app.ui.UiStyle;
import launcher.ui.BottomSheet;
import launcher.ui.IslandView;
import launcher.ui.StatusBarView;
import launcher.ui.HomeTask;
import app.widget.CleanCallback;
import app.widget.DestinationCard;
import app.widget.LauncherHost;
import app.widget.ShortcutPanel;
import app.widget.SystemStatusView;

public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final Object target;

    /**
     * Nothing checks at construction that kind and target match; the cast in onClick is the first
     * check.
     */
    public ClickDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                ((HomeActivity) target).overlay.handleBack();
                return;
            }
            case 1: {
                ((Runnable) target).run();
                return;
            }
            case 2: {
                ((java.util.function.IntConsumer) target).accept(0);
                return;
            }
            case 3: {
                HelpPage helpPage = (HelpPage) target;
                // selectedId is cleared before openPage, so the help page opens with no entry
                // selected.
                helpPage.selectedId = null;
                helpPage.openPage("help");
                return;
            }
            case 4: {
                SettingsRowBuilder settingsRowBuilder2 = (DockSettingsPage) target;
                // Drops the stored islandHiddenUntil value from the shell preferences. It then
                // re-applies, saves and broadcasts the recipe before rebuilding the page.
                settingsRowBuilder2.activity.getSharedPreferences("shell", 0).edit().remove("islandHiddenUntil").apply();
                RecipeStore recipeStore = settingsRowBuilder2.pendingGroup;
                recipeStore.getRecipe();
                // The recipe field, not getRecipe's return value, is what gets applied.
                recipeStore.applyRecipe(recipeStore.recipe);
                recipeStore.save();
                recipeStore.notifyListeners();
                settingsRowBuilder2.refreshActivity();
                return;
            }
            case 5: {
                SettingsRowBuilder settingsRowBuilder = (DockSettingsPage) target;
                RecipeStore recipeStore2 = settingsRowBuilder.pendingGroup;
                SettingsActivity settingsActivity = (SettingsActivity) settingsRowBuilder.host;
                // Resets the weights of the tree the settings activity is editing, with editingAlt
                // choosing it. It then applies, saves and notifies like kind 4, but shows a
                // message instead of refreshing.
                recipeStore2.getRecipe().currentTree(settingsActivity.editingAlt).resetWeights();
                recipeStore2.applyRecipe(recipeStore2.recipe);
                recipeStore2.save();
                recipeStore2.notifyListeners();
                settingsRowBuilder.showMessage("已恢复");
                return;
            }
            case 6: {
                SettingsRowBuilder settingsRowBuilder = (DockSettingsPage) target;
                // Adds the portrait quickbar key to expandedKeys, so the refreshed page draws that
                // group expanded.
                settingsRowBuilder.expandedKeys.add("quickbar.portrait");
                settingsRowBuilder.refreshActivity();
                return;
            }
            case 7: {
                ((HomeRunnable) target).run();
                return;
            }
            case 8: {
                ((DeferredTask) target).run();
                return;
            }
            case 9: {
                ((HomeActions) target).getClass();
                return;
            }
            case 10: {
                IslandView islandView2 = (IslandView) this.target;
                Runnable runnable2 = islandView2.onIslandClick;
                // When onIslandClick is null the click does nothing.
                if (runnable2 != null) {
                    runnable2.run();
                }
                return;
            }
            case 11: {
                ((BottomSheet) this.target).hide();
                return;
            }
            case 12: {
                View statusBarView = (StatusBarView) target;
                // Only an Activity context can request permissions; 1715 is the request code
                // returned in onRequestPermissionsResult.
                if (statusBarView.getContext() instanceof Activity) {
                    ((Activity) statusBarView.getContext()).requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 1715);
                }
                return;
            }
            case 13: {
                DestinationCard destinationCard = (DestinationCard) target;
                DestinationCard.showEditDialog(destinationCard.getContext(), destinationCard.model, -1, null);
                return;
            }
            case 14: {
                SystemStatusView systemStatusView = (SystemStatusView) target;
                // needsRedraw also serves as an in-progress flag. A second tap returns early, and
                // the button text and color change only on the first tap.
                if (systemStatusView.needsRedraw) return;
                systemStatusView.needsRedraw = true;
                TextView textView = systemStatusView.cleanButton;
                textView.setText("清理中");
                textView.setTextColor(UiStyle.hintColor);
                Context context = systemStatusView.getContext();
                // The work is a TaskHandler of kind 7, with a CleanCallback bound to the same view
                // and context in each of the two callback slots.
                AppExecutors.runOnDownloadThread(new TaskHandler(7, context), new CleanCallback(systemStatusView, context), new CleanCallback(systemStatusView, context));
                return;
            }
            case 15: {
                LauncherHost launcherHost = ShortcutPanel.host;
                // ShortcutPanel.host is static, and with no host set the tap is ignored. The host
                // is cast to HomeActions and target to the package name string.
                if (launcherHost == null) return;
                ((HomeActions) launcherHost).launchApp((String) target);
                return;
            }
            case 16: {
                ((HomeTask) target).run();
                return;
            }
            default: {
                FloatMapItem item = ((FloatMapCardView) target).item;
                // Wakes the map behind the card's item using that item's own key.
                item.mapController.wakeUpMap(item.mapKey);
                return;
            }
        }
    }
}
