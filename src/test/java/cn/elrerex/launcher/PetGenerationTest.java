package cn.elrerex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import stubs.StubServer;

/** The pet page's generation on the stand-in: without membership it stops at the page's check; a member buys one past the free one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class PetGenerationTest {
    /**
     * Each test gets the stub server from this rule; the sign-in, order and billing calls below go
     * to it.
     */
    @Rule
    public final StubServer.Running stub = new StubServer.Running();

    @Test
    public void generationWithoutMembershipOffersMembershipInstead() throws Exception {
        // A signed-in account with no paid order, so the page shows the membership offer and its
        // button instead of the 「＋」 card.
        AccountServicesTest.signIn("13800002222", "secret");
        SettingsActivity settings = AccountServicesTest.open("pet");
        assertNotNull(SettingsActivityTest.find(settings.getWindow().getDecorView(), "生成是会员功能：开通会员后每月送 1 次，再要 2.99 元一次"));
        assertNotNull(SettingsActivityTest.find(settings.getWindow().getDecorView(), "开通会员"));
    }

    /** Chooses the photo source dialog's item that starts with label. */
    private static void choose(String label) {
        // Only the latest dialog is read, so each call must come after the dialog it is meant to
        // answer.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(d).getItems();
        // Every item starting with label is clicked, not just the first; a label that prefixes two
        // items would click both.
        for (int i = 0; i < items.length; i++) if (items[i].toString().startsWith(label)) shadowOf(d).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's 「＋」 card gets a photo from the system picker (its rules and consent agreed the first time). */
    private static void generateFromPhoto(SettingsActivity settings, File photo, boolean firstTime) throws Exception {
        HomeSettingsTest.tap(settings.container, "用照片生成");
        // The two consent dialogs are answered only on the first run; afterwards the source dialog
        // comes straight up and must not be pressed here.
        for (int i = 0; firstTime && i < 2; i++) { // 上传须知, then 照片会交给 AI 处理
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        choose("从车机选照片");
        choose("系统文件管理");
        // The picker started for a result is answered with RESULT_OK and the photo's file uri, as
        // the system picker would.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    @Test
    public void aGenerationPastTheMonthsFreeOneIsBoughtOnceAndThenRunsFromTheCredit() throws Exception {
        // A month of PRO, paid through the billing stand-in's test-only call.
        SettingsActivity account = AccountServicesTest.signIn("13900000000", "secret");
        AccountServicesTest.orderPro(account);
        // The first order key is taken as the PRO order just placed.
        stub.server.accounts.billing().mark(stub.server.accounts.billing().orders.keySet().iterator().next(), "paid");
        // Waits for the account page to show the renewal row, so the pet page is opened only once
        // membership is seen.
        AccountServicesTest.await(() -> SettingsActivityTest.find(account.container, "续费 PRO") != null);
        SettingsActivity settings = AccountServicesTest.open("pet");
        // The 宠物 tab: the page, now on screen, reads its quota again (a reply that beat the first frame isn't drawn).
        HomeSettingsTest.tap(settings.container, "宠物");
        File photo = new File(settings.getCacheDir(), "cat.png");
        // Only a file with some bytes is needed; nothing here checks what is drawn from it.
        Files.write(photo.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 7});
        // Gives the system file manager choice an activity to start, which the helper then
        // answers.
        BackupTest.installDocumentPicker(settings);
        AccountServicesTest.await(() -> SettingsActivityTest.find(settings.container, "这个月送的还剩 1 次（每月 1 次，宠物、动漫、合照共用）") != null);
        // The month's free generation is used: its candidates are drawn.
        generateFromPhoto(settings, photo, true);
        AccountServicesTest.await(() -> SettingsActivityTest.find(settings.container, "画好了，挑一张最像的（换照片重新生成要再算一次）") != null);
        // The next 「＋」 offers to buy one; its order is paid and the dialog closes.
        HomeSettingsTest.tap(settings.container, "用照片生成");
        AlertDialog pay = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("萌伴生成 · 买一次", shadowOf(pay).getTitle().toString());
        AccountServicesTest.await(() -> SettingsActivityTest.find(pay.getWindow().getDecorView(), "等待付款…付完回到这里点「＋」生成") != null);
        // Only the PET_GEN_1 order is marked paid; the PRO order is left as it is.
        for (JSONObject o : stub.server.accounts.billing().orders.values())
            if (o.getString("product").equals("PET_GEN_1")) stub.server.accounts.billing().mark(o.getString("out_trade_no"), "paid");
        AccountServicesTest.await(() -> !pay.isShowing());
        // Zero free and one bought shows the purchase landed before the second generation starts.
        AccountServicesTest.await(() -> SettingsActivityTest.find(settings.container, "这个月送的还剩 0 次（每月 1 次，宠物、动漫、合照共用） · 买的还剩 1 次") != null);
        // 「＋」 again: a generation runs from the bought one.
        generateFromPhoto(settings, photo, false);
        // The running text is enough; the test does not wait for candidates from the bought
        // credit.
        AccountServicesTest.await(() -> SettingsActivityTest.find(settings.container, "正在画，大约半分钟…") != null);
    }
}
