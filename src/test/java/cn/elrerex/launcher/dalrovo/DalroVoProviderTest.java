/*
 * Checks the app's content provider at the package name plus .dalrovo. A zip in the dalrovo folder
 * under the files dir is served with the zip type and its exact bytes. An escaped path to another
 * zip, a path with an extra folder and a missing file each get no query cursor and a
 * FileNotFoundException on open. The test runs under a plain Application, so the app's own
 * application class is not created.
 */
package cn.elrerex.launcher.dalrovo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DalroVoProviderTest {

    @Test
    public void theFinishedZipIsServedToTheInstallerAndNothingElse() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "dalrovo");
        dir.mkdirs();
        // Four bytes whose only role is to be compared for exact equality after the read.
        byte[] body = {'P', 'K', 5, 6};
        try (FileOutputStream out = new FileOutputStream(new File(dir, "job_42.zip"))) {
            out.write(body);
        }
        // A second zip outside the dalrovo folder, the target of the escape attempt below.
        new File(app.getFilesDir(), "other.zip").createNewFile();
        // The uri SettingsClickListener4 builds for the installer.
        Uri uri = new Uri.Builder().scheme("content").authority(app.getPackageName() + ".dalrovo")
                .appendPath("job_42.zip").build();
        ContentResolver cr = app.getContentResolver();
        assertEquals("application/zip", cr.getType(uri));
        // Left open: closing a ParcelFileDescriptor under Robolectric needs --add-opens java.base/java.io.
        InputStream in = cr.openInputStream(uri);
        assertArrayEquals(body, in.readAllBytes());
        String base = "content://" + app.getPackageName() + ".dalrovo/";
        // %2F is an encoded slash, so ..%2Fother.zip reaches the provider as one path segment that
        // decodes to a parent-folder path.
        for (String path : new String[]{"..%2Fother.zip", "dalrovo/job_42.zip", "missing.zip"}) {
            Uri bad = Uri.parse(base + path);
            if (!path.equals("missing.zip")) assertNull(path, cr.getType(bad)); // the type goes by the name
            assertNull(path, cr.query(bad, null, null, null, null));
            try {
                // Reaching fail means the provider opened a path it should have refused.
                cr.openInputStream(bad).close();
                fail(path);
            } catch (FileNotFoundException expected) {
            }
        }
    }
}
