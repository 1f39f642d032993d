/*
 * Card factory at priority 3 that backs every card with a VirtualDisplayWindow. It reports support
 * only under the system uid and only when a probe virtual display can really be created. On SDK 27
 * and 28 it also needs the secondary-display feature and extra window checks. The SDK level and a
 * cached desktop-mode resource decide both the label shown and the flags used to create displays.
 */
package app.engine;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Process;

import app.action.MapLaunchHelper;
import app.launcher.LyricCache;
import app.shell.ResizeCompat;
import input.MathUtil;

public final class Level3VirtualDisplay implements CardFactory {

    @Override
    public int priority() {
        return 3;
    }

    @Override
    public String name() {
        // Checks run in this order, so the non-system label wins whatever the SDK is.
        if (Process.myUid() != Process.SYSTEM_UID) return "L3 虚拟屏窗口（Shizuku）";
        if (MapLaunchHelper.isOreoMr1()) return "L3 虚拟屏窗口（安卓 8.1）";
        if (MapLaunchHelper.sdkInt() == 28) return "L3 虚拟屏窗口（安卓 9）";
        return isDesktopMode() ? "L3 虚拟屏窗口（私有屏：系统支持桌面窗口模式）"
                : "L3 虚拟屏窗口";
    }

    /**
     * Stays null until the first system-uid call of isDesktopMode. After that it holds the
     * resolved value, which is also false when the resource is missing or reading it throws.
     */
    public static Boolean desktopModeCache;

    /** 系统进程下读系统资源 config_isDesktopModeSupported，结果缓存起来。 */
    public static boolean isDesktopMode() {
        if (Process.myUid() != Process.SYSTEM_UID) return false;
        if (desktopModeCache == null) {
            boolean desktopMode = false;
            try {
                Resources sysRes = Resources.getSystem();
                int id = sysRes.getIdentifier("config_isDesktopModeSupported", "bool", "android");
                if (id != 0) desktopMode = sysRes.getBoolean(id);
            } catch (Throwable ignored) {
            }
            desktopModeCache = desktopMode;
        }
        return desktopModeCache;
    }

    // 建虚拟屏用的标志位
    public static int getCreateFlags() {
        if (MapLaunchHelper.isSdk27Or28()) {
            // SDK 27 and 28 use one fixed value; newer systems choose between two by desktop mode.
            return 265;
        }
        return isDesktopMode() ? 1288 : 1289;
    }

    @Override
    public boolean isSupported(Context context) {
        if (Process.myUid() != Process.SYSTEM_UID) {
            Context appContext = ResizeCompat.appContext;
            return false;
        }
        if (MapLaunchHelper.isSdk27Or28()) {
            if (!context.getPackageManager()
                    .hasSystemFeature("android.software.activities_on_secondary_displays")) {
                return false;
            }
            return MathUtil.isWindowCapable(context) && MathUtil.hasWindowSupport()
                    && probeVirtualDisplay(context);
        }
        return MathUtil.isWindowCapable(context) && probeVirtualDisplay(context);
    }

    /** 真把一块虚拟屏建出来试试，建得成才算支持；试完立刻释放。 */
    public static boolean probeVirtualDisplay(Context context) {
        if (!MapLaunchHelper.isSdk27Or28()) {
            try {
                DisplayManager dm = context.getSystemService(DisplayManager.class);
                // A 16×16 display at 160 dpi is enough to learn whether creation is allowed, and
                // it is released at once.
                VirtualDisplay d = dm.createVirtualDisplay("yecai-probe", 16, 16, 160, null, 1289);
                if (d == null) return false;
                d.release();
                return true;
            } catch (Throwable t) {
                return false;
            }
        }
        // 旧系统：建屏后按 displayId 再细探一次，探完撤掉探测并释放虚拟屏
        VirtualDisplay display = null;
        // Stays -1 if creation or getDisplayId fails, so the finally block only undoes the touch
        // probe for a display that existed.
        int createdDisplayId = -1;
        try {
            display = context.getSystemService(DisplayManager.class)
                    .createVirtualDisplay("yecai-probe", 16, 16, 160, null, 265);
            if (display == null) return false;
            createdDisplayId = display.getDisplay().getDisplayId();
            return MathUtil.isTouchable(createdDisplayId, context);
        } catch (Throwable t) {
            return false;
        } finally {
            // This runs after the return value is computed. Touch state is released before the
            // display, and errors from release are swallowed so they cannot change the result.
            if (createdDisplayId >= 0) {
                MathUtil.releaseDisplayTouch(createdDisplayId);
            }
            if (display != null) {
                try {
                    display.release();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    @Override
    public Card createCard(Context context, String packageName, LyricCache view, int cardId) {
        return new VirtualDisplayWindow(context, packageName, view, cardId);
    }
}
