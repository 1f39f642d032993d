/*
 * Checks the update rules: ChoiceState's version tests against the running build, the early
 * refusal in LauncherUtils.downloadUpdate, and ApkUpdater's URL and hash checks. The assertions
 * imply that the build under test has version code 130.
 */
package app.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApkUpdaterTest {

    /**
     * Fixes the URL and a 64-character lower-case hex hash, so that between cases only the version
     * code, minimum code and beta flag change.
     */
    private static ChoiceState info(long code, long min, boolean beta) {
        ChoiceState u = new ChoiceState();
        u.versionCode = code;
        u.minVersionCode = min;
        u.isBeta = beta;
        u.apkUrl = "https://update.example/app/qcom/yecai.apk";
        u.sha256 = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        return u;
    }

    @Test
    public void anUpdateThatIsNotNewerIsRefusedBeforeAnyDownload() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // Code 130 equals the build's, so the call must throw an IOException whose message
            // quotes both numbers. The missing cache "update" directory shows that the refusal
            // happens before any file is created.
            LauncherUtils.downloadUpdate(app, info(130, 0, false), null);
            fail();
        } catch (IOException e) {
            assertEquals("服务器上的版本不比本机新（130 ≤ 130），不安装", e.getMessage());
        }
        assertFalse(new File(app.getCacheDir(), "update").exists());
    }

    @Test
    public void versionRuleComparesWithThisBuildAndKeepsBetasOutOfTheReleaseChannel() {
        // Worked: 130 is not newer than the build's 130, and 131 counts as a valid release. A 131
        // beta is invalid for this channel. A minimum of 130 does not force the update, but a
        // minimum of 131 is above the build and does.
        assertFalse(info(130, 0, false).isNewer());
        assertTrue(info(131, 0, false).isValid());
        assertFalse(info(131, 0, true).isValid());
        assertFalse(info(131, 130, false).isForced());
        assertTrue(info(131, 131, false).isForced());
    }

    @Test
    public void downloadAddressesAndHashesAreChecked() throws Exception {
        ApkUpdater.checkDownloadUrl("https://update.example/a.apk");
        // A null URL, plain http and https with an empty host must each throw IOException.
        for (String url : new String[]{null, "http://update.example/a.apk", "https:///a.apk"}) {
            try {
                ApkUpdater.checkDownloadUrl(url);
                fail(url);
            } catch (IOException expected) {
            }
        }
        assertTrue(ApkUpdater.isValidSha256(info(1, 0, false).sha256));
        // The hash check is case sensitive: the same hash in upper case is rejected.
        assertFalse(ApkUpdater.isValidSha256(info(1, 0, false).sha256.toUpperCase()));
    }
}
