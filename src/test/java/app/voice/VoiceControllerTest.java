/*
 * Tests VoiceController and CommandIndex. The index maps spoken phrases to Utterance entries built
 * from installed app names, saved destinations and built-in commands. The controller acts on the
 * entry at currentIndex when an utterance finishes. The first test drives it through its fields
 * directly instead of through a real recogniser.
 */
package app.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.engine.CardEngineTest;
import cn.elrerex.launcher.YecaiApp;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceControllerTest {

    /**
     * Wraps the varargs in a mutable ArrayList, the list type buildCommandIndex takes.
     */
    private static ArrayList<String[]> list(String[]... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    @Test
    public void aRecognisedOpenCommandStartsThatApp() {
        YecaiApp app = (YecaiApp) RuntimeEnvironment.getApplication();
        ComponentName wechat = CardEngineTest.install(app, "com.tencent.mm");

        VoiceController vc = VoiceController.getInstance(app);
        // The voice engine answers with the index of the phrase it heard in the index's phrase list.
        vc.commandIndex = CommandIndex.buildCommandIndex(list(new String[]{"com.tencent.mm", "微信"}), null);
        // Selects the "open" + app-name phrase as if the engine had heard it.
        vc.currentIndex = ((ArrayList<?>) vc.commandIndex.phrases).indexOf("打开微信");
        // State 3 is the state in which finishUtterance acts on currentIndex.
        vc.state = 3;
        vc.finishUtterance();
        // The launch is posted, so the main looper must run before checking.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(wechat, started.getComponent());
    }

    @Test
    public void theIndexKeepsSavedDestinationsBeforeFallbacksAndOnlyHanAppNames() {
        CommandIndex ci = CommandIndex.buildCommandIndex(
                list(new String[]{"a", "微信"}, new String[]{"b", "QQ音乐"}, new String[]{"c", "地"}, new String[]{"d", " 高德地图 "}),
                list(new String[]{"家", "上海市人民广场"}, new String[]{"超市", ""}));
        ArrayList<?> phrases = (ArrayList<?>) ci.phrases;
        ArrayList<?> entries = (ArrayList<?>) ci.entries;
        Utterance home = (Utterance) entries.get(phrases.indexOf("回家"));
        // "Go home" uses the saved address as a navigation entry.
        assertEquals("@nav", home.type);
        assertEquals("上海市人民广场", home.detail);
        // "Go to the company" has no saved entry and falls back to the map command.
        assertEquals("map_go_company", ((Utterance) entries.get(phrases.indexOf("去公司"))).type);
        // A destination with an empty address gets no phrase.
        assertFalse(phrases.contains("去超市"));
        assertTrue(phrases.contains("打开微信"));
        assertTrue(phrases.contains("打开高德地图"));
        assertFalse(phrases.contains("打开QQ音乐"));
        assertFalse(phrases.contains("打开地"));
        // The built-in "skip song" phrase maps to music_next.
        assertEquals("music_next", ((Utterance) entries.get(phrases.indexOf("切歌"))).type);
    }
}
