/*
 * Checks the layout settings section against a running home screen. The first test taps two preset
 * tiles in turn. After each tap it checks that only the tapped tile's chart is chosen, that the
 * home's split layout root is the recipe's current tree, and that a window frame under the split
 * layout exists for exactly the slots that tree lists. The second test opens the canvas editor
 * from settings, confirms it on home, and checks that the recipe becomes a canvas layout with a
 * new tree.
 */
package cn.elrerex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.elrerex.launcher.SettingsActivityTest.find;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import layout.BarChartView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class SplitPresetTest {

    @Test
    public void twoPresetsChosenOnTheLayoutSectionRelayTheHomesWindowFramesAndMoveTheHighlight() {
        ActivityController<HomeActivity> homeController = HomeFirstRunTest.startHome();
        HomeActivity home = homeController.get();
        SettingsActivity settings = AccountServicesTest.open("layout");

        String[] labels = {"三等分", "四宫格"};
        // Expected slots for each preset: slots 0 to 2 for the first, then 0, 1, 2 and 4 for the
        // grid, where slot 3 stays empty.
        List<List<Integer>> slots = Arrays.asList(Arrays.asList(0, 1, 2), Arrays.asList(0, 1, 2, 4));
        for (int k = 0; k < 2; k++) {
            // The label's parent is the tile, and its first child must be the chart preview.
            View tile = (View) find(settings.container, labels[k]).getParent();
            assertTrue(((ViewGroup) tile).getChildAt(0) instanceof BarChartView);
            tile.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The highlight follows the tap.
            for (int j = 0; j < 2; j++)
                assertEquals(j == k, ((BarChartView) ((ViewGroup) find(settings.container, labels[j]).getParent()).getChildAt(0)).chosen);

            // assertSame, not equals: home must show the very tree object the recipe holds.
            assertSame(home.recipeStore.getRecipe().currentTree(false), home.splitLayout.rootNode);
            List<Integer> shown = home.recipeStore.getRecipe().currentTree(false).slotList();
            assertEquals(slots.get(k), shown);
            // Every slot index below MAX_SLOTS that the tree does not list must have no frame at
            // all, not merely a hidden one.
            for (int slot = 0; slot < HomeActivity.MAX_SLOTS; slot++) {
                if (shown.contains(slot)) {
                    assertNotNull(home.windowFrames[slot]);
                    assertSame(home.splitLayout, home.windowFrames[slot].getParent());
                } else {
                    assertNull(home.windowFrames[slot]);
                }
            }
        }
        // The four frames of the grid share the desktop in two rows of two.
        int width = home.windowFrames[0].getWidth();
        assertTrue(width > 0);
        // Each grid frame's width may differ from slot 0's by at most 12 px.
        for (int slot : slots.get(1)) assertEquals(width, home.windowFrames[slot].getWidth(), 12);
        // Slots 0 and 1 share the top row, and 2 and 4 share the bottom row.
        assertEquals(home.windowFrames[0].getTop(), home.windowFrames[1].getTop());
        assertEquals(home.windowFrames[2].getTop(), home.windowFrames[4].getTop());
        // Greater than bottom minus 1 means the lower row starts at or below the upper row's
        // bottom, so touching rows pass.
        assertTrue(home.windowFrames[2].getTop() > home.windowFrames[0].getBottom() - 1);
        homeController.destroy();
    }

    @Test
    public void aCanvasDrawnFromTheLayoutSectionIsAppliedToTheHome() {
        ActivityController<HomeActivity> homeController = HomeFirstRunTest.startHome();
        HomeActivity home = homeController.get();
        SettingsActivity settings = AccountServicesTest.open("layout");
        // Home is paused and stopped before the tap, as it would be behind settings, and is
        // brought back afterwards.
        homeController.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        ((View) find(settings.container, "自己画一个布局")).performClick();
        // Choosing to draw a layout finishes the settings screen.
        assertTrue(settings.isFinishing());
        homeController.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(home.dynamicOverview);
        // Keeps the old root to prove later that a new tree replaced it.
        Object before = home.splitLayout.rootNode;
        ((View) find(home.dynamicOverview, "用现在的")).performClick();
        ((View) find(home.dynamicOverview, "完成")).performClick();
        // This prompt does not always appear; when it does, the keep option is chosen.
        View keep = find(home.menuSheet, "留着，显示成空框");
        if (keep != null) ((View) keep.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.dynamicOverview);
        assertTrue(home.recipeStore.getRecipe().isCanvasLayout(false));
        assertTrue(before != home.splitLayout.rootNode);
        // The tree now on home lists the same slots as the recipe's current tree.
        assertEquals(home.recipeStore.getRecipe().currentTree(false).slotList(), home.splitLayout.rootNode.slotList());
        homeController.destroy();
    }
}
