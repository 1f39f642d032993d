/*
 * Exercises sign-in, PRO ordering, weather city choice and help pages through SettingsActivity,
 * against a StubServer that the JUnit rule runs for each test. Replies to background requests
 * reach the UI only when the paused main looper runs, so await alternates real sleeps with looper
 * time until a condition holds. The static helpers open, signIn, orderPro, chooseCity and await
 * are reused by other test classes. Views are found by their visible text through
 * SettingsActivityTest.find.
 */
package cn.elrerex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.elrerex.launcher.SettingsActivityTest.find;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.settings.AccountSection;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

/** Jobs that end at the account, billing, weather and help stand-ins (stubs/), through the program's own pages. */
@RunWith(RobolectricTestRunner.class)
public class AccountServicesTest {
    /**
     * Tests read and drive the server's state through this field, for example its tokens and
     * accounts.billing().
     */
    @Rule
    public final StubServer.Running stub = new StubServer.Running();

    /**
     * The "category" extra picks the page. setup() takes the activity to resumed, and idle drains
     * posted work so the page is built when it is returned.
     */
    public static SettingsActivity open(String category) {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("category", category);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Lets background requests to the stand-in finish and their results land on the main thread. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms is about ten seconds. The sleep lets request threads run, and
        // idleFor moves the paused clock so delayed posts also fire.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // A final check after the loop makes a condition that never held fail instead of returning
        // quietly.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Signs in on the account page as a user does and answers the page once it shows the account. */
    static SettingsActivity signIn(String phone, String password) throws InterruptedException {
        SettingsActivity a = open("acct");
        ((EditText) find(a.container, "手机号")).setText(phone);
        ((EditText) find(a.container, "密码")).setText(password);
        find(a.container, "登录").performClick();
        // 退出登录 only shows once the page has the signed-in account, so its presence marks the end
        // of the login.
        await(() -> find(a.container, "退出登录") != null);
        return a;
    }

    @Test
    public void theAccountPageSignsInWithPhoneAndPasswordAndShowsTheQrCode() throws Exception {
        SettingsActivity a = open("acct");
        AccountSection section = a.getPage(AccountSection.class);
        // The QR hint changes only after the page has fetched the code, so the bitmap is set by
        // then.
        await(() -> "等待扫码…".equals(section.qrHint.getText().toString()));
        assertNotNull(section.qrBitmap);

        ((EditText) find(a.container, "手机号")).setText("13800001234");
        // With the password still empty, the click shows the error view instead of sending a
        // request.
        find(a.container, "登录").performClick();
        TextView error = (TextView) find(a.container, "请填写手机号和密码");
        assertEquals(View.VISIBLE, error.getVisibility());

        ((EditText) find(a.container, "密码")).setText("secret");
        find(a.container, "登录").performClick();
        await(() -> find(a.container, "退出登录") != null);
        // The phone is shown masked: 13800001234 becomes 138****1234, with its middle four digits
        // hidden.
        assertNotNull(find(a.container, "138****1234"));
        assertNotNull(find(a.container, "未开通"));

        // 退出登录 ends the session at the server too, so the car leaves the account's devices.
        find(a.container, "退出登录").performClick();
        // An empty token set on the server proves the logout reached it, not only the page.
        await(() -> stub.server.tokens.isEmpty());
        assertNotNull(find(a.container, "手机号"));
    }

    /**
     * Picks a city on the weather page as a user does: 选城市, type the name, 搜索, then the first match; ten seconds
     * after the last fetch, since the code drops a forced fetch that comes sooner.
     */
    static void chooseCity(SettingsActivity page, String name) throws InterruptedException {
        // Eleven seconds of looper time clear the ten-second window with a second to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        find(page.container, "选城市").performClick();
        AlertDialog search = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) find(search.getWindow().getDecorView(), "城市名，例如 杭州")).setText(name);
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The matches arrive as a new dialog, so a latest dialog other than the search one marks
        // the reply, and item 0 is the first match.
        await(() -> ShadowAlertDialog.getLatestDialog() != search);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
    }

    @Test
    public void theWeatherCardShowsTheReadingOfTheCityChosenOnTheWeatherPage() throws Exception {
        signIn("13800005678", "pw");
        // Home runs while the city changes, so its weather card must follow each change without
        // being restarted.
        ActivityController<HomeActivity> started = HomeFirstRunTest.startHome();
        View home = started.get().getWindow().getDecorView();
        SettingsActivity page = open("weather");

        chooseCity(page, "上海");
        await(() -> find(home, "18°") != null);
        assertNotNull(find(home, "上海"));
        assertNotNull(find(home, "小雨  13° / 19°"));

        chooseCity(page, "北京");
        await(() -> find(home, "12°") != null);
        assertNotNull(find(home, "北京"));
        assertNotNull(find(home, "晴  2° / 15°"));
        // The home activity is torn down so it does not outlive the test.
        started.pause().stop().destroy();
    }

    @Test
    public void theWeatherCardOfAHomeStartedBeforeTheLoginFetchesTheWeatherOnATap() throws Exception {
        ActivityController<HomeActivity> started = HomeFirstRunTest.startHome();
        View home = started.get().getWindow().getDecorView();
        signIn("13800006789", "pw");
        // Ten seconds on, as the code drops a forced fetch that comes sooner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        View card = find(home, "登录后显示天气 · 点按登录");
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        card.performClick();
        await(() -> find(home, "12°") != null);
        started.pause().stop().destroy();
    }

    @Test
    public void theHelpPageShowsTheBundledHelpAtOnceAndTheServersOnceDownloaded() throws Exception {
        SettingsActivity a = open("help");
        assertNotNull(find(a.container, "底栏"));
        // The section is reopened on each round until the downloaded help, with its 导航搜索 entry,
        // replaces the bundled text.
        await(() -> {
            a.openSection("about", "help");
            return find(a.container, "导航搜索") != null;
        });
        ((View) find(a.container, "登录账号").getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        find(a.container, "去设置：账号").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The link moves the same activity to the account page.
        assertEquals("acct", a.currentTitle);
    }

    @Test
    public void aPaidOrderShowsOnTheAccountPageThatIsOpen() throws Exception {
        SettingsActivity a = signIn("13800003333", "pw");
        AlertDialog dialog = orderPro(a);
        // The first order key is the order orderPro just made; marking it paid on the billing stub
        // stands for the payment.
        stub.server.accounts.billing().mark(stub.server.accounts.billing().orders.keySet().iterator().next(), "paid");
        // The dialog closes by itself once a poll sees the order paid, and the page then offers
        // renewal.
        await(() -> !dialog.isShowing());
        await(() -> find(a.container, "续费 PRO") != null);
    }

    /** Orders a month of PRO in the account page's 开通 PRO dialog; answers the dialog once it waits for the payment. */
    static AlertDialog orderPro(SettingsActivity a) throws InterruptedException {
        find(a.container, "开通 PRO").performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        View shown = dialog.getWindow().getDecorView();
        // The products load in the background, so the offer is awaited before it is clicked.
        await(() -> find(shown, "PRO 会员 1 个月 · ¥12") != null);
        find(shown, "PRO 会员 1 个月 · ¥12").performClick();
        await(() -> find(shown, "等待付款…付完这里会自动变，不用手动刷新") != null);
        return dialog;
    }

    @Test
    public void aPayOrderStaysUnpaidAndMembershipStaysOff() throws Exception {
        SettingsActivity a = signIn("13800009999", "pw");
        AlertDialog dialog = orderPro(a);
        // Polls go on every 2 s and keep answering pending.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertTrue(dialog.isShowing());
        assertNotNull(find(dialog.getWindow().getDecorView(), "等待付款…付完这里会自动变，不用手动刷新"));
        // The negative button abandons the wait; membership stays off.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNotNull(find(a.container, "未开通"));
    }
}
