/*
 * Exercises AmapSearchReceiver, which waits for the map app's SEND broadcasts after a spoken place
 * search and, when a search result (KEY_TYPE 10042) holds a usable place, broadcasts a guidance
 * command back to the map package. Each test registers a receiver the way the launcher does and
 * delivers broadcasts through the application. It then idles the main looper so onReceive and
 * posted runnables run. Finally it checks the receiver's responded and finished flags and the
 * broadcasts recorded by the shadow application.
 */
package app.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import cn.elrerex.launcher.YecaiApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmapSearchReceiverTest {

    /**
     * The shadow keeps every broadcast the app sent, including the SEND ones the test itself
     * fires, so filtering on the receive action leaves only the commands aimed at the map.
     */
    private static List<Intent> sentToAmap(YecaiApp app) {
        List<Intent> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("AUTONAVI_STANDARD_BROADCAST_RECV".equals(i.getAction())) out.add(i);
        }
        return out;
    }

    /** Registers the receiver as MapLaunchHelper.navigateWithCallback does for the car edition of Amap. */
    private static AmapSearchReceiver register(YecaiApp app, String spoken) {
        AmapSearchReceiver r = new AmapSearchReceiver(app, "com.autonavi.amapauto", spoken, new RouteTarget(0, false, null));
        MapLaunchHelper.registerReceiverCompat(app, r, new IntentFilter("AUTONAVI_STANDARD_BROADCAST_SEND"), true);
        // Posting the receiver itself 15 s ahead arms its timeout; the second test idles 16 s so
        // this runnable runs and marks the receiver finished.
        r.h.postDelayed(r, 15000L);
        return r;
    }

    @Test
    public void amapsSearchResultStartsGuidanceToTheOnlyPlace() {
        YecaiApp app = (YecaiApp) RuntimeEnvironment.getApplication();
        AmapSearchReceiver r = register(app, "人民广场");
        // A single-place result: the test expects exactly one command back, KEY_TYPE 10038, with
        // the place name and both coordinates carried over unchanged.
        app.sendBroadcast(new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("KEY_TYPE", 10042)
                .putExtra("EXTRA_RESULT", "{\"poi_list\":[{\"name\":\"人民广场\",\"address\":\"黄浦区\","
                        + "\"latitude\":31.23,\"longitude\":121.47,\"distance\":1200}]}"));
        // Robolectric queues broadcast delivery on the main looper, so without idling onReceive
        // would not have run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(r.responded);
        List<Intent> sent = sentToAmap(app);
        assertEquals(1, sent.size());
        Intent go = sent.get(0);
        assertEquals("com.autonavi.amapauto", go.getPackage());
        assertEquals(10038, go.getIntExtra("KEY_TYPE", 0));
        assertEquals("人民广场", go.getStringExtra("POINAME"));
        assertEquals(31.23, go.getDoubleExtra("LAT", 0), 1e-9);
        assertEquals(121.47, go.getDoubleExtra("LON", 0), 1e-9);
    }

    @Test
    public void otherBroadcastsWaitAndUnusableResultsOrTheTimeoutStartNothing() {
        YecaiApp app = (YecaiApp) RuntimeEnvironment.getApplication();
        AmapSearchReceiver r = register(app, "人民广场");
        // KEY_TYPE 10001 is not a search result, so the receiver keeps waiting and responded stays
        // false.
        app.sendBroadcast(new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("KEY_TYPE", 10001));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(r.responded);
        // Entry coordinates outside China fall back to the plain ones; a place outside China is dropped.
        app.sendBroadcast(new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("KEY_TYPE", "10042")
                .putExtra("EXTRA_RESULT", "[{\"name\":\"巴黎\",\"latitude\":48.85,\"longitude\":2.35}]"));
        // Here the type arrives as the string "10042" and the result as a bare JSON array; the
        // receiver still handles it and finishes, yet sends nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(r.finished);
        assertTrue(sentToAmap(app).isEmpty());

        // No result arrives before the 16 s idle passes the 15 s timeout, so the receiver finishes
        // unanswered, and a result sent afterwards produces no command.
        AmapSearchReceiver late = register(app, "外滩");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
        assertTrue(late.finished);
        assertFalse(late.responded);
        app.sendBroadcast(new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("KEY_TYPE", 10042)
                .putExtra("EXTRA_RESULT", "[{\"name\":\"外滩\",\"latitude\":31.24,\"longitude\":121.49}]"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sentToAmap(app).isEmpty());
    }
}
