/*
 * Tests the settings activity's pages, search and a permission flow, and provides the find helper
 * that other test classes import. Each test opens a page through AccountServicesTest.open and acts
 * on a row by clicking the parent of the found label or switch. It then drains the main looper and
 * checks either the recipe held by the app's rule engine or the activity's current key, title and
 * rows.
 */
package cn.elrerex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.elrerex.launcher.AccountServicesTest.open;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import app.desktop.RecipeStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** The view showing this text (or, for an input, this hint; a switch by its description). */
    public static View find(View v, String text) {
        // A switch matches only by its content description and stops the search on that branch,
        // because a Switch is also a TextView and would otherwise be compared by its text.
        if (v instanceof Switch) return text.equals(String.valueOf(v.getContentDescription())) ? v : null;
        // An input matches by its hint; if the hint differs, it still falls through to the text
        // comparison below.
        if (v instanceof EditText && text.equals(String.valueOf(((EditText) v).getHint()))) return v;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        return null;
    }

    @Test
    public void aSettingChangedOnItsPageIsSavedInTheRecipeAndReadBackAfterAReload() {
        SettingsActivity a = open("ball");
        assertEquals("悬浮球", a.titleView.getText().toString());
        assertFalse(YecaiApp.instance.ruleEngine.getRecipe().ballLock);
        Switch lock = (Switch) find(a.container, "锁定位置");
        ((View) lock.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lock.isChecked());

        // A fresh RecipeStore built on the same app and hub reads the recipe again, showing the
        // change reached storage and not only the in-memory copy.
        RecipeStore reloaded = new RecipeStore(YecaiApp.instance, YecaiApp.instance.hub);
        assertTrue(reloaded.getRecipe().ballLock);
    }

    @Test
    public void theCoverSpinSwitchShowsTheSettingAndATapTurnsItOff() {
        // The test relies on cover spin starting out on.
        assertTrue(YecaiApp.instance.ruleEngine.getRecipe().coverSpin);
        Switch spin = (Switch) find(open("widget").container, "封面旋转");
        assertTrue(spin.isChecked());
        ((View) spin.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(YecaiApp.instance.ruleEngine.getRecipe().coverSpin);
    }

    @Test
    public void everyPageAndSectionOpensFromTheCategoryExtraAndBuildsItsRows() {
        SettingsActivity a = open(null);
        assertEquals("acct", a.currentTitle);
        // Every key in KEYS must open as itself, with the title taken from column 0 of that key's
        // row in pageTable.
        for (String page : SettingsActivity.KEYS) {
            a.openFromIntent(new Intent().putExtra("category", page));
            assertEquals(page, a.currentKey);
            assertEquals(SettingsActivity.pageTable[SettingsActivity.pageIndex(page)][0], a.currentTitle);
        }
        // Each section id must become the current title, have a page object, show its resolved
        // label as the title, build at least one row, and show no placeholder row.
        for (String section : SettingsActivity.sectionIds) {
            a.openFromIntent(new Intent().putExtra("category", section));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(section, a.currentTitle);
            assertNotNull(section, a.pageFor(section));
            assertEquals(SettingsActivity.resolveLabel(section), a.titleView.getText().toString());
            assertTrue(section, a.container.getChildCount() > 0);
            assertEquals(section, null, find(a.container, "这一版没有这一项"));
        }
        // An unknown category falls back to the account page.
        a.openFromIntent(new Intent().putExtra("category", "nosuch"));
        assertEquals("account", a.currentKey);
    }

    @Test
    public void theSearchBoxListsAMatchingSettingAndOpensItsSection() {
        SettingsActivity a = open("acct");
        a.searchBox.setText("锁定位置");
        // The result row is searched right after setText with no looper drain, so the results must
        // be built at once.
        View hit = find(a.container, "悬浮球 · 悬浮球");
        assertNotNull(hit);
        hit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ball", a.currentTitle);
        // Opening a hit clears the query.
        assertEquals("", a.searchQuery);
        assertNotNull(find(a.container, "锁定位置"));

        a.searchBox.setText("没有这种设置");
        assertNotNull(find(a.container, "没找到「没有这种设置」"));
    }

    @Test
    public void aPictureAddedOnTheWallpaperPageGoesOnOnceTheMediaPermissionIsGiven() throws Exception {
        SettingsActivity a = open("wall");
        HomeSettingsTest.tap(a.container, "添加");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // 31 is the request code the wallpaper page uses for this request, and the same code is
        // passed back below.
        assertEquals(31, asked.requestCode);
        // The user allows it, and Android hands the result back.
        shadowOf(a.getApplication()).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, which equals PERMISSION_GRANTED for every requested
        // permission.
        a.onRequestPermissionsResult(31, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // The pick goes on: the built-in browser looks for pictures and says it found none.
        AccountServicesTest.await(() -> "选图片".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }
}
