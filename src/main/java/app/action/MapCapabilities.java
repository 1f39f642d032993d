/*
 * Reports protocol 1 for a package only when DeviceHelper finds it a plain name of app type 1, and
 * 0 for any other package.
 */
package app.action;

/** 哪些地图认协议指令（缩放、路况、全览…）：只有高德车机版，走协议 1（AUTONAVI_STANDARD_BROADCAST_RECV）。 */
public abstract class MapCapabilities {
    public static boolean isSupported(String pkg) {
        return DeviceHelper.isPlainName(pkg) && DeviceHelper.getAppType(pkg) == 1;
    }

    /** 1 = 高德标准广播协议；0 = 不认。 */
    public static int protocolOf(String pkg) {
        return isSupported(pkg) ? 1 : 0;
    }
}
