package cn.elrerex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.settings.AccountSection;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/** Jobs that end at the account, billing, weather and help stand-ins (stubs/), through the program's own pages. */
@RunWith(RobolectricTestRunner.class)
public class AccountServicesTest {
    private StubServer server;

    // Started inside each test's environment, where the TLS provider the program uses is already in place.
    @Before
    public void startServers() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServers() {
        server.stop();
    }

    static SettingsActivity open(String category) {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("category", category);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The view showing this text (or, for an input, this hint). */
    static View find(View v, String text) {
        if (v instanceof EditText && text.equals(String.valueOf(((EditText) v).getHint()))) return v;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        return null;
    }

    /** Lets background requests to the stand-in finish and their results land on the main thread. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Signs in on the account page as a user does and answers the page once it shows the account. */
    static SettingsActivity signIn(String phone, String password) throws InterruptedException {
        SettingsActivity a = open("acct");
        ((EditText) find(a.container, "手机号")).setText(phone);
        ((EditText) find(a.container, "密码")).setText(password);
        find(a.container, "登录").performClick();
        await(() -> find(a.container, "退出登录") != null);
        return a;
    }

    @Test
    public void theAccountPageSignsInWithPhoneAndPasswordAndShowsTheQrCode() throws Exception {
        SettingsActivity a = open("acct");
        AccountSection section = a.getPage(AccountSection.class);
        await(() -> "等待扫码…".equals(section.qrHint.getText().toString()));
        assertNotNull(section.qrBitmap);

        ((EditText) find(a.container, "手机号")).setText("13800001234");
        find(a.container, "登录").performClick();
        TextView error = (TextView) find(a.container, "请填写手机号和密码");
        assertEquals(View.VISIBLE, error.getVisibility());

        ((EditText) find(a.container, "密码")).setText("secret");
        find(a.container, "登录").performClick();
        await(() -> find(a.container, "退出登录") != null);
        assertNotNull(find(a.container, "138****1234"));
        assertNotNull(find(a.container, "未开通"));
    }
}
