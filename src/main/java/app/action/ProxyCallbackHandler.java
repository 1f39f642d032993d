/*
 * Serves as the InvocationHandler for dynamic proxies of system callback interfaces, with type
 * choosing the role: 0 forwards uid importance changes, 1 handles media keys, and any other value
 * logs tethering failures. Each role answers hashCode and equals by proxy identity. The media-key
 * role shares state in KeyLogHelper across calls. A key down records the held key, splits its
 * enabled bindings into short-press and long-press lists, and arms a long-press timer. The
 * matching key up cancels the timer and runs the short-press bindings, unless
 * KeyLogHelper.receiverActive was set in between.
 */
package app.action;

import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import app.desktop.KeyBinding;
import app.desktop.LayoutConfig;
import app.launcher.ActionTask;
import app.launcher.AppUtils;
import cn.elrerex.launcher.system.KeyMapService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;

/** 把系统回调包进一个动态代理里。 */
public final class ProxyCallbackHandler implements InvocationHandler {

    public final int type; // 0=uid状态 1=KeyMap拦截 其他=热点回调

    public ProxyCallbackHandler(int type) {
        this.type = type;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {

        switch (this.type) {
        case 0: // uid重要性
            // args[0] is the uid and args[1] the importance; the work is posted to
            // AppOpenTracker.mainHandler instead of running on the calling thread.
            if ("onUidImportance".equals(method.getName()) && args != null && args.length == 2) {
                AppOpenTracker.mainHandler.post(new PackageStateTask((Integer) args[0], (Integer) args[1], 0));
            } else if ("hashCode".equals(method.getName())) {
                return System.identityHashCode(proxy);
            } else if ("equals".equals(method.getName())) {
                return args != null && proxy == args[0];
            } else if ("toString".equals(method.getName())) {
                return "NimbusAppOpenWatch";
            }
            break;
        case 1: // 按键Proxy
            switch (method.getName()) {
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "onMediaKey": {
                KeyEvent keyEvent = (KeyEvent) args[0];
                int keyCode = keyEvent.getKeyCode();
                // When keyStats.removeEntry reports a match for this key code and down time, the
                // event is handed back unhandled.
                if (KeyLogHelper.keyStats.removeEntry(keyCode, keyEvent.getDownTime(), false, 0, SystemClock.uptimeMillis())) {
                    return false;
                } else if (KeyLogHelper.logListener != null) {
                    // 拦截模式
                    if (keyEvent.getAction() == 0 && keyEvent.getRepeatCount() == 0)
                        KeyLogHelper.reportFinding(
                                new TriggerSpec(keyCode, "media", "", "", KeyMapService.keyCodeLabel(keyCode), AppUtils.concatInt("键码 ", keyCode)));
                    // While a log listener is set, every media key is swallowed, and only the
                    // first down of each press, with no repeats, is reported along with its label.
                    return true;
                } else {
                    LayoutConfig configHold = KeyLogHelper.config;
                    if (configHold == null) {
                        // With no layout config loaded, the key goes to the system.
                        return false;
                    } else if (keyEvent.getAction() == 0) {
                        // lastKeyCode is cleared only on release, so a further down of the held
                        // key, such as an auto-repeat, is swallowed.
                        if (keyCode == KeyLogHelper.lastKeyCode) // 同一个键还按着，非新的按下，丢弃
                            return true;
                        else {
                            // Only enabled bindings whose source is media and whose key code
                            // matches are considered.
                            ArrayList<KeyBinding> matched = new ArrayList<>();
                            for (KeyBinding config_it : (ArrayList<KeyBinding>) configHold.keyMaps) {
                                if (config_it.enabled && "media".equals(config_it.src) && config_it.keyCode == keyCode)
                                    matched.add(config_it);
                            }
                            if (matched.isEmpty())
                                return false; // 没有映射，不抢占，系统照常处理（播放/暂停等）
                            // Cancels any pending long-press task from an earlier press before the
                            // shared lists are reset.
                            if (KeyLogHelper.dumpCache != null)
                                KeyLogHelper.mainHandler.removeCallbacks(KeyLogHelper.dumpCache);
                            KeyLogHelper.dumpCache = null;
                            KeyLogHelper.lastKeyCode = keyCode;
                            KeyLogHelper.receiverActive = false; // 每次按下重置
                            KeyLogHelper.sessionLog.clear();
                            KeyLogHelper.keyHistory.clear();
                            // Bindings flagged longPress go to keyHistory; the rest go to
                            // sessionLog.
                            for (KeyBinding config_it : matched)
                                (config_it.longPress ? KeyLogHelper.keyHistory : KeyLogHelper.sessionLog).add(config_it);
                            if (KeyLogHelper.keyHistory.isEmpty())
                                return true; // 长按均无映射，不用计时；return true 让系统不再走默认处理
                            // The task gets its own copy, so clearing keyHistory on the next press
                            // does not change it. It fires after the system long-press timeout.
                            ArrayList arr_clone = new ArrayList(KeyLogHelper.keyHistory);
                            KeyLogHelper.dumpCache = new ActionTask(arr_clone, keyCode, 7);
                            KeyLogHelper.mainHandler.postDelayed(KeyLogHelper.dumpCache, (long) ViewConfiguration.getLongPressTimeout());
                            return true;
                        }
                    } else if (keyEvent.getAction() == 1 && keyCode == KeyLogHelper.lastKeyCode) {
                        // Releasing before the timeout cancels the long-press task, so it never
                        // runs.
                        if (KeyLogHelper.dumpCache != null)
                            KeyLogHelper.mainHandler.removeCallbacks(KeyLogHelper.dumpCache);
                        KeyLogHelper.dumpCache = null;
                        // -1 means no key is held, so the next down is treated as a new press.
                        KeyLogHelper.lastKeyCode = -1;
                        // If receiverActive is still false from the down, the release counts as a
                        // short press.
                        if (!KeyLogHelper.receiverActive) {
                            if (!KeyLogHelper.sessionLog.isEmpty()) {
                                KeyLogHelper.applyItems(keyCode, new ArrayList(KeyLogHelper.sessionLog)); // 短按：执行短按映射
                            } else
                                KeyLogHelper.dispatchMediaKey(keyCode); // 短按无映射：重新派发这个媒体键
                        }
                        return true;
                    } else
                        return false;
                }
            }
            default:
                // Every other method, toString included, gets this label.
                return "NimbusMediaKeys";
            }
        default: // Tethering
            // The failure is only logged, with args[0] or ? when it is absent; the call then
            // continues to the identity checks and returns null.
            if ("onTetheringFailed".equals(method.getName()))
                Log.w("NimbusTether", new StringBuilder("热点没开成，错误码 ").append(args != null && args.length > 0 ? args[0] : "?").toString());
            if ("hashCode".equals(method.getName())) {
                return System.identityHashCode(proxy);
            } else if ("equals".equals(method.getName())) {
                return proxy == args[0];
            } else if ("toString".equals(method.getName())) {
                return "NimbusTetherCb";
            }
            break;
        }
        return null;
    }
}
