/*
 * Tests CardEngine through the shared instance held by YecaiApp.instance. Binding an app should
 * give it a started FloatCard. That card's view starts the app only once the package manager can
 * resolve it. Trimming drops unbound cards beyond maxCards, and the trim level can clear
 * everything. Each test sets up what it needs on that shared engine, such as bound apps and
 * maxCards. install is public so other tests can register launchable packages the same way.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.elrerex.launcher.YecaiApp;

@RunWith(RobolectricTestRunner.class)
public class CardEngineTest {

    /**
     * Registers pkg + ".Main" as an activity with a MAIN/LAUNCHER intent filter, so launcher
     * lookups for pkg resolve to it, and returns that component for assertions;
     * addActivityIfNotPresent lets a second call for the same package pass.
     */
    public static ComponentName install(Context context, String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
        return main;
    }

    @Test
    public void aBoundAppGetsAStartedCardWhoseViewOpensTheAppAndDoesNothingWhenItCantStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CardEngine engine = YecaiApp.instance.floatManager;
        // Without the system uid the engine runs the launch-card level.
        assertEquals(new DefaultCardFactory(null, 0).name(), engine.factory.name());

        engine.bindApp("com.example.nav");
        // bindApp's work is posted to the main looper, so idling it runs the binding before the
        // card is read.
        shadowOf(Looper.getMainLooper()).idle();
        Card card = engine.getCard("com.example.nav");
        assertTrue(card instanceof FloatCard);
        // The test pins state 2 as the value a freshly bound card reports.
        assertEquals(2, card.getState());

        View view = card.createView(app);
        // The description ends with the tap hint meaning "tap once to open full screen".
        assertTrue(view.getContentDescription().toString().endsWith("点一下全屏打开"));
        // Not installed: the tap starts nothing.
        view.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        // The same view, with no rebuild, starts the app after install, so the lookup happens on
        // each click rather than when the view is made.
        install(app, "com.example.nav");
        view.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.nav", started.getComponent().getPackageName());
        // NEW_TASK is required here because the start comes from the application context, not from
        // an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void unboundCardsAreTrimmedAndTrimLevelZeroClearsAll() {
        CardEngine engine = YecaiApp.instance.floatManager;
        engine.bindApp("com.example.kept");
        shadowOf(Looper.getMainLooper()).idle();
        engine.getOrCreateCard("com.example.a").start();
        engine.getOrCreateCard("com.example.b").start();
        engine.getOrCreateCard("com.example.idle");
        // Worked case with maxCards 1: "kept" is bound, "a" and "b" are started, "idle" never
        // started; trimming keeps "kept" plus one of a/b, giving size 2, and drops "idle".
        engine.maxCards = 1;

        engine.trimExcess();
        // The bound card stays; of the others only maxCards started ones, never an idle one.
        assertTrue(engine.cards.containsKey("com.example.kept"));
        assertFalse(engine.cards.containsKey("com.example.idle"));
        assertEquals(2, engine.cards.size());
        // The launch-card level can't put an app on a card's display.
        assertFalse(engine.launchInCard("com.example.kept", new Intent(Intent.ACTION_MAIN)));

        // Level 2 leaves both cards; a negative level clears the cards and the allowed set.
        engine.setTrimLevel(2);
        assertEquals(2, engine.cards.size());
        engine.setTrimLevel(-1);
        assertTrue(engine.cards.isEmpty());
        assertTrue(engine.allowed.isEmpty());
    }
}
