/*
 * Holds the fixed catalogue of helper tools, a per-tool state cache and the rule that builds
 * download paths. A static block fills the ten-slot array in display order. Some entries set
 * minApi or premium after construction through the reused local t. getState creates a cache entry
 * for an id on first use, and getApkPath joins the API base URL with a tool's id.
 */
package app.action;

import app.launcher.AppUtils;
import app.net.ApiClient;

import java.util.HashMap;

public abstract class ToolRegistry
{
    /**
     * Exactly ten slots, all filled below. TOOLS is the same array object, not a copy.
     */
    public static final ToolInfo[] tools = new ToolInfo[10], TOOLS = tools;

    static
    {
        tools[0] = new ToolInfo("usb-camera", "example.cartools.usbreversecamera",
                "de75b65eda00637c57a29bb4bdbaf5b34cd266de7a46d3b4a96b150eebbb3100",
                "USB 倒车摄像头",
                "插 USB 摄像头当倒车影像，挂倒挡自动跳出来。");
        tools[1] = new ToolInfo("volume-tool", "example.cartools.volumelock",
                "955a5dc2c73c005bb3f1ce4292a6e825d4323c370032f7b2b629c6916a4cdfde",
                "音量 100% 工具",
                "把系统音量上限放开到 100%，车上外放才够响。");

        // t is reused for entries whose minApi or premium must be set after the constructor
        // returns.
        ToolInfo t = new ToolInfo("dalrovo-installer", "example.carlauncher.dalrovo",
                "1145125856b50ea81b94338c841301a8fa0dcf0380087091967ee5bc94867d3d",
                "开机动画安装器",
                "把「高级功能 → 开机动画」生成的动画装进系统。需要 root（Magisk、KernelSU 或 APatch）。");

        t.minApi = 29;
        tools[2] = t;

        tools[3] = new ToolInfo("diplay", "example.carplaydev.diplay",
                "a9e417c7d7f33a4c82d5413c6a3a2b645dde316a31970798a52879dce489a5bc",
                "CarPlay 平板端（DiPlay）",
                "iPhone 无线或用数据线连上本机，就能用 CarPlay，手机不用装东西。第三方开源，非苹果认证。");

        // The leading 0 selects the constructor that marks this tool as needing root.
        t = new ToolInfo(0, "nethelper", "example.carlauncher.nethelper",
                "8298e95a07b652e23c200f46ebcfd4693d369b5d3e0ba937ae7e7b657a67651a",
                "野菜连接助手",
                "普通版「连接 / 断开某个 WIFI」「连接 / 断开某个蓝牙设备」要靠它代做（系统不让普通应用直接做）。装好后打开它开一次定位权限。");
        t.minApi = 29;
        tools[4] = t;

        t = new ToolInfo("zte-voice", "com.local.ztevoiceunlock",
                "b9c32aad41de96b0c818a11fb4910162e6beba229b915ff0d8cc823963b97685",
                "中兴语音助手唤醒控制器",
                "中兴 W200DS 的智慧语音：打开隐藏的「小兴小兴」语音唤醒，亮屏时在任何界面都能唤醒，语音导航用哪个地图自己选。需要 root 和 LSPosed。",
                false, 100, true);
        tools[5] = t;

        t = new ToolInfo("voice", "example.carlauncher.voice",
                "8298e95a07b652e23c200f46ebcfd4693d369b5d3e0ba937ae7e7b657a67651a",
                "野菜语音",
                "语音的识别引擎：说唤醒词（默认「你好野菜」，可以改）叫醒野菜，「下一首」「导航回家」这些常用的话在本机就能认出来。语音是会员功能。");
        t.minApi = 27;
        // Premium makes this tool unlocked even though its priority is 0.
        t.premium = true;
        tools[6] = t;

        t = new ToolInfo("tts", "example.carlauncher.tts",
                "8298e95a07b652e23c200f46ebcfd4693d369b5d3e0ba937ae7e7b657a67651a",
                "野菜播报",
                "会说中文的播报声音（女声）：车机自带的播报不会说中文时装它，野菜的语音回复、高德导航都能念出来。全在本机合成、不联网，安装包约 137 MB。");
        t.minApi = 27;
        tools[7] = t;

        tools[8] = new ToolInfo("gpsshare", "cn.gpsshare.app",
                "bab586950b2429b4d4525c23f91c91338c5cfcf6bab9e5721720d25ed4d0e09b",
                "GPS共享",
                "手机当本机的 GPS：手机和本机连同一个 Wi-Fi / 热点或蓝牙，本机没信号、定位飘的时候用手机的定位导航。手机和本机都要装；本机要在开发者选项里把它选成模拟位置应用，有 root 也可以直接写进系统定位。");

        // Another root-requiring tool with a minimum of API 29.
        t = new ToolInfo(0, "shizuku", "moe.shizuku.privileged.api",
                "268b5590e868fb08bae7e0ac413564cd1ff88f5ccff74af9dbd0dc918e30db30",
                "Shizuku",
                "普通版开真画中画（把应用放进窗口）要靠它。装好后照「系统与工具 → 权限 → 真画中画」里的步骤启动它、给野菜授权；车机重启后要再启动一次。第三方开源工具，这里是官方原版。");
        t.minApi = 29;
        tools[9] = t;
    }

    /**
     * Keyed by tool id. Entries are created only through getState.
     */
    public static final HashMap<String, CacheEntry> stateCache = new HashMap<String, CacheEntry>();

    /**
     * Locked on the class, so two callers cannot create two entries for the same id. It never
     * returns null.
     */
    public static synchronized CacheEntry getState(String toolId)
    {
        CacheEntry entry = stateCache.get(toolId);
        if (entry == null)
        {
            entry = new CacheEntry();
            // A size of -1 marks a fresh entry with no size known yet.
            entry.size = -1;
            stateCache.put(toolId, entry);
        }
        return entry;
    }

    public static String getApkPath(ToolInfo info) {
        // Example: for id "tts" the path is the base URL followed by "/tools/tts/apk".
        return AppUtils.concat(new StringBuilder().append(ApiClient.baseUrl).append("/tools/"), info.toolId, "/apk");
    }
}
