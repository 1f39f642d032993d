package cn.elrerex.launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

/** The pet page's generation on the stand-in: a signed-in account without membership stops at the page's check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class PetGenerationTest {
    @Rule
    public final StubServer.Running stub = new StubServer.Running();

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void generationWithoutMembershipOffersMembershipInstead() throws Exception {
        AccountServicesTest.signIn("13800002222", "secret");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("category", "pet")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collect(settings.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("生成是会员功能：开通会员后每月送 1 次，再要 2.99 元一次"));
        assertTrue(texts.contains("开通会员"));
    }
}
