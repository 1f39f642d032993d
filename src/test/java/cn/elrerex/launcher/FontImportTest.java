/*
 * Checks the font import on the lyric-style settings page when all-files access is missing. The
 * tap first asks the user, and confirming sends an intent whose action names ALL_FILES_ACCESS. The
 * pause/resume pair then stands for returning from that system page with access granted, after
 * which a new dialog opens for choosing the font. allFilesAccess switches the app-op between
 * denied and allowed for this process's uid and package.
 */
package cn.elrerex.launcher;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import app.settings.ImagePicker;

@RunWith(RobolectricTestRunner.class)
public class FontImportTest {

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app-op for this uid and package; the settings code reads
     * this as the all-files access state.
     */
    private static void allFilesAccess(SettingsActivity a, int mode) {
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), a.getPackageName(), mode);
    }

    @Test
    public void aFontImportGoesOnAfterAllFilesAccessIsGiven() {
        // The "category" extra selects which settings page opens, here lyricstyle.
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("category", "lyricstyle")).setup();
        SettingsActivity settings = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Adds an external storage directory, so the import has external storage to browse.
        ShadowEnvironment.addExternalDir("sdcard");
        // MODE_ERRORED means access is denied, so the tap must ask before going on.
        allFilesAccess(settings, AppOpsManager.MODE_ERRORED);
        HomeSettingsTest.tap(settings.container, "导入字体");
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(settings).getNextStartedActivity().getAction().contains("ALL_FILES_ACCESS"));

        // Back from the system page with the access given: the file browser opens for the font.
        allFilesAccess(settings, AppOpsManager.MODE_ALLOWED);
        // A pause followed by a resume replays coming back from the system page; by then access is
        // already MODE_ALLOWED.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // No pending image-picker request is left over once the import carries on.
        assertNull(ImagePicker.pendingRequest);
        // A different dialog from the permission question is the latest, and it is showing.
        assertNotSame(ask, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
