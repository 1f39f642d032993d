/*
 * An accessibility service that intercepts hardware key events and runs the actions bound to each
 * key in the active layout config, telling short presses from long presses with a delayed task on
 * the main thread. A key press enters through onKeyEvent and goes to handleKeyEvent. That method
 * either returns the key to the system, forwards it to a remote handler, or swallows it and later
 * hands the matching bindings to fireActions and runActions. Keys the service re-injects itself
 * are registered in keyTracker first, so they pass straight through when they come back. Static
 * helpers read and rewrite the secure enabled_accessibility_services list, label key codes for
 * logs, and expose the live instance for global actions.
 */
package cn.elrerex.launcher.system;

import app.launcher.LyricCache;
import app.launcher.AppUtils;
import app.launcher.ActionTask2;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;

import cn.elrerex.launcher.YecaiApp;

import app.desktop.KeyBinding;
import app.desktop.LayoutConfig;

import app.shell.ResizeCompat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;

import app.action.KeyLogStore;
import app.action.EventCallback;
import app.action.ActionDispatcher;
import app.action.MapLaunchHelper;
import app.action.ActionCatalog;
import app.action.ActionInfo;

import app.engine.DisplayLog;
import app.engine.AccessibilityHelper;
import app.engine.FloatMapManager;

/**
 * Per-press state (pendingKeyCode, longPressFired, longPressTask and the two action lists) belongs
 * to the single live instance. It is only touched from key callbacks and main-thread tasks.
 */
public class KeyMapService extends android.accessibilityservice.AccessibilityService {

    /** 服务连上后才会有，onUnbind/onDestroy 置空 */
    public static KeyMapService service;

    /** 设了就由它接收按键的首次按下（主线程投递），本服务只吞键不走映射 */
    public static app.action.EventCallback remoteHandler;

    /**
     * Bound to the main looper, so long-press timers and remote-handler deliveries always run on
     * the main thread, whatever thread the key arrived on.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 本服务自己下发的按键登记表：记下来就别二次加工，免得已经映射的键再绕一圈映射 */
    public static final LyricCache keyTracker = new LyricCache();

    /**
     * Key code of the press currently held and being mapped; -1 means none. The DOWN for a mapped
     * key sets it, and the matching UP resets it.
     */
    public int pendingKeyCode = -1;
    /**
     * Reset to false on every new mapped DOWN. When it is true at UP time, the UP only clears
     * state and runs no short actions.
     */
    public boolean longPressFired;
    /**
     * Delayed task posted for the long-press bindings. It is cancelled on the matching UP or when
     * a new mapped key goes down.
     */
    public ActionTask2 longPressTask;
    /** 按下时按短按/长按分拣出来的映射 */
    public final ArrayList shortActions = new ArrayList<>();
    /**
     * Both lists are cleared and refilled on each mapped DOWN, so anything that outlives the press
     * must take a copy.
     */
    public final ArrayList longActions = new ArrayList<>();

    /**
     * 按映射里有没有 src=key 的项，对齐 enabled_accessibility_services。
     * 要关而 isNotSystemUid() 为真时不动
     */
    public static void syncEnabledState(Context context, app.desktop.LayoutConfig session) {
        // A binding counts only if it is enabled, has src "key" and a key code above zero, so a
        // binding whose key was never recorded (code 0) does not keep the service on.
        boolean keyMapOn = false;
        for (KeyBinding b : (ArrayList<KeyBinding>) session.keyMaps) {
            if (b.enabled
                && "key".equals(b.src)
                && b.keyCode > 0) {
                keyMapOn = true;
                break;
            }
        }
        // Nothing is written when the current state already matches, so repeated syncs cost one
        // settings read.
        if (keyMapOn == isServiceEnabled(context)) {
            return;
        }
        if (!keyMapOn && app.action.MapLaunchHelper.isNotSystemUid()) {
            return;
        }
        writeEnabledServices(context, keyMapOn);
    }

    /** 本服务是否在 enabled_accessibility_services 里，以 ComponentName 判等 */
    public static boolean isServiceEnabled(Context context) {
        // The setting is a colon-separated list of flattened component names. Each entry is parsed
        // and compared, so both short and full class-name forms of this service match.
        String raw = Settings.Secure.getString(context.getContentResolver(), "enabled_accessibility_services");
        if (raw == null || raw.isEmpty()) {
            return false;
        }
        ComponentName me = new ComponentName(context, KeyMapService.class);
        for (String pkg : raw.split(":")) {
            ComponentName cn = ComponentName.unflattenFromString(pkg);
            if (cn != null && cn.equals(me)) {
                return true;
            }
        }
        return false;
    }

    /** 服务没连上或执行出错都返回 false */
    public static boolean runGlobalAction(int action) {
        // The static field is read once into a local, so a concurrent onUnbind nulling it cannot
        // land between the null check and the call.
        AccessibilityService svc = service;
        if (svc == null) {
            return false;
        }
        try {
            return svc.performGlobalAction(action);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 键码转成给用户看的名字；没列出的键去掉 KEYCODE_ 前缀后交给 mapKeyName
     */
    public static String keyCodeLabel(int keyCode) {
        // Fixed labels cover common media, call, navigation and D-pad keys. Any other code goes
        // through the default branch, for example KEYCODE_F1 becomes "F1" and then passes through
        // mapKeyName unchanged.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return "播放 / 暂停";
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return "停止";
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return "下一曲";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return "上一曲";
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return "播放";
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return "暂停";
            case KeyEvent.KEYCODE_VOLUME_UP:
                return "音量 +";
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return "音量 −";
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return "静音";
            case 231: // KEYCODE_VOICE_ASSIST
                return "语音助手";
            case KeyEvent.KEYCODE_CALL:
                return "接听";
            case KeyEvent.KEYCODE_ENDCALL:
                return "挂断";
            case KeyEvent.KEYCODE_APP_SWITCH:
                return "最近任务";
            case KeyEvent.KEYCODE_ASSIST:
                return "助手";
            case KeyEvent.KEYCODE_CAMERA:
                return "相机";
            case KeyEvent.KEYCODE_SEARCH:
                return "搜索";
            case KeyEvent.KEYCODE_POWER:
                return "电源";
            case KeyEvent.KEYCODE_HOME:
                return "主页";
            case KeyEvent.KEYCODE_BACK:
                return "返回";
            case KeyEvent.KEYCODE_MENU:
                return "菜单";
            case KeyEvent.KEYCODE_HEADSETHOOK:
                return "耳机键";
            case KeyEvent.KEYCODE_ENTER:
                return "确定";
            case KeyEvent.KEYCODE_SPACE:
                return "空格";
            case KeyEvent.KEYCODE_TAB:
                return "Tab";
            case KeyEvent.KEYCODE_ESCAPE:
                return "Esc";
            case 260: // KEYCODE_NAVIGATE_PREVIOUS
                return "导航 上一个";
            case 261: // KEYCODE_NAVIGATE_NEXT
                return "导航 下一个";
            case KeyEvent.KEYCODE_DPAD_UP:
                return "方向 上";
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return "方向 下";
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return "方向 左";
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return "方向 右";
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return "方向 中";
            case 0: // KEYCODE_UNKNOWN
                return "还没录";
            default:
                // A name without the KEYCODE_ prefix is handed to mapKeyName as it is.
                String name = KeyEvent.keyCodeToString(keyCode);
                if (name.startsWith("KEYCODE_")) {
                    name = name.substring(8);
                }
                return mapKeyName(name);
        }
    }

    /** 日志里描述一个普通按键：名字加键码 */
    public static String describePlainKey(int keyCode) {
        return "普通按键 " + keyCodeLabel(keyCode) + "（键码 " + keyCode + "）";
    }

    /** 打开无障碍设置页 */
    public static void openAccessibilitySettings(Context ctx) {
        try {
            ctx.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable e) {
            AppUtils.logWarning("打不开无障碍设置: ", e, "YecaiKeyMap");
        }
    }

    /** 有注入权限就替被拦下的原键补发一份；发不出去就记警告并落一条日志 */
    public static void passKeyThrough(int keyCode, Context ctx) {
        // The key is registered with its uptime before dispatch, so the entry already exists when
        // the injected copy reaches handleKeyEvent. That copy is then passed straight to the
        // system instead of being mapped a second time.
        long now = SystemClock.uptimeMillis();
        keyTracker.addEntry(keyCode, now, now);
        // On success nothing is logged. Only a failed injection writes a warning and a log line.
        if (ResizeCompat.tryDispatch(keyCode, now, ctx)) {
            return;
        }
        Log.w("YecaiKeyMap", "没有注入权限，放行不了 " + keyCode);
        app.action.KeyLogStore.record(ctx, "发「" + keyCodeLabel(keyCode) + "」给系统没发出去（普通版要连着 Shizuku 才能发键）");
    }

    /** 跑动作并落一条日志 */
    public static void runActions(Context ctx, ArrayList actions) {
        // An empty list returns before logging, and it also guards actions.get(0) further down.
        if (actions.isEmpty()) {
            return;
        }
        ArrayList<String> msgs = new ArrayList<>();
        for (KeyBinding b : (ArrayList<KeyBinding>) actions) {
            // The log uses the catalog label when the action is known and falls back to the raw
            // action id otherwise.
            ActionInfo info = ActionCatalog.findAction(b.action);
            String label = info != null ? info.label : b.action;
            try {
                // A false return means the dispatcher did not recognise the action. An exception
                // is caught per binding, so one failing action does not stop the rest.
                if (!ActionDispatcher.runAction(ctx, b.action, b.pkg, b.toKey, b.param)) {
                    Log.w("YecaiKeyMap", "不认识的动作: " + b.action);
                    msgs.add(label + "（不认识这个动作）");
                } else {
                    msgs.add(label);
                }
            } catch (Throwable t) {
                Log.w("YecaiKeyMap", "执行失败 " + b.action + ": " + t);
                msgs.add(label + "（出错 " + t.getClass().getSimpleName() + "）");
            }
        }
        // The whole batch is described from its first binding. A binding with an internal source
        // gets no press-type suffix. For two actions labelled A and B on a short press, the line
        // reads as the first binding's description plus " 短按 → A、B".
        KeyBinding first = (KeyBinding) actions.get(0);
        String trigger;
        if (first.isInternalSource()) {
            trigger = "";
        } else if (first.longPress) {
            trigger = " 长按";
        } else {
            trigger = " 短按";
        }
        app.action.KeyLogStore.record(ctx, app.action.KeyLogStore.describe(first) + trigger + " → " + String.join("、", msgs));
    }

    public static boolean isConnected() {
        return service != null;
    }

    /** 把本服务加进或移出 enabled_accessibility_services，保留别的无障碍服务不动 */
    public static boolean writeEnabledServices(Context ctx, boolean enable) {
        try {
            ContentResolver cr = ctx.getContentResolver();
            String raw = Settings.Secure.getString(cr, "enabled_accessibility_services");
            // This service's own entry is removed first and re-appended only when enabling.
            // Repeated enables therefore never duplicate it, and a disable removes every copy of
            // it.
            String me = new ComponentName(ctx, KeyMapService.class).flattenToString();
            ArrayList<String> kept = new ArrayList<>();
            if (raw != null) {
                for (String pkg : raw.split(":")) {
                    // Entries that do not parse as component names are skipped, so they are
                    // dropped from the rewritten value.
                    ComponentName cn = ComponentName.unflattenFromString(pkg);
                    if (cn == null || cn.equals(new ComponentName(ctx, KeyMapService.class))) {
                        continue;
                    }
                    kept.add(pkg);
                }
            }
            if (enable) {
                kept.add(me);
            }
            Settings.Secure.putString(cr, "enabled_accessibility_services", String.join(":", kept));
            // accessibility_enabled is switched on only when enabling. Disabling leaves the master
            // switch as it was, because other services may still be listed.
            if (enable) {
                Settings.Secure.putInt(cr, "accessibility_enabled", 1);
            }
            return true;
        } catch (Throwable e) {
            AppUtils.logWarning("写无障碍设置失败: ", e, "YecaiKeyMap");
            return false;
        }
    }

    /** 厂商键名翻成人话；SWC_ 前缀的算方控键，认不出的原样返回 */
    public static String mapKeyName(String name) {
        if (name != null && !name.isEmpty()) {
            // 同一个键厂商叫法从 PHONE 到 CALL 到 PICKUP 到 ANSWER 到 DIAL 挨个试
            String up = name.toUpperCase(Locale.ROOT);
            if (up.startsWith("KEYCODE_")) {
                up = up.substring(8);
            }
            boolean vendorPrefix = up.startsWith("SWC_");
            if (vendorPrefix) {
                up = up.substring(4);
            }
            String map = null;
            // Each pattern uses String.matches, so it must cover the whole remaining name.
            // "NEXT_TRACK" matches nothing, while "TRACK_NEXT" matches.
            if (up.matches("PHONE|CALL|PICK_?UP|ANSWER|DIAL|TEL")) {
                map = "电话键";
            } else if (up.matches("HANG_?UP|END_?CALL|REJECT")) {
                map = "挂断键";
            } else if (up.matches("VOICE|VR|SPEECH|VOICE_?ASSIST")) {
                map = "语音键";
            } else if (up.matches("MODE|SOURCE|SRC")) {
                map = "模式键";
            } else if (up.matches("MUTE")) {
                map = "静音键";
            } else if (up.matches("VOL(UME)?_?(UP|PLUS|ADD)")) {
                map = "音量 +";
            } else if (up.matches("VOL(UME)?_?(DOWN|MINUS|SUB)")) {
                map = "音量 −";
            } else if (up.matches("(MEDIA_|TRACK_)?NEXT|SEEK_?UP")) {
                map = "下一曲";
            } else if (up.matches("(MEDIA_|TRACK_)?PREV(IOUS)?|SEEK_?DOWN")) {
                map = "上一曲";
            } else if (up.matches("PLAY_?PAUSE")) {
                map = "播放 / 暂停";
            } else if (up.matches("MENU")) {
                map = "菜单键";
            } else if (up.matches("HOME")) {
                map = "主页键";
            } else if (up.matches("BACK|RETURN")) {
                map = "返回键";
            } else if (up.matches("OK|ENTER|CONFIRM")) {
                map = "确认键";
            } else if (up.matches("NAVI?|MAP")) {
                map = "导航键";
            }
            if (map != null) {
                name = vendorPrefix ? "方控" + map : map;
            }
        }
        return name;
    }

    public final boolean handleKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        long now = SystemClock.uptimeMillis();
        // The checks run in a fixed order: self-injected keys first, then the remote handler, then
        // the readiness of the app, and only then the bindings. A self-injected key found here is
        // passed through, which stops injected keys from looping back into the mapping.
        if (keyTracker.removeEntry(keyCode, event.getDownTime(), true, event.getDeviceId(), now)) {
            // 本服务下发的键，不处理不拦截，直接交给系统
            return false;
        }
        app.action.EventCallback remote = remoteHandler;
        if (remote != null) {
            // 有接收方时所有按键都吞掉，只把首次按下转给它
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                InputDevice dev = event.getDevice();
                String source = dev != null ? dev.getName() : "";
                if (source == null) {
                    source = "";
                }
                mainHandler.post(new ActionTask2(remote, keyCode, source, 9));
            }
            return true;
        }
        YecaiApp a = YecaiApp.instance;
        boolean firstDown = event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0;
        // If the app is not initialised, every key returns to the system. Only the first DOWN is
        // logged, so holding a key does not flood the log.
        if (a == null || !a.initialized) {
            if (firstDown) {
                app.action.KeyLogStore.record(this, describePlainKey(keyCode) + "：野菜还没准备好，交给系统");
            }
            return false;
        }
        ArrayList<KeyBinding> shorts = shortActions;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Auto-repeat DOWNs of the key already being mapped are swallowed, so they neither
            // restart the long-press timer nor leak to the system.
            if (keyCode == pendingKeyCode) {
                return true;
            }
            LayoutConfig session = a.ruleEngine.getRecipe();
            InputDevice dev = event.getDevice();
            String source = dev == null ? null : dev.getName();
            if (source == null) {
                source = "";
            }
            ArrayList<KeyBinding> binds = new ArrayList<>();
            for (KeyBinding b : (ArrayList<KeyBinding>) session.keyMaps) {
                // A binding with an empty device name matches any input device. Otherwise the
                // device name must equal the one reported for this event.
                if (b.enabled
                    && "key".equals(b.src)
                    && b.keyCode == keyCode
                    && (b.device.isEmpty() || b.device.equals(source))) {
                    binds.add(b);
                }
            }
            if (binds.isEmpty()) {
                // Repeats are not logged, and nothing is logged when there are no key maps at all.
                // Otherwise the log states why the key passed through. The "other device" reason
                // wins over "disabled" when both apply.
                if (!firstDown || session.keyMaps.isEmpty()) {
                    return false;
                }
                StringBuilder sb = new StringBuilder(describePlainKey(keyCode)).append("：");
                InputDevice e1 = event.getDevice();
                String devName = e1 != null ? e1.getName() : "";
                if (devName == null) {
                    devName = "";
                }
                boolean otherDevice = false;
                boolean disabled = false;
                for (KeyBinding b : (ArrayList<KeyBinding>) session.keyMaps) {
                    if (!"key".equals(b.src) || b.keyCode != keyCode) {
                        continue;
                    }
                    if (!b.enabled) {
                        disabled = true;
                    } else if (!b.device.isEmpty() && !b.device.equals(devName)) {
                        otherDevice = true;
                    }
                }
                String note = otherDevice
                    ? "映射只认录到的那个设备，这次是别的设备，交给系统"
                    : disabled ? "这个键的映射停用了，交给系统" : "没配映射，交给系统";
                app.action.KeyLogStore.record(this, sb.append(note).toString());
                return false;
            }
            // A new mapped DOWN cancels any pending long-press task. A different key pressed while
            // one is held takes over pendingKeyCode, so the earlier key's UP is later returned to
            // the system.
            if (longPressTask != null) {
                mainHandler.removeCallbacks(longPressTask);
            }
            longPressTask = null;
            pendingKeyCode = keyCode;
            longPressFired = false;
            shorts.clear();
            ArrayList<KeyBinding> longs = longActions;
            longs.clear();
            for (KeyBinding b : binds) {
                (b.longPress ? longs : shorts).add(b);
            }
            if (!longs.isEmpty()) {
                // The long-press task gets its own copy of the list, because longActions is
                // cleared on the next DOWN. It fires after the system long-press timeout unless
                // the UP cancels it first.
                ArrayList<KeyBinding> snap = new ArrayList<>(longs);
                longPressTask = new ActionTask2(this, snap, keyCode, 10);
                mainHandler.postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout());
            }
            // The DOWN is consumed even when only short actions exist, since whether the press was
            // short is only known at UP.
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // Only the UP of the key that set pendingKeyCode is handled. Other UPs, including
            // those of unmapped keys, go to the system.
            if (keyCode != pendingKeyCode) {
                return false;
            }
            if (longPressTask != null) {
                mainHandler.removeCallbacks(longPressTask);
            }
            longPressTask = null;
            pendingKeyCode = -1;
            if (!longPressFired) {
                if (!shorts.isEmpty()) {
                    // The copy protects the batch from the next DOWN, which clears shortActions.
                    fireActions(keyCode, new ArrayList<>(shorts));
                } else {
                    // The DOWN was already swallowed, so a short press on a key bound only to long
                    // press is re-injected to keep its normal function.
                    app.action.KeyLogStore.record(this, describePlainKey(keyCode) + "：只配了长按、这次是短按，原键还给系统");
                    passKeyThrough(keyCode, this);
                }
            }
            return true;
        }
        // Any other action, such as ACTION_MULTIPLE, is not intercepted.
        return false;
    }

    public final void fireActions(int keyCode, ArrayList actions) {
        // If any binding in the batch has pass set, the original key is re-injected once before
        // the actions run.
        boolean swallow = false;
        for (KeyBinding b : (ArrayList<KeyBinding>) actions) {
            swallow |= b.pass;
        }
        if (swallow) {
            // 放行在执行动作之前，不依赖动作成败
            passKeyThrough(keyCode, this);
        }
        runActions(this, actions);
    }

    @Override
    public final void onServiceConnected() {
        // FLAG_REQUEST_FILTER_KEY_EVENTS is what makes the platform deliver onKeyEvent at all. It
        // is added at runtime on top of the declared service info.
        super.onServiceConnected();
        service = this;
        try {
            AccessibilityServiceInfo info = getServiceInfo();
            if (info != null) {
                info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
                // Window-change events and interactive windows are only requested under this
                // condition, and they feed AccessibilityHelper.refreshWindows through
                // onAccessibilityEvent.
                if (app.action.MapLaunchHelper.isNotSystemUid()) {
                    info.flags |= AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
                    info.eventTypes |= AccessibilityEvent.TYPE_WINDOWS_CHANGED
                        | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
                    info.notificationTimeout = 100L;
                }
                setServiceInfo(info);
            }
        } catch (Throwable e) {
            AppUtils.logWarning("setServiceInfo: ", e, "YecaiKeyMap");
        }
        Handler helperHandler = AccessibilityHelper.handler;
        if (app.action.MapLaunchHelper.isNotSystemUid()) {
            ArrayDeque logEntries = DisplayLog.entries;
            // The connection timestamp and event counter are reset together under the DisplayLog
            // class lock.
            synchronized (DisplayLog.class) {
                DisplayLog.connectedSince = System.currentTimeMillis();
                DisplayLog.eventCount = 0;
            }
            AccessibilityHelper.refreshWindows(this);
        }
    }

    @Override
    public final void onInterrupt() {}

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) {
            return;
        }
        int type = event.getEventType();
        // Only window-list and window-state changes trigger a refresh. All other event types are
        // ignored.
        if (type == 4194304 /* TYPE_WINDOWS_CHANGED */ || type == 32 /* TYPE_WINDOW_STATE_CHANGED */) {
            AccessibilityHelper.refreshWindows(this);
        }
    }

    @Override
    public final boolean onKeyEvent(KeyEvent event) {
        // Any exception from the mapping logic returns false, so the key still reaches the system
        // rather than being lost.
        try {
            return handleKeyEvent(event);
        } catch (Throwable e) {
            AppUtils.logWarning("处理按键出错: ", e, "YecaiKeyMap");
            return false;
        }
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        // The static fields are cleared only if they still point to this instance, so an
        // already-connected newer instance is not wiped.
        if (service == this) {
            service = null;
        }
        AccessibilityHelper.service = null;
        // The pending window refresh is cancelled and the float manager is marked uncovered, so
        // nothing keeps using window data from a service that is gone.
        AccessibilityHelper.handler.removeCallbacks(AccessibilityHelper.refreshTask);
        FloatMapManager m = FloatMapManager.instance;
        if (m != null) {
            m.setCovered(false);
        }
        return super.onUnbind(intent);
    }

    @Override
    public final void onDestroy() {
        // The cleanup repeats onUnbind because either callback may be the last one this instance
        // receives, and running it twice is harmless.
        if (service == this) {
            service = null;
        }
        AccessibilityHelper.service = null;
        AccessibilityHelper.handler.removeCallbacks(AccessibilityHelper.refreshTask);
        FloatMapManager m = FloatMapManager.instance;
        if (m != null) {
            m.setCovered(false);
        }
        super.onDestroy();
    }
}
