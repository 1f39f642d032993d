package input;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.util.Log;
import android.view.KeyEvent;

/** 有注入权限时直接发按键。 */
public final class KeyInjector {
    public static boolean isAvailable(Context context) {
        return context.checkSelfPermission("android.permission.INJECT_EVENTS") == PackageManager.PERMISSION_GRANTED;
    }

    /** 发一次完整的按下/抬起；没有注入权限返回 false。 */
    public static boolean inject(int keyCode, long time, Context context) {
        try {
            InputManager im = context.getSystemService(InputManager.class);
            // repeat 0, meta 0, device -1, scan code 0, and flags and source as passed. The up
            // event copies this down with only the action changed.
            KeyEvent down = new KeyEvent(time, time, KeyEvent.ACTION_DOWN, keyCode, 0, 0, -1, 0, 72, 257);
            // The up is sent only if the down was accepted. A refused down returns false and sends
            // no up.
            return im.injectInputEvent(down, 0) && im.injectInputEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP), 0);
        } catch (Throwable t) {
            Log.w("YecaiKey", "注入按键 " + keyCode + " 失败: " + t);
            return false;
        }
    }
}
