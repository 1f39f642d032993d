/*
 * Round-trips the layout through a backup file, using a fake system document picker that is
 * registered in Robolectric's package manager. The test exports through the picker and reads the
 * written JSON. It then flips the ball lock on its own page, imports the same file through the
 * picker and confirms it. Finally it checks that both the rule engine's recipe and the ball page's
 * switch show the exported value again.
 */
package cn.elrerex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.elrerex.launcher.SettingsActivityTest.find;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * The text is the assertion message, so a missing view names itself; idling afterwards runs
     * what the click posted.
     */
    private static void tap(SettingsActivity a, String text) {
        View v = find(a.container, text);
        assertNotNull(text, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's document picker, as the head unit has it. */
    static void installDocumentPicker(SettingsActivity a) {
        // Without a component that has these filters, the page's create and open document intents
        // would resolve to no activity.
        ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(picker);
        for (String action : new String[]{Intent.ACTION_CREATE_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_OPENABLE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                // The wildcard type lets the filter match any MIME type the page asks for; the
                // checked exception cannot happen for it and is rethrown as a failure.
                filter.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new AssertionError(e);
            }
            shadowOf(a.getPackageManager()).addIntentFilterForActivity(picker, filter);
        }
    }

    @Test
    public void aLayoutExportedThroughThePickerAndImportedAgainRestoresAChangedSetting() throws Exception {
        SettingsActivity a = AccountServicesTest.open("backup");
        installDocumentPicker(a);
        ShadowActivity shadow = shadowOf(a);
        // The file in the app's files directory plays the document the picker returns, as a file
        // URI.
        File doc = new File(a.getFilesDir(), "野菜存档.json");
        Uri docUri = Uri.fromFile(doc);
        assertNotNull(find(a.container, "恢复出厂配置"));

        // Export: the picker is asked for a new document, and the layout is written into the one it gives.
        tap(a, "导出存档文件");
        // The export asks for a result, and the test answers it with that URI as if the user had
        // chosen the file.
        ShadowActivity.IntentForResult create = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        shadow.receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(docUri));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(doc.toPath()), StandardCharsets.UTF_8));
        // At export the ball lock is off, which gives the later change something to undo.
        assertFalse(saved.getJSONObject("ball").getBoolean("lock"));

        // A setting changes on its own page.
        a.openFromIntent(new Intent().putExtra("category", "ball"));
        shadowOf(Looper.getMainLooper()).idle();
        ((View) find(a.container, "锁定位置").getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(YecaiApp.instance.ruleEngine.getRecipe().ballLock);

        // Import: the system file manager is chosen, the same document comes back, and it is used.
        a.openFromIntent(new Intent().putExtra("category", "backup"));
        shadowOf(Looper.getMainLooper()).idle();
        tap(a, "从存档文件导入");
        // Item 1 of the import chooser is the file manager choice, which leads to the open
        // document request below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult open = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        shadow.receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(docUri));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm title quotes the file's name, which is taken from the returned URI.
        assertEquals("用《" + doc.getName() + "》？", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The lock is off again, so the imported file replaced the changed recipe.
        assertFalse(YecaiApp.instance.ruleEngine.getRecipe().ballLock);
        a.openFromIntent(new Intent().putExtra("category", "ball"));
        shadowOf(Looper.getMainLooper()).idle();
        // Reopening the ball page shows the restored value in its switch too.
        assertFalse(((Switch) find(a.container, "锁定位置")).isChecked());
    }
}
