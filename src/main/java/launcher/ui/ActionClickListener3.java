/*
 * Runs one edit-mode operation on the shared DashboardView for each click, chosen by a fixed
 * action code given at construction. The operations toggle the theme and colour panels, reload or
 * reset the stored layout recipe, hide a slot, list unplaced widgets, leave edit mode and nudge
 * the scale. Recipe changes are made in place on the store's recipe object and then passed to
 * AppUtils.applyState.
 */
package launcher.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;
import app.launcher.AppUtils;
import app.launcher.HomeActions;
import app.launcher.TransformApplier;
import app.ui.UiStyle;
import input.MiscUtils;

public final class ActionClickListener3 implements android.view.View.OnClickListener {

	public final int action;
	public final DashboardView panel;

	public ActionClickListener3(DashboardView panel, int actionType) {
		action = actionType;
		this.panel = panel;
	}

	@Override
	public final void onClick(View v) {
		// Codes 0 and 2 work as toggles: if the panel's flag is set, clear it, hide the option bar
		// and rebuild the edit panel; otherwise open the chooser.
		switch (action) {
			case 0: {
				if ( panel.themePanelOpen) {
					panel.themePanelOpen = false;
					panel.optionBar.setVisibility(View.GONE);
					panel.buildEditPanel();
				} else {
					panel.showThemeChooser();
				}
				break;
			}
			case 1: {
				HomeActions appState = panel.actions;
				// Reloads the recipe store and hands it a TransformApplier built from the
				// dashboard actions, with a null second argument and zero offsets.
				appState.activity.recipeStore.load(new TransformApplier(appState, null, 0f, 0f));
				break;
			}
			case 2: {
				if ( panel.colorPanelOpen) {
					panel.colorPanelOpen = false;
					// A relayout is scheduled only when a slot was actually mid-pick, because
					// clearing pickingSlot changes which colour that slot shows.
					if ( panel.pickingSlot != null) {
						panel.pickingSlot = null;
						panel.scheduleLayout();
					}
					panel.optionBar.setVisibility(View.GONE);
					panel.buildEditPanel();
				} else {
					panel.showColorPicker( false);
				}
				break;
			}
			case 3: {// 取消选中并隐藏当前编辑的槽位，然后保存
				// The key is read before selectSlot(null) runs, so the slot that gets hidden is
				// the one that was being edited when the click came.
				String editingKey = panel.editingKey;
				panel.selectSlot(null);
				RecipeStore recipeStore = panel.actions.activity.recipeStore;
				// Hides the slot by storing FALSE under its key in the recipe's shows map.
				recipeStore.getRecipe().shows.put(editingKey, Boolean.FALSE);
				AppUtils.applyState(recipeStore, recipeStore.recipe);
				break;
			}
			case 4:
			case 5: {
				panel.showTransportAt(v);
				break;
			}
			case 6: {// 切换未放置部件的选项条
				LinearLayout bar = panel.optionBar;
				if (bar.getVisibility() == View.VISIBLE) {
					bar.setVisibility(View.GONE);
				} else {

					Context ctx = panel.getContext();
					bar.removeAllViews();

					String[] kinds = LayoutConfig.WIDGET_KINDS;
					int count = 0;

					// Walks the first ten entries of LayoutConfig.WIDGET_KINDS. Each kind that is
					// not currently enabled gets a tab button whose PageClickListener carries that
					// kind.
					for (int kind = 0; kind < 10; kind++) {
						String widgetKind = kinds[kind];

						if (!panel.isSlotEnabled(widgetKind)) {
							String label = MiscUtils.translateTag(widgetKind);

							View btn = UiStyle.createTabButton(ctx, label, false, new PageClickListener(panel, widgetKind, 0));
							// The first button gets plain wrap-content params (-2 is
							// WRAP_CONTENT); each later one gets the 8-unit left margin from
							// leftMarginParams to space it from its neighbour.
							LinearLayout.LayoutParams lp = (count == 0) ? new LinearLayout.LayoutParams(
									-2, -2) : DashboardView.leftMarginParams(8, ctx);
							bar.addView(btn, lp);

							count++;
						}
					}

					// 若所有部件都已放上，显示提示
					if (count == 0) {
						// If count is still zero, every kind is already enabled, so a hint label
						// replaces the empty row.
						TextView hint = UiStyle.createTextView(ctx, "都已经放上了", 14, 0xFFF2F6EE);
						bar.addView(hint);
					}

					bar.setVisibility(View.VISIBLE);
				}
				break;
			}
			case 7: panel.showColorPicker( true); break;
			case 8: panel.selectSlot(null); break;
			case 9: {// 恢复默认布局并保存
				// Restores the defaults: drops the custom-layout flag, clears anchors, scales,
				// positions and tints, sets layoutMode to "classic" and zeroes the lyric width and
				// height for both orientations.
				panel.customLayout = false;
				RecipeStore recipeStore = panel.actions.activity.recipeStore;
				LayoutConfig recipe = recipeStore.getRecipe();
				recipe.anchors.clear();
				LinkedHashMap<?, ?> slotSizes = recipe.scales;
				slotSizes.clear();
				LinkedHashMap<?, ?> slotOffsets = recipe.positions;
				slotOffsets.clear();
				recipe.layoutMode = "classic";
				recipe.tints.clear();
				slotSizes.clear();
				slotOffsets.clear();
				recipe.lyricH = 0f;
				recipe.lyricW = 0f;
				recipe.lyricHPort = 0f;
				recipe.lyricWPort = 0f;
				AppUtils.applyState(recipeStore, recipeStore.recipe);
				break;
			}
			case 10: {
				// Edit mode is left before the settings page "wall" opens.
				panel.exitEdit();
				panel.actions.activity.openSettings("wall");
				break;
			}
			case 11: {// 退出编辑态
				panel.exitEdit();
				break;
			}
			// Code 12 shrinks the scale by 10; any other unlisted code, such as 13, grows it by
			// 10.
			case 12: panel.adjustScale(-10); break;
			default: panel.adjustScale(10); break;
		}

	}
}
