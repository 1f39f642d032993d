/*
 * Tests BootAnimationProbe. readZipInfo reports a boot animation zip's entry count, storage
 * method, desc text and first frame size. PathCollector sorts strings found in binaries into
 * directories, full paths, bare names and data paths, which collectAnimationPaths turns into
 * ordered candidates. buildInfo's report keeps its shape when the device has nothing.
 */
package app.dalrovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BootAnimationProbeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * For a STORED entry, ZipOutputStream needs the size and CRC set before the data is written
     * and throws otherwise; deflated entries get both computed.
     */
    private static void add(ZipOutputStream zip, String name, byte[] data, boolean stored) throws Exception {
        ZipEntry e = new ZipEntry(name);
        if (stored) {
            CRC32 crc = new CRC32();
            crc.update(data);
            e.setMethod(ZipEntry.STORED);
            e.setSize(data.length);
            e.setCrc(crc.getValue());
        }
        zip.putNextEntry(e);
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * Builds desc.txt, a one-byte top-level cover.png and a 48×20 PNG frame under part0 with an
     * upper-case extension, followed by any extra one-byte entries.
     */
    private File zip(String name, boolean stored, String... extra) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(48, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        File f = tmp.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            add(out, "desc.txt", "1280 720 30\np 1 0 part0\n".getBytes(StandardCharsets.UTF_8), stored);
            add(out, "cover.png", new byte[]{1}, stored); // top level: not a frame
            add(out, "part0/00001.PNG", png.toByteArray(), stored);
            for (String n : extra) add(out, n, new byte[]{0}, stored);
        }
        return f;
    }

    @Test
    public void zipInfoGivesDescFrameSizeAndStorage() throws Exception {
        // Worked: entries counts all 3, stored holds because every entry is stored, and frame_ext
        // comes out lower case from ".PNG". The frame's 48×20 size is read from the image itself,
        // while the cover is skipped.
        JSONObject info = BootAnimationProbe.readZipInfo(zip("a.zip", true).getPath());
        assertEquals(3, info.getInt("entries"));
        assertTrue(info.getBoolean("stored"));
        assertFalse(info.getBoolean("video"));
        assertEquals("1280 720 30\np 1 0 part0\n", info.getString("desc"));
        assertEquals("png", info.getString("frame_ext"));
        assertEquals(48, info.getInt("frame_w"));
        assertEquals(20, info.getInt("frame_h"));

        // The videodesc.txt entry turns video on, and deflated entries make stored false.
        JSONObject deflated = BootAnimationProbe.readZipInfo(zip("b.zip", false, "videodesc.txt").getPath());
        assertFalse(deflated.getBoolean("stored"));
        assertTrue(deflated.getBoolean("video"));
        // Not a zip: an empty answer, no exception.
        assertEquals(0, BootAnimationProbe.readZipInfo(tmp.newFile("c.zip").getPath()).length());
    }

    @Test
    public void binaryStringsAreSortedIntoDirsPathsNamesAndDataPaths() {
        PathCollector c = new PathCollector(0);
        // NUL-separated strings. Worked: "/system/media/bootanimation.zip" gives a directory and a
        // full path, and "/product/media" gives a directory with a trailing slash. Bare file names
        // go to resNames and the /data file to dataPaths. "/data/misc/other", "abc" and the vendor
        // x.zip are dropped, and null input adds nothing.
        byte[] bin = ("\0/system/media/bootanimation.zip\0/product/media\0/bootanimation-dark.zip\0"
                + "bootanimation.zip\0/data/local/bootanim/bootanimation.zip\0/data/misc/other\0abc\0/vendor/etc/x.zip")
                .getBytes(StandardCharsets.US_ASCII);
        c.addFromBinary(bin);
        c.addFromBinary(null);
        assertEquals(Arrays.asList("/system/media/", "/product/media/"), new ArrayList<>(c.dirs));
        assertEquals(List.of("/system/media/bootanimation.zip"), new ArrayList<>(c.fullPaths));
        assertEquals(Arrays.asList("bootanimation-dark.zip", "bootanimation.zip"), new ArrayList<>(c.resNames));
        assertEquals(List.of("/data/local/bootanim/bootanimation.zip"), new ArrayList<>(c.dataPaths));

        // Known paths first, then the rest; dark and shutdown variants never become candidates.
        assertEquals(Arrays.asList("/product/media/bootanimation.zip", "/system/media/bootanimation.zip"),
                BootAnimationProbe.collectAnimationPaths(c));
        // Nothing found in the binaries: every primary path, then the vendor ones.
        ArrayList<String> unknown = BootAnimationProbe.collectAnimationPaths(new PathCollector(0));
        // With nothing collected, the result is every primary path followed by every vendor path.
        assertEquals(BootAnimationProbe.PRIMARY_BOOT_ANIMATION_PATHS.length
                + BootAnimationProbe.VENDOR_BOOT_ANIMATION_PATHS.length, unknown.size());
        assertEquals(BootAnimationProbe.PRIMARY_BOOT_ANIMATION_PATHS[0], unknown.get(0));
    }

    @Test
    public void probeReportIsWholeWhenNothingIsFound() throws Exception {
        // Under Robolectric no animation is found, so live is empty and zip is an empty object,
        // while the display size and the root and data_writable keys are still present.
        JSONObject info = BootAnimationProbe.buildInfo(RuntimeEnvironment.getApplication());
        assertEquals(1, info.getInt("v"));
        assertEquals("", info.getString("live"));
        assertEquals(0, info.getJSONObject("zip").length());
        assertTrue(info.getJSONObject("display").getInt("w") > 0);
        assertTrue(info.has("root"));
        assertTrue(info.has("data_writable"));
    }
}
