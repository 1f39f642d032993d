package app.shell;

import android.app.role.RoleManager;
import android.content.Context;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.PlayerProxy;
import android.media.VolumeShaper;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import app.launcher.LyricCache;
import input.KeyInjector;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/** 特权通道：系统身份下的建屏会话、按键注入、播放器音量和窗口兼容模式。 */
public final class ResizeCompat {
    public static Context appContext;
    /** pipMode: Shizuku 授权过、用画中画布局 */
    public static volatile boolean enabled;
    /** 系统身份时的建屏会话（state 是 Context） */
    public static LyricCache sessionHolder;
    /** 通道状态变化时要跑的监听 */
    public static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static LyricCache currentSession() {
        return sessionHolder;
    }

    /** 发一次完整的按下/抬起；没有注入权限返回 false。 */
    public static boolean tryDispatch(int keyCode, long time, Context ctx) {
        return KeyInjector.inject(keyCode, time, ctx);
    }

    /** 把按键发到指定屏。 */
    public static boolean injectKey(KeyEvent event, int displayId) {
        // setDisplayId changes the caller's event object. If appContext is still null, the
        // exception is caught and the method returns false.
        try {
            event.setDisplayId(displayId);
            return appContext.getSystemService(InputManager.class).injectInputEvent(event, 0);
        } catch (Throwable t) {
            Log.w("YecaiKey", "注入按键到屏 " + displayId + " 失败: " + t);
            return false;
        }
    }

    /** 正在工作的播放器；读不到（没有权限）返回 null。 */
    public static ArrayList<PlayerInfo> getAudioPlayers(Context ctx) {
        // null means the list could not be read. An empty list means nothing is playing.
        try {
            ArrayList<PlayerInfo> out = new ArrayList<>();
            for (AudioPlaybackConfiguration c : ctx.getSystemService(AudioManager.class).getActivePlaybackConfigurations()) {
                PlayerInfo p = new PlayerInfo();
                p.playerId = c.getPlayerInterfaceId();
                p.uid = c.getClientUid();
                p.state = c.getPlayerState();
                p.sessionId = c.getSessionId();
                p.usage = c.getAudioAttributes().getUsage();
                out.add(p);
            }
            return out;
        } catch (Throwable t) {
            Log.w("YecaiDuck", "读不到播放器: " + t);
            return null;
        }
    }

    /** 把这些播放器的音量在 durationMs 内从 from 调到 to（0 = 立即）。 */
    public static void playVolumeRamp(Context ctx, int[] playerIds, float from, float to, int durationMs) {
        try {
            // The same id 0x59 goes into the configuration and the replace operation. Each ramp
            // therefore replaces the previous shaper on a player instead of stacking a second one.
            VolumeShaper.Configuration cfg = new VolumeShaper.Configuration.Builder()
                    .setId(0x59)
                    .setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR)
                    .setCurve(new float[]{0f, 1f}, new float[]{from, to})
                    .setDuration(Math.max(1, durationMs))
                    .build();
            // join=false starts from this curve's own from value. createIfNeeded also covers
            // players that never had a shaper.
            VolumeShaper.Operation op = new VolumeShaper.Operation.Builder().replace(0x59, false).createIfNeeded().build();
            for (AudioPlaybackConfiguration c : ctx.getSystemService(AudioManager.class).getActivePlaybackConfigurations()) {
                for (int id : playerIds) {
                    if (c.getPlayerInterfaceId() != id) continue;
                    PlayerProxy proxy = c.getPlayerProxy();
                    // Players without a proxy are skipped; the others still get the ramp.
                    if (proxy != null) proxy.applyVolumeShaper(cfg, op);
                }
            }
        } catch (Throwable t) {
            Log.w("YecaiDuck", "调不了播放器音量: " + t);
        }
    }

    /** 开关窗口兼容模式（force_resizable_activities），记下打开时的开机次数。 */
    public static boolean setForceResizable(Context ctx, boolean force) {
        try {
            // Without the right to write global settings this throws; the method logs it and
            // returns false.
            Settings.Global.putInt(ctx.getContentResolver(), "force_resizable_activities", force ? 1 : 0);
            android.content.SharedPreferences.Editor e = ctx.getSharedPreferences("shell", 0).edit();
            // The boot count at switch-on is stored so isCompatOnBoot can tell whether a reboot
            // has happened since.
            if (force) e.putInt("compatOnBoot", Settings.Global.getInt(ctx.getContentResolver(), "boot_count", -1));
            else e.remove("compatOnBoot");
            e.apply();
            return true;
        } catch (Throwable t) {
            Log.w("YecaiShell", "改不了兼容模式: " + t);
            return false;
        }
    }

    /** 兼容模式是这次开机里打开的（系统要重启才认）。 */
    public static boolean isCompatOnBoot(Context ctx) {
        // -2 marks "never stored", which cannot be confused with the -1 fallback for boot_count.
        int boot = ctx.getSharedPreferences("shell", 0).getInt("compatOnBoot", -2);
        return boot != -2 && boot == Settings.Global.getInt(ctx.getContentResolver(), "boot_count", -1);
    }

    public static boolean isRoleAvailable(RoleManager rm) {
        return rm.isRoleAvailable(RoleManager.ROLE_HOME);
    }

    public static boolean isRoleHeld(RoleManager rm) {
        return rm.isRoleHeld(RoleManager.ROLE_HOME);
    }
}
