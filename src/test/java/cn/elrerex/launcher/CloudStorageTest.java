package cn.elrerex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

/** The account's cloud on the stand-in: feedback sent from the about page. */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static SettingsActivity open(String category) {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("category", category)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    private static View find(View root, String text) {
        for (TextView v : all(root, TextView.class, new ArrayList<>()))
            if (text.equals(v.getText().toString())) return v;
        return null;
    }

    /** Waits for the download thread's answer to land on the main looper. */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void feedbackWithDiagnosticsFromTheAboutPageIsReceived() throws Exception {
        SettingsActivity a = open("about");
        find(a.getWindow().getDecorView(), "建议与反馈").performClick();
        AlertDialog form = dialog();
        List<EditText> inputs = all(form.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        inputs.get(0).setText("歌词有时不显示");
        inputs.get(1).setText("微信 yecai");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !server.storage.feedback.isEmpty());
        JSONObject got = server.storage.feedback.get(0);
        assertEquals("歌词有时不显示", got.getString("text"));
        assertEquals("微信 yecai", got.getString("contact"));
        assertTrue(got.getString("diag").contains("布局："));
        assertNotNull(got.getString("version_name"));
    }
}
