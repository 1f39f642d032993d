/*
 * Tests rule firing through TriggerHub. setRule swaps the recipe's whole task list through the
 * RecipeStore, which also updates TriggerHub.enabledEvents. Broadcasts or direct dispatches are
 * then mapped to events. Conditions, the enabled flag, delays and a state re-check decide whether
 * the rule's action starts HomeActivity, which the test reads from the shadow application after
 * idling the main looper. The static headsetState and lastAccState are set by hand so that
 * outcomes do not hinge on earlier broadcasts.
 */
package app.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.desktop.LayoutConfig;
import app.desktop.Rule;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;

import java.time.Duration;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TriggerHubTest {

    /** Today as the rules count it: Monday 1 .. Sunday 7. */
    private static String today() {
        // Calendar numbers Sunday 1 to Saturday 7. Worked: Sunday maps to 7, Monday 2 maps to 1
        // and Saturday 7 maps to 6.
        int d = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        return Integer.toString(d == Calendar.SUNDAY ? 7 : d - 1);
    }

    /**
     * Replaces every task with one parsed rule. Writing the recipe back through setRecipe is what
     * refreshes the enabled events checked at the next assert.
     */
    private static void setRule(String json) throws Exception {
        YecaiApp app = YecaiApp.instance;
        LayoutConfig c = app.ruleEngine.getRecipe();
        c.tasks.clear();
        c.tasks.add(Rule.fromJson(new JSONObject(json)));
        app.ruleEngine.setRecipe(c);
    }

    /**
     * Idles first so any posted firing runs, then pops one started activity; null means that
     * nothing started.
     */
    private static Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(YecaiApp.instance).getNextStartedActivity();
    }

    @Test
    public void aRuleFiresItsActionWhenItsConditionHoldsAndNotOtherwise() throws Exception {
        YecaiApp app = YecaiApp.instance;
        // Any weekday other than today, so the same rule can be made to fail only on its
        // condition.
        String otherDay = today().equals("1") ? "2" : "1";
        setRule("{\"trigger\":\"power_on\",\"action\":\"home\",\"conds\":[{\"id\":\"weekdays\",\"param\":\"" + today() + "\"}]}");
        assertTrue(TriggerHub.enabledEvents.contains("power_on"));
        // Drains activities started earlier so that the next check sees only what this broadcast
        // causes.
        while (shadowOf(YecaiApp.instance).getNextStartedActivity() != null) { }

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Intent started = nextStarted();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());

        setRule("{\"trigger\":\"power_on\",\"action\":\"home\",\"conds\":[{\"id\":\"weekdays\",\"param\":\"" + otherDay + "\"}]}");
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertNull(nextStarted());

        // A disabled rule, or one for another trigger, does not fire either.
        setRule("{\"trigger\":\"power_on\",\"action\":\"home\",\"enabled\":false}");
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertNull(nextStarted());
        setRule("{\"trigger\":\"power_off\",\"action\":\"home\"}");
        // Once the only rule listens for power_off, power_on leaves the enabled set and firing it
        // directly starts nothing.
        assertFalse(TriggerHub.enabledEvents.contains("power_on"));
        TriggerHub.fireEvent("power_on", "");
        assertNull(nextStarted());
    }

    @Test
    public void aDelayedRuleWaitsAndAStateTriggerIsCheckedAgainWhenItRuns() throws Exception {
        setRule("{\"trigger\":\"headset_on\",\"action\":\"home\",\"delaySec\":3}");
        // The sticky broadcast sets the state the delayed rule re-reads when it comes due; after 2
        // s nothing has started, and after 4 s in total the 3 s delay has passed.
        TriggerHub.headsetState = 0;
        YecaiApp.instance.sendStickyBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1));
        TriggerHub.dispatchBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1), false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(YecaiApp.instance).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(HomeActivity.class.getName(), shadowOf(YecaiApp.instance).getNextStartedActivity().getComponent().getClassName());

        // Unplugged again before the delay is over: the rule is skipped when it comes due.
        TriggerHub.dispatchBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 0), false);
        // The plug is replayed, but the sticky state is set to unplugged before the delay ends, so
        // the re-check fails.
        TriggerHub.dispatchBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1), false);
        YecaiApp.instance.sendStickyBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(YecaiApp.instance).getNextStartedActivity());
    }

    @Test
    public void stickyAndRepeatedBroadcastsDoNotFire() throws Exception {
        setRule("{\"trigger\":\"headset_on\",\"action\":\"home\"}");
        TriggerHub.headsetState = -1;
        // A sticky dispatch only records state 1 without firing; the following live one carries
        // the same state, so it counts as no change and fires nothing either.
        TriggerHub.dispatchBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1), true);
        assertNull(nextStarted());
        assertEquals(1, TriggerHub.headsetState);
        TriggerHub.dispatchBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1), false);
        assertNull(nextStarted());

        setRule("{\"trigger\":\"fyt_wake\",\"action\":\"home\"}");
        TriggerHub.lastAccState = -1;
        // The first ACC-on fires fyt_wake; a second ACC-on from another source finds the state
        // already on. An unrelated action does nothing.
        TriggerHub.dispatchBroadcast(new Intent("com.fyt.boot.ACCON"), false);
        assertTrue(nextStarted() != null);
        TriggerHub.dispatchBroadcast(new Intent("com.glsx.boot.ACCON"), false);
        assertNull(nextStarted());
        TriggerHub.dispatchBroadcast(new Intent("com.syu.ms"), false);
        assertNull(nextStarted());
    }
}
