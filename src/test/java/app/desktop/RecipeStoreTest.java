/*
 * Tests RecipeStore (the app's ruleEngine): a LayoutConfig saved and then read back by a fresh
 * store, the handling of a corrupt, foreign or missing recipe.json, and how Rule and KeyBinding
 * parsing falls back, clamps and drops unknown values.
 */
package app.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.elrerex.launcher.YecaiApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecipeStoreTest {

    @Test
    public void aSavedRecipeIsReadBackWithItsSlotsDockAppsSettingsRulesAndKeyMaps() throws Exception {
        YecaiApp app = YecaiApp.instance;
        RecipeStore store = app.ruleEngine;
        LayoutConfig c = store.getRecipe();
        c.slots[0] = WidgetSpec.forPackage("com.example.nav");
        c.dockApps.clear();
        c.dockApps.add("com.example.music");
        c.dockApps.add("com.example.phone");
        c.ballLock = true;
        c.dim = 37;
        c.keyMaps.add(KeyBinding.fromJson(new JSONObject("{\"key\":87,\"long\":true,\"action\":\"home\",\"pass\":true}")));
        c.tasks.add(Rule.fromJson(new JSONObject("{\"trigger\":\"power_on\",\"action\":\"home\",\"delaySec\":3,"
                + "\"conds\":[{\"id\":\"weekdays\",\"param\":\"135\"}]}")));
        // The JSON is captured before saving, so the reloaded config can be compared field by
        // field and then as whole text.
        String saved = c.toJson().toString();
        store.save();

        // A new store on the same app reads the file rather than the in-memory config; the added
        // key map and rule were appended, so they come back last.
        LayoutConfig back = new RecipeStore(app, app.hub).getRecipe();
        assertEquals("com.example.nav", back.slots[0].pkg);
        assertEquals("[com.example.music, com.example.phone]", back.dockApps.toString());
        assertTrue(back.ballLock);
        assertEquals(37, back.dim);
        KeyBinding k = back.keyMaps.get(back.keyMaps.size() - 1);
        assertEquals(87, k.keyCode);
        assertTrue(k.longPress && k.pass);
        Rule r = back.tasks.get(back.tasks.size() - 1);
        assertEquals("power_on", r.trigger);
        assertEquals(3, r.delaySec);
        assertEquals("135", r.conds.get(0).label);
        assertEquals(saved, back.toJson().toString());
    }

    @Test
    public void aCorruptFileGivesTheDefaultLayoutAndIsKeptAMissingOneIsWritten() throws Exception {
        YecaiApp app = YecaiApp.instance;
        File f = new File(app.getFilesDir(), "recipe.json");
        // Worked with truncated JSON: the store falls back to the default layout and leaves the
        // broken file untouched.
        Files.write(f.toPath(), "{\"slots\": [".getBytes(StandardCharsets.UTF_8));
        LayoutConfig c = new RecipeStore(app, app.hub).getRecipe();
        assertNotNull(c);
        assertEquals(DesktopLayouts.createDefaultLayout(app.hub).toJson().toString(), c.toJson().toString());
        assertEquals("{\"slots\": [", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));

        // JSON that is not a save (no slots, no layout) is refused the same way.
        Files.write(f.toPath(), "{\"theme\":\"dark\"}".getBytes(StandardCharsets.UTF_8));
        assertNotNull(new RecipeStore(app, app.hub).getRecipe());
        assertEquals("{\"theme\":\"dark\"}", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));

        assertTrue(f.delete());
        // With the file gone, the store writes its default layout, which has slots.
        new RecipeStore(app, app.hub).getRecipe();
        assertTrue(f.exists());
        assertTrue(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).has("slots"));
    }

    @Test
    public void rulesAndKeyBindingsFallBackClampAndDropWhatTheyDoNotKnow() throws Exception {
        // Worked: the unknown trigger and action fall back to the first names, and 300 s is
        // clamped to 120. The number and the unknown id are dropped, leaving the weekdays and
        // music_idle conditions. Eight conditions are capped at 6.
        Rule r = Rule.fromJson(new JSONObject("{\"trigger\":\"nosuch\",\"action\":\"nosuch\",\"delaySec\":300,"
                + "\"conds\":[1,{\"id\":\"nosuch\"},{\"id\":\"weekdays\",\"param\":\"67\"},{\"id\":\"music_idle\"}]}"));
        assertEquals(Rule.triggerNames[0], r.trigger);
        assertEquals(Rule.actionNames[0], r.action);
        assertEquals(120, r.delaySec);
        assertEquals(2, r.conds.size());
        assertEquals("weekdays", r.conds.get(0).key);
        JSONArray many = new JSONArray();
        for (int i = 0; i < 8; i++) many.put(new JSONObject().put("id", "music_idle"));
        assertEquals(6, Rule.fromJson(new JSONObject().put("conds", many)).conds.size());

        // With key −3 and src "log", keyCode becomes 0, both flags come back false and the unknown
        // action becomes the first. The binding then has no trigger, and an unknown src becomes
        // "key".
        KeyBinding b = KeyBinding.fromJson(new JSONObject("{\"key\":-3,\"src\":\"log\",\"long\":true,\"pass\":true,\"action\":\"nosuch\"}"));
        assertEquals(0, b.keyCode);
        assertFalse(b.longPress || b.pass);
        assertEquals(KeyBinding.actionNames[0], b.action);
        assertFalse(b.hasTrigger());
        assertEquals("key", KeyBinding.fromJson(new JSONObject("{\"src\":\"nosuch\"}")).src);
    }
}
