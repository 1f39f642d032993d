package cn.elrerex.launcher;

import static org.junit.Assert.assertNotNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.StubServer;

/** The pet page's generation on the stand-in: a signed-in account without membership stops at the page's check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
public class PetGenerationTest {
    @Rule
    public final StubServer.Running stub = new StubServer.Running();

    @Test
    public void generationWithoutMembershipOffersMembershipInstead() throws Exception {
        AccountServicesTest.signIn("13800002222", "secret");
        SettingsActivity settings = AccountServicesTest.open("pet");
        assertNotNull(SettingsActivityTest.find(settings.getWindow().getDecorView(), "生成是会员功能：开通会员后每月送 1 次，再要 2.99 元一次"));
        assertNotNull(SettingsActivityTest.find(settings.getWindow().getDecorView(), "开通会员"));
    }
}
