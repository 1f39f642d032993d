/*
 * Tests SystemReport. collectEntries gathers eight ReportLine entries about the device, and
 * buildReport turns them into text lines. The text changes when a permission is granted. The
 * expected strings pin Robolectric's SDK 35 and both permissions initially denied.
 */
package app.sysinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dropbox.report.ReportLine;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SystemReportTest {

    @Test
    public void reportTextFollowsTheDeviceState() {
        Application app = RuntimeEnvironment.getApplication();
        String before = SystemReport.buildReport(app, SystemReport.collectEntries(app));
        // Starts with the OS version line and ends with a memory figure in MB.
        assertTrue(before, before.startsWith("系统：15（API 35） · "));
        // The mic line says it is not allowed, so voice can't be used; the location line says
        // weather can't follow the current city.
        assertTrue(before, before.contains("\n麦克风：没允许，语音用不了\n"));
        assertTrue(before, before.contains("\n定位：没允许，天气按不了所在城市\n"));
        assertTrue(before, before.endsWith(" MB\n"));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ArrayList lines = SystemReport.collectEntries(app);
        // Eight entries, with the microphone at index 4.
        assertEquals(8, lines.size());
        ReportLine mic = (ReportLine) lines.get(4);
        assertEquals("麦克风", mic.tag);
        assertEquals(0, mic.timestamp); // the level: fine
        // After the grant the mic line reads "allowed".
        assertTrue(SystemReport.buildReport(app, lines).contains("\n麦克风：已允许\n"));
    }
}
