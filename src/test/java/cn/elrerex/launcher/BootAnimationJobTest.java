package cn.elrerex.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipFile;

import app.dalrovo.DalroVoUtil;
import app.settings.DalroVoPage;
import stubs.StubServer;

/** The boot animation page, run as the system build, makes a job on the stand-in and downloads its result. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SystemBuild.class, qualifiers = "w1920dp-h720dp-land-mdpi")
public class BootAnimationJobTest {
    private StubServer server;

    @Before
    public void startServers() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServers() {
        server.stop();
    }

    private static void settle() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void aMembersPictureBecomesADownloadedBootAnimationPackage() throws Exception {
        VoiceMembershipTest.signIn("13900000000");
        // The test's own call: this account has a month of membership (its free job).
        server.members.put("13900000000", System.currentTimeMillis() + 30 * 86_400_000L);
        // The installer and Magisk are installed on this head unit.
        for (String pkg : new String[] {"cn.elrerex.dalrovo", "com.topjohnwu.magisk"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.setLongVersionCode(27000);
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("category", "dalrovo")).setup().get();
        DalroVoPage page = (DalroVoPage) settings.shownPage;
        for (int i = 0; i < 50 && page.deviceInfo == null; i++) settle();
        assertEquals("aosp-1080p", page.deviceInfo.getJSONArray("profiles").getJSONObject(0).getString("id"));

        // What the picker hands on: the chosen picture.
        File picture = new File(settings.getCacheDir(), "logo.png");
        byte[] source = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4};
        Files.write(picture.toPath(), source);
        page.pickAnimation(Uri.fromFile(picture));
        settle();
        VoiceMembershipTest.tap(settings.getWindow().getDecorView(), "生成开机动画（本月免费）");
        for (int i = 0; i < 150 && DalroVoUtil.state != 9 && DalroVoUtil.state != 10; i++) settle();
        assertEquals(DalroVoUtil.statusText, 9, DalroVoUtil.state);

        File zip = new File(settings.getFilesDir(), "dalrovo/" + DalroVoUtil.errorText + ".zip");
        assertTrue(zip.isFile());
        try (ZipFile z = new ZipFile(zip)) {
            assertArrayEquals(source, z.getInputStream(z.getEntry("part0/00000.png")).readAllBytes());
        }
    }
}
