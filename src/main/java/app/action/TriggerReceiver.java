/*
 * Routes each broadcast by the kind fixed at construction. The Amap cases read KEY_TYPE and
 * EXTRA_STATE through NaviCache.toInt and update static state in NaviCache, MapLaunchHelper and
 * HomeKeyHandler, posting follow-up work to their handlers. The key-mapping case matches the
 * broadcast against enabled bindings in KeyLogHelper.config. The helper case reports an
 * ordered-broadcast result. Any other kind goes to TriggerHub, with errors logged instead of
 * thrown.
 */
package app.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import app.desktop.KeyBinding;
import app.desktop.LaunchAction;
import app.desktop.LayoutConfig;
import app.launcher.ActionRunnable3;
import app.launcher.AppUtils;
import app.launcher.DispatchTask;
import app.ui.WallpaperRenderer;

import cn.elrerex.launcher.YecaiApp;

/**
 * 按 kind 分派的广播接收器：0 高德昼夜状态，1 高德导航信息，2 / 3 高德主题同步，
 * 4 Home 键，5 按键映射里的车机广播，6 连接助手的回执，其余交给 TriggerHub。
 */
public final class TriggerReceiver extends BroadcastReceiver {
    public final int kind;

    public TriggerReceiver(int kind) {
        this.kind = kind;
    }

    @Override public void onReceive(Context c, Intent intent) {
        switch (kind) {
            case 0: {
                BaseBundle extras = intent.getExtras();
                if (extras != null && NaviCache.toInt(extras.get("KEY_TYPE")) == 10019) {
                    int state = NaviCache.toInt(extras.get("EXTRA_STATE"));
                    // Only states 37 and 38 are stored, under "state" with the receive time under
                    // "at"; the listener then runs on AmapDayNight.handler.
                    if (state == 37 || state == 38) {
                        c.getApplicationContext().getSharedPreferences("amap_daynight", 0).edit()
                                .putInt("state", state).putLong("at", System.currentTimeMillis()).apply();
                        ActionRunnable3 listener = AmapDayNight.listener;
                        if (listener != null) {
                            AmapDayNight.handler.post(listener);
                        }
                    }
                }
                return;
            }
            case 1: {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    int type = NaviCache.toInt(extras.get("KEY_TYPE"));
                    if (type == 10001) {
                        // A new NaviInfo replaces the cached one each time this type arrives.
                        NaviCache.current = new NaviInfo(extras, System.currentTimeMillis());
                        Handler h = NaviCache.handler;
                        DispatchTask expire = NaviCache.pool;
                        h.removeCallbacks(expire);
                        // Rescheduling pushes the pool task 15.5 s past the latest update, so it
                        // runs only after updates stop for that long.
                        h.postDelayed(expire, 15500L);
                        h.post(new DispatchTask(13));
                    } else if (type == 10019 && NaviCache.toInt(extras.get("EXTRA_STATE")) == 9
                            && NaviCache.current != null) {
                        // Clearing happens only when something is cached, so repeated state-9
                        // broadcasts post nothing.
                        NaviCache.current = null;
                        Handler h = NaviCache.handler;
                        h.removeCallbacks(NaviCache.pool);
                        h.post(new DispatchTask(13));
                    }
                }
                return;
            }
            case 2:
                MapLaunchHelper.syncTheme(c, false);
                return;
            case 3: {
                long now = SystemClock.elapsedRealtime();
                long last = MapLaunchHelper.lastBroadcastAt;
                // 两分钟内没收到过高德广播，当作高德刚起来
                boolean fresh = last == 0L || now - last > 120000L;
                MapLaunchHelper.lastBroadcastAt = now;
                BaseBundle extras = intent.getExtras();
                int state;
                if (extras != null && NaviCache.toInt(extras.get("KEY_TYPE")) == 10019) {
                    state = NaviCache.toInt(extras.get("EXTRA_STATE"));
                } else {
                    state = -1;
                }
                // A fresh start or state 1 runs a full syncTheme; otherwise only 37 and 38 can
                // lead to a correction, and other states are ignored.
                if (!fresh && state != 1) {
                    if (state == 37 || state == 38) {
                        // Here 38 is treated as Amap's night state and 37 as day.
                        int amapNight = state == 38 ? 1 : 0;
                        try {
                            YecaiApp app = YecaiApp.instance;
                            if (app != null) {
                                LayoutConfig cfg = app.ruleEngine.getRecipe();
                                boolean follow = cfg.amapDayNight;
                                String navApp = cfg.theme;
                                boolean dark = WallpaperRenderer.isNightMode(c, navApp);
                                int wanted;
                                // Correction applies only when following is on and the theme is
                                // not "amap": 2 means dark, 1 means light, and -1 means leave Amap
                                // alone.
                                if (follow && !"amap".equals(navApp)) {
                                    wanted = dark ? 2 : 1;
                                } else {
                                    wanted = -1;
                                }
                                // 高德的昼夜和设置要的不一致时纠正回来，15 秒内最多一次
                                if (wanted != -1 && (wanted == 2 ? 1 : 0) != amapNight) {
                                    long now1 = SystemClock.elapsedRealtime();
                                    long lastFix = MapLaunchHelper.lastCheckAt;
                                    if (lastFix == 0L || now1 - lastFix >= 15000L) {
                                        MapLaunchHelper.lastCheckAt = now1;
                                        MapLaunchHelper.sendThemeBroadcast(wanted, c);
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            RateLimitedLog.logError("AmapThemeSync.correct", e);
                        }
                    }
                } else {
                    MapLaunchHelper.syncTheme(c, true);
                }
                return;
            }
            case 4:
                if ("homekey".equals(intent.getStringExtra("reason"))) {
                    // The press time is recorded for every home key, even when no action follows.
                    HomeKeyHandler.lastHomeKeyAt = SystemClock.uptimeMillis();
                    LaunchAction action = HomeKeyHandler.homeAction();
                    // The action runs 350 ms later with the application context, only when one is
                    // configured and there is no home reference or its activity is backgrounded.
                    if (action != null && (ActionDispatcher.homeRef == null || ActionDispatcher.homeRef.activity.backgrounded)) {
                        Context appContext = c.getApplicationContext();
                        HomeKeyHandler.handler.postDelayed(new ActionRunnable3(23, appContext, action), 350L);
                    }
                }
                return;
            case 5: {
                String action = intent.getAction();
                LayoutConfig cfg = KeyLogHelper.config;
                if (action != null && cfg != null) {
                    BaseBundle bundle = null;
                    try {
                        // If reading the extras fails, bundle stays null, and any binding that
                        // requires an extra then fails to match.
                        bundle = intent.getExtras();
                    } catch (Throwable ignore) {}
                    // value 第一行是广播 action，后面每行 key=value 都得和广播里的附加字段对上
                    bindings:
                    for (KeyBinding m : cfg.keyMaps) {
                        if (m.enabled && "bc".equals(m.src)) {
                            // Example signature "ACTION_X\nmode=1": the first line must equal the
                            // broadcast action, and each later line names a required extra.
                            String head = m.sig;
                            int nl = head.indexOf('\n');
                            if (nl >= 0) {
                                head = head.substring(0, nl);
                            }
                            if (!action.equals(head)) {
                                continue;
                            }
                            String[] lines = m.sig.split("\n");
                            for (int i = 1; i < lines.length; i++) {
                                int eq = lines[i].indexOf('=');
                                // Lines without '=' or with an empty key impose no condition.
                                if (eq > 0) {
                                    String key = lines[i].substring(0, eq);
                                    String want = lines[i].substring(eq + 1);
                                    Object got = bundle == null ? null : bundle.get(key);
                                    // Values are compared as strings, so an int extra 1 matches
                                    // "1", and a missing key rejects the binding.
                                    if (got == null || !want.equals(String.valueOf(got))) {
                                        continue bindings;
                                    }
                                }
                            }
                            // There is no break, so every enabled binding that matches dispatches
                            // its own event.
                            KeyLogHelper.dispatchLogEvent("bc", m.sig);
                        }
                    }
                }
                return;
            }
            case 6: {
                // These come from the ordered broadcast; any code other than 1 counts as failure
                // and shows the result text, or a default message when that text is empty.
                int resultCode = getResultCode();
                String resultData = getResultData();
                if (resultData != null && !resultData.isEmpty()) {
                    " ".concat(resultData);
                }
                if (resultCode != 1) {
                    Notices.show(c,
                            resultData == null || resultData.isEmpty() ? "野菜连接助手没做成" : resultData);
                }
                return;
            }
            default:
                // The sticky flag is passed on so TriggerHub can tell replayed sticky broadcasts
                // from new ones.
                try { TriggerHub.dispatchBroadcast(intent, isInitialStickyBroadcast()); } catch (Throwable t) { AppUtils.logError("处理广播出错: ", t, "YecaiTrigger"); }
                return;
        }
    }

}
