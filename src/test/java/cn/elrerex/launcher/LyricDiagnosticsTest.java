package cn.elrerex.launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.settings.AboutSettingsPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LyricDiagnosticsTest {

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        return null;
    }

    @Test
    public void theLyricProbeWithNothingPlayingSaysNoneRatherThanNull() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("category", "about")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Six quick taps on the version row open the diagnostics.
        for (int i = 0; i < 6; i++) {
            ((View) find(a.getWindow().getDecorView(), "版本").getParent()).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        String probe = a.getPage(AboutSettingsPage.class).diagText.getText().toString();
        assertTrue(probe, probe.contains("\n歌词：无") && !probe.contains("null"));
    }
}
