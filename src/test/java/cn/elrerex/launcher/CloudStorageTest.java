/*
 * Exercises the settings features that reach the stub server's storage and download services: the
 * app update from the about page, a car tool download, fonts, pet cloud sync, feedback, and cloud
 * layouts shared by code. Each test opens a SettingsActivity page, clicks views found by their
 * visible text, and waits until background replies reach the main looper. The asserted results are
 * read from the server's recorded state, the package manager and installer shadows, or the saved
 * recipe. The JUnit rule gives each test a running server.
 */
package cn.elrerex.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.elrerex.launcher.SettingsActivityTest.find;
import static cn.elrerex.launcher.AccountServicesTest.open;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.desktop.RecipeStore;
import app.launcher.MultiTask;
import app.net.AccountStore;
import app.pet.AppFiles;
import app.pet.PetCloudSync;
import app.ui.FontDownloader;
import app.ui.UiStyle;
import cn.elrerex.launcher.system.InstallResultReceiver;
import stubs.StubServer;

/** The storage and download stand-ins met from the settings: feedback and the update from the about page. */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {
    /**
     * Tests read what the server received through this field, such as storage.feedback and
     * accounts.billing().
     */
    @Rule
    public final StubServer.Running stub = new StubServer.Running();

    /**
     * Depth-first walk in child order, so index 0 of the result is the first match in view order.
     */
    private static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /** Waits for the download thread's answer to land on the main looper. */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Unlike AccountServicesTest.await, this only idles and does not advance the clock, so
        // posts with a delay do not fire here; 200 rounds of 50 ms cap the wait at about ten
        // seconds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The newest dialog shown, whatever opened it.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void theAboutPagesUpdateIsFoundDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostSigning.signApp(app);
        // The user allowed this app to install apps, so it hands the package to PackageInstaller.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        SettingsActivity a = open("about");
        View root = a.getWindow().getDecorView();
        find(root, "检查更新").performClick();
        await(() -> find(a.getWindow().getDecorView(), "更新到 v131") != null);
        // The server's version code 131 is above the local 130, which is why an update is offered.
        assertNotNull(find(a.getWindow().getDecorView(), "服务器上是 v131（131），本机 2.1.7（130）"));
        find(a.getWindow().getDecorView(), "更新到 v131").performClick();
        await(() -> find(a.getWindow().getDecorView(), "已把安装包交给系统，按提示装完再回来。") != null);
        // The download created one session, so index 0 is that session.
        PackageInstaller.SessionInfo session = app.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        // The system reports on the session through the PendingIntent the app gave to commit: first it asks the user.
        PendingIntent status = PendingIntent.getBroadcast(app, session.sessionId, new Intent(app, InstallResultReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // FLAG_NO_CREATE returns the PendingIntent that already exists for this session id and
        // receiver, so sending it acts as the system reporting on the install.
        status.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        // On a pending user action the receiver starts the confirmation intent it was handed.
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        status.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        // After success the result is recorded as not failed, and the pending entry for the
        // package is gone.
        assertFalse(InstallResultReceiver.results.get(app.getPackageName()).failed);
        assertNull(InstallResultReceiver.pendingInstalls.get(app.getPackageName()));
    }

    @Test
    public void withoutInstallPermissionTheUpdateGoesToTheSystemsInstallScreenWhichReadsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostSigning.signApp(app);
        // "Install unknown apps" is off (the host keeps this setting across tests).
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        SettingsActivity a = open("about");
        find(a.getWindow().getDecorView(), "检查更新").performClick();
        await(() -> find(a.getWindow().getDecorView(), "更新到 v131") != null);
        find(a.getWindow().getDecorView(), "更新到 v131").performClick();
        // Without the permission no session is made; the app starts a view activity instead.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent view = shadowOf(app).getNextStartedActivity();
        // The content URI in that intent serves exactly the bytes of the APK the server offers.
        assertArrayEquals(Files.readAllBytes(new File("target/stubs/update.apk").toPath()),
                app.getContentResolver().openInputStream(view.getData()).readAllBytes());
    }

    @Test
    public void aCarToolDownloadsAndIsCheckedUpToItsMakersCertificate() throws Exception {
        // The market page is used signed in.
        AccountServicesTest.signIn("13800000000", "secret");
        // The user allowed this app to install apps, so it downloads the tool itself.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        SettingsActivity a = open("market");
        // The list loads in the background, so its download button is awaited.
        await(() -> find(a.getWindow().getDecorView(), "下载") != null);
        find(a.getWindow().getDecorView(), "下载").performClick();
        // The package the stand-in serves has the tool's name and version, but not its maker's key.
        await(() -> find(a.getWindow().getDecorView(), "下载失败：安装包的签名对不上") != null);
    }

    @Test
    public void aFontFromTheFontPageDownloadsAndApplies() throws Exception {
        ActivityController<HomeActivity> home = HomeFirstRunTest.startHome();
        SettingsActivity a = open("font");
        // The card is the label's parent, and its last child is the download control.
        ViewGroup card = (ViewGroup) find(a.getWindow().getDecorView(), "数码管").getParent();
        card.getChildAt(card.getChildCount() - 1).performClick();
        await(() -> find(a.getWindow().getDecorView(), "已下载") != null);
        // The downloaded file for entry 4 of FontDownloader.fonts now exists on disk.
        assertTrue(FontDownloader.getFontFile(a, FontDownloader.fonts[4]).isFile());
        // The digit font's "换一个" now offers it; choosing it applies it to the layout and saves it.
        List<TextView> change = new ArrayList<>();
        for (TextView v : all(a.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
            if (v.getText().toString().equals("换一个")) change.add(v);
        change.get(1).performClick();
        ListView items = dialog().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if ("数码管".equals(items.getAdapter().getItem(i).toString())) shadowOf(dialog()).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh RecipeStore reads what was saved, so the font was stored and not only held in
        // memory.
        assertEquals("file:dl-dseg7.ttf", new RecipeStore(YecaiApp.instance, YecaiApp.instance.hub).getRecipe().digitFont);
        // The running home's dock clock takes it as well.
        assertSame(UiStyle.customTypeface, home.get().dock.timeText.getTypeface());
        home.pause().stop().destroy();
    }

    @Test
    public void aGeneratedPetIsSavedToTheCloudFromThePetPageAndListed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccountStore account = YecaiApp.instance.broadcastHub;
        // The login result from a MultiTask run with the name, password and 3 is saved straight
        // into the AccountStore, with no account page involved.
        account.saveLoginResult((JSONObject) new MultiTask(account, (Object) "车友", (Object) "pw", 3).run(), null);
        // A pet made from a photo on this car: its pet.json and first frame.
        File pet = AppFiles.petDir(app, "u1");
        pet.mkdirs();
        Files.write(new File(pet, "pet.json").toPath(), "{\"name\": \"阿福\", \"species\": \"元气\"}".getBytes("UTF-8"));
        // The pet's first frame is copied from the server's data folder.
        Files.copy(StubServer.data("pets/xiaoye/idle.png").toPath(), new File(pet, "idle.png").toPath());
        SettingsActivity a = open("pet");
        // The page starts a sync three seconds after it opens.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // The status counts one stored pet of 0.0 MB, which shows that the sync uploaded it.
        await(() -> find(a.getWindow().getDecorView(), "开着，已存 1 个（0.0 MB）") != null);
        // Fetching the state with the saved token shows the server holds entry u1, whose label
        // JSON carries the pet's name.
        assertEquals("阿福", new JSONObject(PetCloudSync.fetchState(app, account.readSecret("token")).entries.get("u1").label).getString("name"));
    }

    @Test
    public void feedbackWithDiagnosticsFromTheAboutPageIsReceived() throws Exception {
        SettingsActivity a = open("about");
        find(a.getWindow().getDecorView(), "建议与反馈").performClick();
        AlertDialog form = dialog();
        // In view order, input 0 is the feedback text and input 1 is the contact.
        List<EditText> inputs = all(form.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        inputs.get(0).setText("歌词有时不显示");
        inputs.get(1).setText("微信 yecai");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !stub.server.storage.feedback.isEmpty());
        JSONObject got = stub.server.storage.feedback.get(0);
        assertEquals("歌词有时不显示", got.getString("text"));
        assertEquals("微信 yecai", got.getString("contact"));
        // The diagnostics sent with the feedback include the 布局： section.
        assertTrue(got.getString("diag").contains("布局："));
        assertNotNull(got.getString("version_name"));
    }

    @Test
    public void aLayoutSavedToTheCloudFromTheBackupSectionIsListedSharedByCodeAndComesBackOnImport() throws Exception {
        // A member: signed in on the account page, an order from its pay flow, paid by the billing stand-in's test call.
        SettingsActivity a = AccountServicesTest.signIn("13800002222", "pw");
        find(a.container, "开通 PRO").performClick();
        AlertDialog pay = dialog();
        AccountServicesTest.await(() -> find(pay.getWindow().getDecorView(), "PRO 会员 1 个月 · ¥12") != null);
        find(pay.getWindow().getDecorView(), "PRO 会员 1 个月 · ¥12").performClick();
        // The order is made in the background, so it must exist on the server before it can be
        // marked paid.
        AccountServicesTest.await(() -> !stub.server.accounts.billing().orders.isEmpty());
        stub.server.accounts.billing().mark(stub.server.accounts.billing().orders.keySet().iterator().next(), "paid");
        // Membership is in place once the account store reports hasMultiPip.
        AccountServicesTest.await(() -> YecaiApp.instance.broadcastHub.hasMultiPip());

        a.openFromIntent(new Intent().putExtra("category", "backup"));
        shadowOf(Looper.getMainLooper()).idle();
        find(a.container, "存到云端").performClick();
        AlertDialog name = dialog();
        all(name.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("车上的桌面");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The saved layout is listed under the name it was given.
        AccountServicesTest.await(() -> find(a.container, "车上的桌面") != null);

        find(a.container, "分享").performClick();
        // Item 0 of the share menu asks the server for a code, which arrives in a new dialog.
        shadowOf(dialog()).clickOnItem(0);
        AlertDialog share = dialog();
        AccountServicesTest.await(() -> dialog() != share);
        // The code is the first text made of six capital letters or digits.
        String code = all(dialog().getWindow().getDecorView(), TextView.class, new ArrayList<>()).stream()
                .map(v -> v.getText().toString()).filter(t -> t.matches("[A-Z0-9]{6}")).findFirst().get();

        // A setting changes on its own page, then the shared layout is used on this unit.
        a.openFromIntent(new Intent().putExtra("category", "ball"));
        shadowOf(Looper.getMainLooper()).idle();
        ((View) find(a.container, "锁定位置").getParent()).performClick();
        assertTrue(YecaiApp.instance.ruleEngine.getRecipe().ballLock);
        a.openFromIntent(new Intent().putExtra("category", "backup"));
        shadowOf(Looper.getMainLooper()).idle();
        find(a.container, "输入分享码").performClick();
        AlertDialog enter = dialog();
        all(enter.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText(code);
        enter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The code lookup replaces the entry dialog with a confirmation titled by the layout's
        // name.
        AccountServicesTest.await(() -> dialog() != enter);
        assertEquals("用《车上的桌面》？", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The lock is off again, so the shared layout was applied.
        assertFalse(YecaiApp.instance.ruleEngine.getRecipe().ballLock);
    }
}
