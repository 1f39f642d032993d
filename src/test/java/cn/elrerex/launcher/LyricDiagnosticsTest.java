/*
 * Opens the about page, taps the version row six times to show the diagnostics text, and checks
 * that with no player its lyric line reads 无 and that the word null appears nowhere in the text.
 */
package cn.elrerex.launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.elrerex.launcher.SettingsActivityTest.find;

import android.os.Looper;
import android.view.View;

import app.settings.AboutSettingsPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LyricDiagnosticsTest {

    @Test
    public void theLyricProbeWithNothingPlayingSaysNoneRatherThanNull() {
        SettingsActivity a = AccountServicesTest.open("about");
        // Six quick taps on the version row open the diagnostics.
        for (int i = 0; i < 6; i++) {
            ((View) find(a.getWindow().getDecorView(), "版本").getParent()).performClick();
            // Drains the main looper after each click, so whatever that tap posted runs before the
            // next tap arrives.
            shadowOf(Looper.getMainLooper()).idle();
        }
        String probe = a.getPage(AboutSettingsPage.class).diagText.getText().toString();
        // The probe text is also the failure message, so a failed run prints exactly what the page
        // showed.
        assertTrue(probe, probe.contains("\n歌词：无") && !probe.contains("null"));
    }
}
