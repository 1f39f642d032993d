/*
 * Tests OfflineCard for pet entries. A free pet with no local pack starts a download at once.
 * Offline, it shows a failure message with a tap to retry. A member-only pet shows a lock message,
 * and a tap opens the account page in SettingsActivity. A generated pet found neither locally nor
 * in the cloud shows as deleted.
 */
package app.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.pet.AppFiles;
import app.ui.ScaledContext;
import cn.elrerex.launcher.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class OfflineCardTest {

    /**
     * Builds the card at scale 1 with the given entry and false as the third argument.
     */
    private static OfflineCard card(String entry) {
        return new OfflineCard(new ScaledContext(RuntimeEnvironment.getApplication(), 1f), entry, false);
    }

    @Test
    public void aPetWithoutItsPackFetchesItAndOfflineSaysSoWithARetry() throws Exception {
        OfflineCard card = card("pet:xiaoye");
        // The pack is asked for at once; the server can't be reached here.
        assertEquals("正在下载…", card.statusView.getText().toString());
        awaitFetch();
        // On failure the text asks the user to check the network and tap to retry; the text box
        // shows and the image hides.
        assertEquals("没下下来，检查一下网络再试（点一下重试）", card.statusView.getText().toString());
        assertEquals(View.VISIBLE, card.textBox.getVisibility());
        assertEquals(View.GONE, card.imageView.getVisibility());
        // A tap tries again.
        card.performClick();
        // A tap queues the fetch again and resets the status to "downloading".
        assertEquals("正在下载…", card.statusView.getText().toString());
        awaitFetch();
        assertEquals("没下下来，检查一下网络再试（点一下重试）", card.statusView.getText().toString());
    }

    private static void awaitFetch() throws InterruptedException {
        // Polls up to about 30 s while "xiaoye" is still queued, idling the main looper so the
        // card's status updates run.
        for (int i = 0; i < 300 && AppFiles.queued.contains("xiaoye"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aMemberOnlyPetIsLockedAndATapOpensTheAccountPage() {
        Application app = RuntimeEnvironment.getApplication();
        OfflineCard card = card("pet:cat");
        // The text names the member-only pet and says the other two pets need no membership.
        assertEquals("橘子是会员萌伴，点一下去开通；小野、小叶不用会员", card.statusView.getText().toString());
        card.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        // The account page is chosen by the "acct" category extra.
        assertEquals("acct", open.getStringExtra("category"));

        // A generated pet that is neither on this machine nor in the cloud is gone.
        assertEquals("这一位已经删掉了，长按换一位", card("pet:u123").statusView.getText().toString());
    }
}
