package cn.elrerex.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** Voice on the stand-in: a signed-in account without membership stops at the code's membership check. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMembershipTest {
    @Rule
    public final StubServer.Running stub = new StubServer.Running();

    static void tap(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) view.performClick();
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tap(((ViewGroup) view).getChildAt(i), text);
    }

    @Test
    public void tryingVoiceWithoutMembershipSaysItIsAMemberFeature() throws Exception {
        AccountServicesTest.signIn("13800000000", "secret");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("category", "voice")).setup().get();
        tap(settings.getWindow().getDecorView(), "试一下");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("语音是会员功能", ShadowToast.getTextOfLatestToast());
    }
}
