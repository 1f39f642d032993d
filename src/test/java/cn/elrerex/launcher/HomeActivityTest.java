/*
 * Robolectric tests that start HomeActivity as the home screen on a wide landscape display and
 * check what it builds and saves. Each test calls startHome, which launches the activity and
 * drains the main looper, and endHome destroys it afterwards. The first test checks the default
 * layout written to recipe.json and the cards bound into slot frames. The second checks how
 * applyWidgetSpec rebinds a slot and saves the change. The third picks an app through a frame's
 * menu and checks that its window is started and refreshed.
 */
package cn.elrerex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import app.desktop.LayoutConfig;
import app.desktop.WidgetSpec;
import app.widget.ShortcutEditor;
import app.widget.WidgetHost;
import launcher.ui.WindowFrame;

/**
 * The qualifiers give a 1920x720 dp landscape mdpi screen, so layout runs at that size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class HomeActivityTest {

    /**
     * Set only by startHome, so every test must call it before endHome runs.
     */
    private ActivityController<HomeActivity> controller;

    private HomeActivity startHome() {
        // ACTION_MAIN with CATEGORY_HOME is the intent the system sends to a launcher.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        controller = Robolectric.buildActivity(HomeActivity.class, home).setup();
        // setup() creates, starts and resumes the activity; idling then runs the posted work so
        // frames are bound before any assert.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @After
    public void endHome() {
        controller.destroy();
    }

    @Test
    public void homeStartsWithTheDefaultLayoutsCardsInTheirFramesAndTheDock() throws Exception {
        HomeActivity home = startHome();
        // No recipe.json: the default layout is made and saved.
        assertTrue(new File(home.getFilesDir(), "recipe.json").isFile());
        LayoutConfig config = home.recipeStore.getRecipe();
        // The default tree has four slots: three widget cards, then a shortcut editor.
        List<Integer> slots = config.currentTree(false).slotList();
        assertEquals(4, slots.size());
        String[] widgets = {"clock", "media", "pet:xiaoye"};
        for (int i = 0; i < 3; i++) {
            // windowFrames is indexed by the slot number taken from slotList, not by list
            // position.
            WindowFrame frame = home.windowFrames[slots.get(i)];
            assertTrue(frame.isAttachedToWindow());
            WidgetHost host = (WidgetHost) frame.contentView;
            assertEquals(widgets[i], host.type);
            // The host must sit inside the frame's contentFrame, not directly in the frame.
            assertSame(frame.contentFrame, host.getParent());
        }
        assertTrue(home.windowFrames[slots.get(3)].contentView instanceof ShortcutEditor);
        assertSame(home.rootLayout, home.dock.getParent());
        assertEquals(View.VISIBLE, home.dock.getVisibility());
        // The dock hangs off rootLayout, placed at the start edge.
        assertEquals(Gravity.START, ((FrameLayout.LayoutParams) home.dock.getLayoutParams()).gravity);
    }

    @Test
    public void aSlotChangeIsSavedAndRebindsTheFrameAndOnlyAMapStaysAnAppInNormalMode() throws Exception {
        HomeActivity home = startHome();
        List<Integer> slots = home.recipeStore.getRecipe().currentTree(false).slotList();
        WindowFrame first = home.windowFrames[slots.get(0)], second = home.windowFrames[slots.get(1)];

        // A floating map goes into its slot as a live window with its card.
        home.applyWidgetSpec(slots.get(0), WidgetSpec.forPackage("com.autonavi.amapautolite"));
        assertTrue(first.live);
        assertTrue(home.cardEngine.getCard("com.autonavi.amapautolite") instanceof app.engine.FloatMapItem);
        assertSame(first.contentFrame, first.contentView.getParent());
        // findSlotOf maps a package back to the slot index that now holds it.
        assertEquals(slots.get(0).intValue(), home.findSlotOf("com.autonavi.amapautolite"));

        // Any other app is turned into a widget (it goes to the quick bar), and the user is told.
        home.applyWidgetSpec(slots.get(1), WidgetSpec.forPackage("com.example.music"));
        assertEquals("shortcuts", ((WidgetHost) second.contentView).type);
        // -1 means the package is in no slot, since it became a shortcuts widget.
        assertEquals(-1, home.findSlotOf("com.example.music"));
        assertTrue(home.cardEngine.pendingLabel.startsWith("普通模式只有悬浮地图能放进格子"));

        // Reading the file proves both changes, including the rejected app, reached disk.
        String saved = new String(Files.readAllBytes(new File(home.getFilesDir(), "recipe.json").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(saved.contains("com.autonavi.amapautolite") && saved.contains("com.example.music"));
    }

    @Test
    @Config(application = SystemBuild.class)
    public void anAppChosenThroughAFramesMenuGetsItsWindowStartedAndRefreshed() throws Exception {
        // The app is registered before start so the picker lists it.
        HomeFirstRunTest.addLauncherApp("com.example.nav");
        HomeActivity home = startHome();
        // 换成应用 on the clock's frame, then the app's tile in the picker.
        home.windowFrames[0].moreButton.performClick();
        HomeSettingsTest.tap(home.menuSheet, "换成应用");
        // The 100 ms wait lets the delayed drawer opening run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        android.widget.GridView grid = home.appDrawer.gridView;
        View tile = SettingsActivityTest.find(grid, "com.example.nav");
        // The click uses the tile's adapter position, as a real tap would.
        grid.performItemClick(tile, grid.getPositionForView(tile), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.windowFrames[0].live);
        // Its virtual display is made and the app launched on it (no longer idle).
        assertNotEquals(0, home.cardEngine.getCard("com.example.nav").getState());
        // Once the window has its surface, the island menu's refresh re-attaches it to the display.
        app.engine.VirtualDisplayWindow card = (app.engine.VirtualDisplayWindow) home.cardEngine.getCard("com.example.nav");
        // A surface built on SurfaceTexture(0) at 800x480 gives the window a surface to re-attach.
        card.onSurfaceSize(new android.view.Surface(new android.graphics.SurfaceTexture(0)), 800, 480);
        home.controller.showStatusMenu();
        HomeSettingsTest.tap(home.menuSheet, "刷新窗口画面（一大块黑、画面不动时点）");
        assertEquals("刷新了 1 个窗口的画面", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Right after the refresh the surface is detached, and it returns only once the delayed
        // re-attach runs within 150 ms.
        assertTrue(card.surfaceNull);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
        assertFalse(card.surfaceNull);
    }
}
