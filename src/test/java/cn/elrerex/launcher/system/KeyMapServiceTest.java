/*
 * Tests the accessibility key-mapping service against bindings written into the shared recipe. Key
 * 87 is a plain home binding, 88 is a long-press home binding and 89 is disabled. A mapped key's
 * down and up events are both consumed, but a plain binding fires only on release. A long binding
 * fires after the long-press timeout while the key is held, and a quick tap of it fires nothing.
 * Unmapped keys, and every key while the app is not initialized, return false so the system
 * handles them. A static remoteHandler, when set, takes every key, including unmapped ones.
 */
package cn.elrerex.launcher.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import app.desktop.KeyBinding;
import app.desktop.LayoutConfig;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.YecaiApp;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyMapServiceTest {
    /**
     * Rebuilt before each test so that it reads that test's bindings.
     */
    private KeyMapService service;

    @Before
    public void setUp() throws Exception {
        LayoutConfig c = YecaiApp.instance.ruleEngine.getRecipe();
        // Clearing first keeps bindings from other tests out of the three below.
        c.keyMaps.clear();
        c.keyMaps.add(KeyBinding.fromJson(new JSONObject("{\"key\":87,\"action\":\"home\"}")));
        c.keyMaps.add(KeyBinding.fromJson(new JSONObject("{\"key\":88,\"long\":true,\"action\":\"home\"}")));
        c.keyMaps.add(KeyBinding.fromJson(new JSONObject("{\"key\":89,\"action\":\"home\",\"enabled\":false}")));
        // Writing the recipe back is what makes the service see the new list.
        YecaiApp.instance.ruleEngine.setRecipe(c);
        service = Robolectric.setupService(KeyMapService.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Drains any activity starts left by app setup or earlier tests, so started() later sees
        // only starts caused by the key events.
        while (shadowOf(YecaiApp.instance).getNextStartedActivity() != null) { }
    }

    /**
     * Returns the service's answer: true means the key was consumed, false means it goes on to the
     * system.
     */
    private boolean key(int action, int code) {
        long now = SystemClock.uptimeMillis();
        return service.onKeyEvent(new KeyEvent(now, now, action, code, 0));
    }

    /**
     * Idles first because the bound actions are posted rather than run inside onKeyEvent.
     */
    private static Intent started() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(YecaiApp.instance).getNextStartedActivity();
    }

    @Test
    public void aMappedKeyRunsItsActionAndAnUnmappedKeyGoesToTheSystem() {
        // The down event is consumed, so the system never sees a half pair, but the action waits
        // for the up.
        assertTrue(key(KeyEvent.ACTION_DOWN, 87));
        assertNull(started());
        assertTrue(key(KeyEvent.ACTION_UP, 87));
        assertEquals(HomeActivity.class.getName(), started().getComponent().getClassName());

        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // A disabled binding is no binding.
        assertFalse(key(KeyEvent.ACTION_DOWN, 89));
        assertNull(started());
    }

    @Test
    public void aLongPressBindingFiresWhileHeldAndAShortTapOfItIsNotMapped() {
        assertTrue(key(KeyEvent.ACTION_DOWN, 88));
        // The 50 ms past the system long-press timeout makes sure the posted long-press check has
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        assertEquals(HomeActivity.class.getName(), started().getComponent().getClassName());
        // The up event that ends a long press is still consumed, but it must not fire the action
        // again.
        assertTrue(key(KeyEvent.ACTION_UP, 88));
        assertNull(started());

        // An up within the timeout cancels the pending long press. Because the binding needs a
        // long press, the tap fires nothing, as the 2 s idle confirms.
        assertTrue(key(KeyEvent.ACTION_DOWN, 88));
        assertTrue(key(KeyEvent.ACTION_UP, 88));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(YecaiApp.instance).getNextStartedActivity());
    }

    @Test
    public void aRemoteReceiverTakesEveryKeyAndANotReadyAppPassesThem() {
        // Before initialization even a mapped key is passed to the system.
        YecaiApp.instance.initialized = false;
        assertFalse(key(KeyEvent.ACTION_DOWN, 87));
        YecaiApp.instance.initialized = true;
        int[] got = {0};
        // The handler receives the key code; the single-cell array lets the anonymous class write
        // it back.
        KeyMapService.remoteHandler = new app.action.EventCallback() {
            @Override public void onEvent(String source, int code) { got[0] = code; }
        };
        try {
            // Volume-up has no binding, yet it is consumed once a remote handler is set.
            assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(KeyEvent.KEYCODE_VOLUME_UP, got[0]);
        } finally {
            // The handler is static, so it is reset in finally to keep it from catching keys in
            // other tests.
            KeyMapService.remoteHandler = null;
        }
        // The key went to the handler only; no bound action ran.
        assertNull(started());
    }
}
