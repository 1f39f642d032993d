package cn.elrerex.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.launcher.MultiTask;
import app.net.AccountStore;
import stubs.StubServer;

/** Voice on the stand-in: a signed-in account without membership stops at the code's membership check. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMembershipTest {
    private StubServer server;

    @Before
    public void startServers() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServers() {
        server.stop();
    }

    /** Signs in through the program's login task (POST /auth/login); the password as an Object picks the constructor that keeps the slots in order. */
    static void signIn(String account) throws Exception {
        AccountStore store = ((YecaiApp) RuntimeEnvironment.getApplication()).broadcastHub;
        store.saveLoginResult((JSONObject) new MultiTask(store, account, (Object) "secret", 3).run(), account);
    }

    static void tap(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) view.performClick();
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tap(((ViewGroup) view).getChildAt(i), text);
    }

    @Test
    public void tryingVoiceWithoutMembershipSaysItIsAMemberFeature() throws Exception {
        signIn("13800000000");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("category", "voice")).setup().get();
        tap(settings.getWindow().getDecorView(), "试一下");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("语音是会员功能", ShadowToast.getTextOfLatestToast());
    }
}
