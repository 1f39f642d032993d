/*
 * Signs in an account with no membership, presses the voice page's try button, and expects the
 * member-only toast.
 */
package cn.elrerex.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** Voice on the stand-in: a signed-in account without membership stops at the code's membership check. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMembershipTest {
    /**
     * Each test gets its own running StubServer.
     */
    @Rule
    public final StubServer.Running stub = new StubServer.Running();

    @Test
    public void tryingVoiceWithoutMembershipSaysItIsAMemberFeature() throws Exception {
        AccountServicesTest.signIn("13800000000", "secret");
        SettingsActivity settings = AccountServicesTest.open("voice");
        HomeSettingsTest.tap(settings.getWindow().getDecorView(), "试一下");
        shadowOf(Looper.getMainLooper()).idle();
        // Only the latest toast is checked, after the looper has run the work posted by the tap.
        assertEquals("语音是会员功能", ShadowToast.getTextOfLatestToast());
    }
}
