/*
 * Tests LyricCache through tasks run on the calling thread. LyricLoadTask reports a miss marker
 * until a saved lyric replaces it. BackgroundTask reports a per-key disabled flag until it is
 * turned off. Both tasks read the cache held by the app's LyricController.
 */
package app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.action.FlaggedValue;
import app.action.LyricController;
import app.action.LyricLoadTask;
import app.action.LyricResult;
import app.action.SongInfo;
import cn.elrerex.launcher.YecaiApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LyricCacheTest {

    /**
     * Runs the load task synchronously with a fixed title, artist and 269000 ms duration, so only
     * the cache key varies between lookups.
     */
    private static LyricResult lookup(LyricController lc, String key) {
        return (LyricResult) new LyricLoadTask(lc, lc.settings.current(), key, "晴天", "周杰伦", 269000L, null, null).run();
    }

    @Test
    public void aSavedLyricIsFoundAgainAndReplacesAMissMarker() {
        LyricController lc = ((YecaiApp) RuntimeEnvironment.getApplication()).manager;
        LyricCache cache = lc.lyricFetcher;
        cache.markMissing("k1", 2);
        // markMissing stores status 2 for the key; the lookup returns that status with no text.
        assertEquals(2, lookup(lc, "k1").status);
        assertNull(lookup(lc, "k1").text);

        cache.saveLyric("k1", "[00:01.00]故事的小黄花", new SongInfo(269000L, "晴天", "周杰伦", "h1"), true);
        LyricResult hit = lookup(lc, "k1");
        // After saveLyric the hit has status 0 and the saved text. checked mirrors the true flag
        // passed, and source is the last SongInfo field. The lyric label gains the suffix meaning
        // "picked by hand".
        assertEquals(0, hit.status);
        assertEquals("[00:01.00]故事的小黄花", hit.text);
        assertTrue(hit.checked);
        assertEquals("h1", hit.source);
        assertTrue(hit.lyric.endsWith(" · 手动选的"));
    }

    @Test
    public void aSongSwitchedOffIsReportedByTheLocalLookupUntilSwitchedOnAgain() throws Exception {
        LyricController lc = ((YecaiApp) RuntimeEnvironment.getApplication()).manager;
        lc.lyricFetcher.setDisabled("k2", true);
        // BackgroundTask's FlaggedValue.flag follows setDisabled for the key, true while disabled
        // and false once re-enabled.
        assertTrue(((FlaggedValue) new BackgroundTask(lc, "k2", "晴天", "周杰伦", 0).run()).flag);
        lc.lyricFetcher.setDisabled("k2", false);
        assertFalse(((FlaggedValue) new BackgroundTask(lc, "k2", "晴天", "周杰伦", 0).run()).flag);
    }
}
