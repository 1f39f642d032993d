package cn.elrerex.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipFile;

import app.dalrovo.DalroVoUtil;
import stubs.StubServer;

/** The boot animation page, run as the system build, makes a job on the stand-in and downloads its result. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SystemBuild.class, qualifiers = "w1920dp-h720dp-land-mdpi")
public class BootAnimationJobTest {
    @Rule
    public final StubServer.Running stub = new StubServer.Running();

    /**
     * The sleep is real time, so the stub server's thread can answer. idleFor then moves the main
     * looper's clock 100 ms, which also runs posts delayed up to that long.
     */
    private static void settle() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The system picker hands back a picture for the page. */
    private static void pick(SettingsActivity settings, byte[] source) throws Exception {
        // The file sits in the cache dir so the picker's result can point at it with a file uri.
        File picture = new File(settings.getCacheDir(), "logo.png");
        Files.write(picture.toPath(), source);
        // The picker must be installed before the tap, or the menu item has no activity to start
        // for a result.
        BackupTest.installDocumentPicker(settings);
        HomeSettingsTest.tap(settings.container, "选择图片或视频");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // receiveResult needs the very intent that was started for a result, so this has to follow
        // the tap and the idle that start it.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settle();
    }

    /** A member (a month of PRO) on the page with the installer and Magisk, the month's free job made to 开机动画做好了. */
    private SettingsActivity finishedJob(byte[] source) throws Exception {
        // A month of PRO (its free job), paid through the billing stand-in's test-only call.
        AlertDialog order = AccountServicesTest.orderPro(AccountServicesTest.signIn("13900000000", "secret"));
        // Takes the first key, so this relies on the orders map holding only the order made just
        // above.
        stub.server.accounts.billing().mark(stub.server.accounts.billing().orders.keySet().iterator().next(), "paid");
        // The order dialog closes only once the app has seen the payment; the steps below need the
        // membership.
        AccountServicesTest.await(() -> !order.isShowing());
        // The installer and Magisk are installed on this head unit.
        for (String pkg : new String[] {"cn.elrerex.dalrovo", "com.topjohnwu.magisk"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            // Each package needs a version code for the page to find it installed; the value is
            // kept as it stands.
            info.setLongVersionCode(27000);
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        SettingsActivity settings = AccountServicesTest.open("dalrovo");
        // A look at the account page and back: the section is shown again, with no resume between.
        HomeSettingsTest.tap(settings.navList, "账号");
        HomeSettingsTest.tap(settings.navList, "车机工具");
        HomeSettingsTest.tap(settings.tabRow, "开机动画");
        // The model line comes from an async load; picking before it shows would race the page.
        AccountServicesTest.await(() -> SettingsActivityTest.find(settings.container, "原生 Android（1920×720）") != null);
        pick(settings, source);
        HomeSettingsTest.tap(settings.getWindow().getDecorView(), "生成开机动画（本月免费）");
        AccountServicesTest.await(() -> SettingsActivityTest.find(settings.container, "开机动画做好了") != null);
        return settings;
    }

    @Test
    public void aMembersPictureBecomesADownloadedBootAnimationPackage() throws Exception {
        byte[] source = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4};
        SettingsActivity settings = finishedJob(source);
        // The package is saved under files/dalrovo, named after DalroVoUtil.errorText.
        File zip = new File(settings.getFilesDir(), "dalrovo/" + DalroVoUtil.errorText + ".zip");
        assertTrue(zip.isFile());
        try (ZipFile z = new ZipFile(zip)) {
            // The picked bytes must come back unchanged as part0/00000.png.
            assertArrayEquals(source, z.getInputStream(z.getEntry("part0/00000.png")).readAllBytes());
        }
    }

    @Test
    public void theFinishedAnimationIsHandedToTheInstallerWithItsVoucher() throws Exception {
        // The app is signed as the start signs it.
        HostSigning.signApp(org.robolectric.RuntimeEnvironment.getApplication());
        SettingsActivity settings = finishedJob(new byte[] {(byte) 0x89, 'P', 'N', 'G', 5});
        HomeSettingsTest.tap(settings.container, "安装");
        Intent install = shadowOf(settings).getNextStartedActivity();
        assertEquals("cn.elrerex.dalrovo.action.INSTALL", install.getAction());
        assertFalse(install.getStringExtra("voucher").isEmpty());
        // The installer reads the package through the uri it was given.
        File zip = new File(settings.getFilesDir(), "dalrovo/" + DalroVoUtil.errorText + ".zip");
        // Reading through the intent's uri must give the same bytes as the saved file.
        assertArrayEquals(Files.readAllBytes(zip.toPath()), settings.getContentResolver().openInputStream(install.getData()).readAllBytes());
    }

    @Test
    public void aSecondJobPastTheFreeOneIsPaidByScanToPayAndThenMade() throws Exception {
        SettingsActivity settings = finishedJob(new byte[] {(byte) 0x89, 'P', 'N', 'G', 6});
        // The picture stays picked; the month's free job is used.
        HomeSettingsTest.tap(settings.container, "完成");
        AccountServicesTest.await(() -> SettingsActivityTest.find(settings.container, "生成开机动画（¥1）") != null);
        HomeSettingsTest.tap(settings.container, "生成开机动画（¥1）");
        AccountServicesTest.await(() -> SettingsActivityTest.find(settings.container, "扫码支付 ¥1") != null);
        HomeSettingsTest.tap(settings.container, "扫码支付 ¥1");
        // The dialog's view is taken now; later waits look inside this dialog even if another
        // opens.
        View shown = ShadowAlertDialog.getLatestDialog().getWindow().getDecorView();
        AccountServicesTest.await(() -> SettingsActivityTest.find(shown, "等待付款…付完自动开始生成") != null);
        // The order is paid: its dialog closes, and the second animation is made from the credit it gave.
        for (org.json.JSONObject o : stub.server.accounts.billing().orders.values())
            if (o.getString("product").equals("DALROVO_1")) stub.server.accounts.billing().mark(o.getString("out_trade_no"), "paid");
        // The payment dialog closes itself once the app sees the order paid.
        AccountServicesTest.await(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
        AccountServicesTest.await(() -> SettingsActivityTest.find(settings.container, "开机动画做好了") != null);
    }
}
