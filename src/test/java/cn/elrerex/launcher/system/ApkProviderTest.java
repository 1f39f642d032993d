/*
 * Checks ApkProvider, which hands APK files to the system installer. The first test writes an APK
 * into the cache's update folder, calls installApk, and follows the uri of the started VIEW intent
 * back through the content resolver to check type, bytes, display name and size. The second test
 * writes files in and around the cache folders and checks that market/tool.apk is served. Loose,
 * wrong-folder, wrong-extension, escaped and missing paths are refused on both query and open.
 */
package cn.elrerex.launcher.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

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
public class ApkProviderTest {
    /**
     * File content for the tests; the checks need only its exact bytes and its length of 7.
     */
    private static final byte[] BODY = {'P', 'K', 3, 4, 1, 2, 3};

    /**
     * Creates dir if needed, writes BODY to the named file in it, and returns that file.
     */
    private static File put(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(BODY);
        }
        return f;
    }

    @Test
    public void installApkHandsTheInstallerAUriTheProviderServes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = put(new File(app.getCacheDir(), "update"), "yecai-131.apk");
        // For an existing APK in the update folder, installApk returns true and starts an
        // activity.
        assertTrue(ApkProvider.installApk(app, apk));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The intent must carry a read grant so the installer can open the uri.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = view.getData();
        ContentResolver cr = app.getContentResolver();
        assertEquals("application/vnd.android.package-archive", cr.getType(uri));
        // Left open: closing a ParcelFileDescriptor under Robolectric needs --add-opens java.base/java.io.
        InputStream in = cr.openInputStream(uri);
        assertArrayEquals(BODY, in.readAllBytes());
        // The query cursor's first row gives the file name and its 7-byte size.
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("yecai-131.apk", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(BODY.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void pathsOutsideTheTwoApkFoldersAreRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        put(new File(app.getCacheDir(), "market"), "tool.apk");
        put(app.getCacheDir(), "loose.apk");
        put(new File(app.getCacheDir(), "update"), "notes.txt");
        ContentResolver cr = app.getContentResolver();
        // The uris are built by hand, so each refused path reaches the provider exactly as
        // written.
        String base = "content://" + ApkProvider.AUTHORITY + "/";
        assertEquals("application/vnd.android.package-archive", cr.getType(Uri.parse(base + "market/tool.apk")));
        // In order: a file loose in the cache, a folder other than market or update, a file that
        // is not an APK, %2F decoding to a climb out of update, and a file that does not exist.
        for (String path : new String[]{"loose.apk", "files/tool.apk", "update/notes.txt",
                "update/..%2Floose.apk", "update/missing.apk"}) {
            Uri uri = Uri.parse(base + path);
            assertNull(path, cr.query(uri, null, null, null, null));
            try {
                cr.openInputStream(uri).close();
                fail(path);
            } catch (FileNotFoundException expected) {
            }
        }
        // A file that is not in a folder of its own has nothing to serve.
        assertTrue(!ApkProvider.installApk(app, new File(app.getCacheDir(), "update/missing.apk")));
    }
}
