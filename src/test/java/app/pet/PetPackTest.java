/*
 * Tests that the home's pet card downloads its pack from the local pack server and then shows the
 * pet. A pet the server marks unreleased gets a "not out yet" message with a retry. The StubServer
 * rule runs the server around each test. awaitFetches waits on AppFiles.queued, the set of packs
 * still being fetched.
 */
package app.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.widget.OfflineCard;
import app.widget.WidgetHost;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.HomeFirstRunTest;
import cn.elrerex.launcher.HomeSettingsTest;
import cn.elrerex.launcher.SettingsActivityTest;
import stubs.StubServer;

/** Pet packs come from the stand-in's pack server: the home's pet card fetches its pack and shows the pet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class PetPackTest {
    @Rule
    public final StubServer.Running stub = new StubServer.Running();

    /**
     * Polls up to 300 times at 100 ms, about 30 s, while fetches are queued. The main looper is
     * idled each round so posted results apply, and the last idle runs callbacks posted after the
     * queue emptied.
     */
    private static void awaitFetches() throws InterruptedException {
        for (int i = 0; i < 300 && !AppFiles.queued.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theHomesPetCardDownloadsItsPackAndShowsThePet() throws Exception {
        ActivityController<HomeActivity> started = HomeFirstRunTest.startHome();
        HomeActivity home = started.get();
        OfflineCard card = null;
        // Walks the slots of the current layout tree to find the WidgetHost of type "pet:xiaoye",
        // whose content is the OfflineCard.
        for (int slot : home.recipeStore.getRecipe().currentTree(false).slotList()) {
            View content = home.windowFrames[slot].contentView;
            if (content instanceof WidgetHost && "pet:xiaoye".equals(((WidgetHost) content).type))
                card = (OfflineCard) ((WidgetHost) content).content;
        }
        assertNotNull(card);
        awaitFetches();
        assertTrue(AppFiles.hasIdleImage(home, "xiaoye"));
        // A downloaded pack shows the image and hides the text box.
        assertEquals(View.VISIBLE, card.imageView.getVisibility());
        assertEquals(View.GONE, card.textBox.getVisibility());
        started.destroy();
    }

    @Test
    public void aPetWithNoPackOnTheServerIsNotOutYet() throws Exception {
        // Marking "leaf" unreleased makes the server refuse that pack.
        stub.server.downloads.unreleased.add("leaf");
        ActivityController<HomeActivity> started = HomeFirstRunTest.startHome();
        HomeActivity home = started.get();
        // The pet card's menu (its window's more button): 换一位 → 小野.
        home.windowFrames[2].moreButton.performClick();
        HomeSettingsTest.tap(home.menuSheet, "换一位");
        HomeSettingsTest.tap(home.menuSheet, "小野");
        awaitFetches();
        // The message means "not online yet, come back in a couple of days (tap to retry)".
        assertNotNull(SettingsActivityTest.find(home.windowFrames[2], "还没上线，过两天再来（点一下重试）"));
        started.destroy();
    }
}
