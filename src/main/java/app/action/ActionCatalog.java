/*
 * Holds fixed, read-only catalogs of automation entries: triggers, performable actions, key-only
 * actions and conditions. Each entry is an ActionInfo with a key, label, category, optional hint
 * and an argument kind. Static initialization runs top to bottom: the source lists and the none,
 * garden-toggle and home-follow constants are built first. A later static block then derives
 * actions, gardenChoices and homeChoices, using findAction, which reads those constants. The same
 * key string, such as wifi_on or screen_off, can name a trigger, an action and a condition, so a
 * lookup's result depends on which list is searched. getArgKind builds on findAction;
 * getUnavailableHint and the two parse methods stand alone.
 */
package app.action;

import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 动作目录：触发事件、可选动作、按键专用动作和条件的清单。
 */
public abstract class ActionCatalog {

    // ===== 触发事件 =====
    public static final List<ActionInfo> systemActions = Collections.unmodifiableList(new ArrayList<ActionInfo>(Arrays.asList(
            new ActionInfo("desktop_start", "桌面启动", "桌面功能", "野菜桌面这个进程刚起来那一下（换主题、转屏重建不算）。", 0),
            new ActionInfo("boot", "系统启动", "系统", "车机开机、解锁之后。", 0),
            new ActionInfo("fyt_wake", "方易通休眠唤醒", "系统",
                    "方易通车机熄火休眠后再打火、醒过来那一下。别的车机不会触发；真正开机用「系统启动」。", 0),
            new ActionInfo("fyt_sleep", "方易通熄火休眠", "系统",
                    "方易通车机熄火、准备进休眠那一下。车机很快就睡下去，延迟秒数会被忽略，只适合「暂停音乐」这类快操作。别的车机不会触发。", 0),
            new ActionInfo("shutdown", "系统关机", "系统", "关机前只有一两秒可用，延迟秒数会被忽略，只适合「暂停音乐」这类快操作。", 0),
            new ActionInfo("screen_on", "屏幕点亮", "系统", "设了锁屏密码的机器这时还锁着，要等解锁的用「解锁屏幕」。", 0),
            new ActionInfo("screen_off", "屏幕关闭", "系统", null, 0),
            new ActionInfo("unlocked", "解锁屏幕", "系统", "没有锁屏的机器亮屏就算解锁。", 0),
            new ActionInfo("wifi_on", "WIFI 已连接", "系统", null, 0),
            new ActionInfo("wifi_off", "WIFI 已断开", "系统", "信号抖一下不算：到延迟时间还没连回来才做。", 0),
            new ActionInfo("cell_on", "移动网络已连接", "系统", null, 0),
            new ActionInfo("cell_off", "移动网络已断开", "系统", null, 0),
            new ActionInfo("bt_on", "蓝牙已打开", "系统", null, 0),
            new ActionInfo("bt_off", "蓝牙已关闭", "系统", null, 0),
            new ActionInfo("app_open", "某个应用打开时", "应用", "全屏打开、在画中画里打开都算；切出去 30 秒内又回来、熄屏再亮屏都不算重新打开。普通版要先开「使用情况访问」（系统与工具 → 权限）。", 1),
            new ActionInfo("bt_dev_on", "连接到某个蓝牙设备", "蓝牙设备", "从已配对的设备里选，也可以选「任意设备」。", 3),
            new ActionInfo("bt_dev_off", "断开了某个蓝牙设备", "蓝牙设备", "到延迟时间再看一眼，已经重新连上就不做——车机蓝牙常有断一下又连上的情况。", 3),
            new ActionInfo("usb_on", "USB 设备连接", "外接设备", "U 盘、USB 摄像头、CarPlay 盒子这类插到 USB 口上的设备，插哪个都算。插线充电不算，那个用「开始充电」。", 0),
            new ActionInfo("usb_off", "USB 设备断开", "外接设备", "拔哪个都算。断一下马上又连上的不算。", 0),
            new ActionInfo("headset_on", "耳机插入", "外接设备", "有线耳机，3.5 毫米和 USB 耳机都算；蓝牙耳机用「连接到某个蓝牙设备」。", 0),
            new ActionInfo("headset_off", "耳机拔出", "外接设备", null, 0),
            new ActionInfo("power_on", "开始充电", "电源", "接的是 ACC 电（点火才供电）的车机，用这条比蓝牙更直接。", 0),
            new ActionInfo("power_off", "断开充电", "电源", null, 0),
            new ActionInfo("amap_ready", "高德启动完成", "地图", "只认高德车机版，手机版高德不发这个信号。", 0),
            new ActionInfo("amap_nav_start", "开始导航（高德）", "地图", "只认高德车机版。", 0),
            new ActionInfo("amap_nav_end", "结束导航（高德）", "地图", "只认高德车机版。", 0)
    )));

    // ===== 可选动作 =====
    public static final List<ActionInfo> extraActions = Collections.unmodifiableList(new ArrayList<ActionInfo>(Arrays.asList(
            new ActionInfo("open_app", "全屏打开应用", "应用", null, 1),
            new ActionInfo("open_window", "在画中画打开应用", "应用", null, 1),
            new ActionInfo("app_background", "后台启动应用", "应用", "界面不出来，应用在后台起来。音乐软件起来后要放歌，在后面再接一个「播放音乐」。个别没有后台入口的应用：公签版在看不见的窗口里打开，普通版会全屏闪一下再回到野菜。", 1),
            new ActionInfo("restart_launcher", "重启桌面", "应用", "窗口和后台实例全部重来。", 0),
            new ActionInfo("home", "回到野菜桌面", "桌面功能", "拉不到前台时改发一个主页键。", 0),
            new ActionInfo("home_nav", "回到野菜桌面并放大地图", "桌面功能", "放大存档里放着导航类应用的那个窗口；没有就只回桌面。", 0),
            new ActionInfo("home_plain", "回到野菜桌面（取消放大）", "桌面功能", null, 0),
            new ActionInfo("system_home", "返回系统桌面", "桌面功能", null, 0),
            new ActionInfo("garden_on", "进入菜园", "桌面功能", null, 0),
            new ActionInfo("garden_off", "退出菜园", "桌面功能", null, 0),
            new ActionInfo("immerse", "进入媒体沉浸页", "桌面功能", "菜园里只有封面、歌词和上一曲 / 播放 / 下一曲的那一页。左右滑或按返回回到菜园。", 0),
            new ActionInfo("windows_close", "关掉全部画中画", "桌面功能", "只关正在跑的窗口，存档里谁在哪一格不动。", 0),
            new ActionInfo("windows_open", "重新打开画中画", "桌面功能", "按存档把窗口开回来。", 0),
            new ActionInfo("windows_refresh", "刷新窗口画面", "桌面功能", "屏幕上突然多出一大块黑、窗口画面不动时用：每个画中画窗口的画面断开再接上，应用不重开。", 0),
            new ActionInfo("ratios_reset", "窗口比例恢复默认", "桌面功能", null, 0),
            new ActionInfo("voice", "语音：听一句命令", "桌面功能", "会员功能。说「打开网易云音乐」「导航回家」「下一首」这类；说别的会联网识别。要先在车机工具里装「野菜语音」。", 0),
            new ActionInfo("music_open", "打开音乐应用", "音乐", "在画中画打开。", 2),
            new ActionInfo("music_play", "播放音乐", "音乐", "通过播放器的媒体会话发播放；没有会话就发系统媒体键把播放器拉起来，10 秒内没放起来会再按几次。", 0),
            new ActionInfo("music_play_key", "播放音乐（模拟按键）", "音乐", "按一下真正的「播放」硬件键，有的播放器只认这个。", 0),
            new ActionInfo("music_play_launch", "播放音乐（先拉起播放器）", "音乐", "播放器没在跑就先在画中画打开它，等它准备好（最多 15 秒）再发播放。", 2),
            new ActionInfo("music_force", "强制播放", "音乐", "每 2 秒发一次播放，直到在放为止，最多 30 秒。", 0),
            new ActionInfo("music_pause", "暂停音乐", "音乐", null, 0),
            new ActionInfo("music_toggle", "播放 / 暂停", "音乐", "在放就暂停，没在放就播放：按一下放、再按一下停。", 0),
            new ActionInfo("music_next", "下一曲", "音乐", null, 0),
            new ActionInfo("music_prev", "上一曲", "音乐", null, 0),
            new ActionInfo("vol_set", "设置媒体音量", "音乐", "调的是安卓系统的媒体音量。很多车机喇叭的音量由车机自己管（方向盘、旋钮调的那个），系统媒体音量调了没用，这时改用「音量 +」「音量 −」。音量是按出声的设备分开记的：要调车机蓝牙的音量，触发选「连接到某个蓝牙设备」并延迟 3 秒左右，等声音切到蓝牙再调。调到较高时系统可能弹「可能损害听力」的提醒：公签版直接跳过；普通版开了「野菜音量确认」会替你点确定，不开就自己点一下。", 6),
            new ActionInfo("vol_up", "音量 +", "音乐", "加几格。先调系统媒体音量，这台车机的系统音量调不动就像方向盘、旋钮一样发音量键，调的是车机自己的音量。系统音量变了喇叭却不跟的车机，到「系统与工具 → 系统」把「车机音量」改成「模拟音量键」。普通版发按键要连着 Shizuku。", 9),
            new ActionInfo("vol_down", "音量 −", "音乐", "减几格。做法同「音量 +」。", 9),
            new ActionInfo("amap_sky", "切换天空视角", "高德地图", "只对高德车机版有效。", 0),
            new ActionInfo("amap_home", "回到高德首页", "高德地图", "只对高德车机版有效。", 0),
            new ActionInfo("hotspot_on", "开启热点", "系统", "需要平台签名版。", 0),
            new ActionInfo("hotspot_off", "关闭热点", "系统", "需要平台签名版。", 0),
            new ActionInfo("wifi_on", "开启 Wifi", "系统", null, 0),
            new ActionInfo("wifi_off", "关闭 Wifi", "系统", null, 0),
            new ActionInfo("bt_on", "开启蓝牙", "系统", null, 0),
            new ActionInfo("bt_off", "关闭蓝牙", "系统", null, 0),
            new ActionInfo("bt_restart", "重启蓝牙", "系统", "关掉，等 2 秒，再打开。", 0),
            new ActionInfo("wifi_connect", "连接到某个 WIFI", "系统", "从本机保存过的网络里选；WIFI 关着会先打开。普通版要装「野菜连接助手」（车机工具里）。", 5),
            new ActionInfo("wifi_disconnect", "断开某个 WIFI", "系统", "断开后它不会自动重连，直到再「连接到某个 WIFI」或在系统设置里手动连。选「现在连着的那个」就是不管是谁都断。普通版要装「野菜连接助手」。", 5),
            new ActionInfo("bt_connect", "连接到某个蓝牙设备", "系统", "从已配对的设备里选；蓝牙关着会先打开。普通版多数机器也能用，不行就装「野菜连接助手」。", 3),
            new ActionInfo("bt_disconnect", "断开某个蓝牙设备", "系统", "选「任意设备」就是把现在连着的全部断开。普通版多数机器也能用，不行就装「野菜连接助手」。", 3),
            new ActionInfo("screen_lock", "锁屏", "屏幕", "息屏并立即锁定，等于按一下电源键。", 0),
            new ActionInfo("screen_off", "息屏（不锁定）", "屏幕", "只关屏。锁不锁按系统自己的「息屏后自动锁定」时间来。", 0),
            new ActionInfo("screen_wake", "亮屏", "屏幕", "设了锁屏密码会停在锁屏页，野菜不能替你解锁。", 0),
            new ActionInfo("screen_wake_home", "亮屏并回到野菜桌面", "屏幕", null, 0),
            new ActionInfo("theme_toggle", "切换野菜的日夜模式", "屏幕", "只管野菜自己。系统和别的应用用下面的「系统深色模式」。", 0),
            new ActionInfo("theme_dark", "野菜改成深色", "屏幕", null, 0),
            new ActionInfo("theme_light", "野菜改成浅色", "屏幕", null, 0),
            new ActionInfo("sys_dark_on", "打开系统深色模式", "屏幕", "系统和高德、音乐这些应用一起变深。需要平台签名版（公签版、氢桌面版），普通版系统不让切。野菜主题选「跟随系统」的话野菜也跟着变。", 0),
            new ActionInfo("sys_dark_off", "关闭系统深色模式", "屏幕", "需要平台签名版，普通版系统不让切。", 0),
            new ActionInfo("rotate_on", "打开自动旋转", "屏幕", "普通版要先给野菜开「修改系统设置」（系统与工具 → 权限）。", 0),
            new ActionInfo("rotate_off", "关闭自动旋转", "屏幕", "普通版要先给野菜开「修改系统设置」（系统与工具 → 权限）。", 0)
    )));

    // 按键专用动作
    public static final List<ActionInfo> keyActions;

    static {
        // The entries are collected in a local list before wrapping. Their add order becomes the
        // order of keyActions and of the key-only tail of actions.
        List<ActionInfo> k = new ArrayList<>();
        k.add(new ActionInfo("key_back", "返回", "按键专用", null, 0));
        k.add(new ActionInfo("key_home", "主页", "按键专用", null, 0));
        k.add(new ActionInfo("key_recents", "最近任务", "按键专用", null, 0));
        k.add(new ActionInfo("key_notifications", "拉下通知栏", "按键专用", null, 0));
        k.add(new ActionInfo("drawer", "打开应用列表", "按键专用", null, 0));
        k.add(new ActionInfo("focus_next", "焦点切到下一个窗口", "按键专用",
                "窗口工具条跟着焦点走。", 0));
        k.add(new ActionInfo("maximize_toggle", "放大 / 还原当前窗口", "按键专用", null, 0));
        k.add(new ActionInfo("stage_swap_1", "台前调度：侧栏第 1 个换到主屏", "按键专用", null, 0));
        k.add(new ActionInfo("stage_swap_2", "台前调度：侧栏第 2 个换到主屏", "按键专用", null, 0));
        k.add(new ActionInfo("stage_swap_3", "台前调度：侧栏第 3 个换到主屏", "按键专用", null, 0));
        // remap is the only key-only entry with a nonzero kind (4). The later static block
        // excludes it from actions, so it is reachable only through keyActions or findAction.
        k.add(new ActionInfo("remap", "改成另一个键", "按键专用",
                "比如把方向盘的「下一曲」改成「播放 / 暂停」。", 4));
        // Callers get an UnsupportedOperationException if they try to modify this list; the local
        // list k is not kept anywhere else.
        keyActions = Collections.unmodifiableList(k);
    }

    /**
     * findAction returns this object for "none" only after the extraActions and keyActions
     * searches miss. It is also the first entry of actions and gardenChoices.
     */
    public static final ActionInfo noneAction = new ActionInfo("none", "不做什么", "常用", null, 0);

    public static final List<ActionInfo> actions, homeChoices, gardenChoices, conditions;

    public static final ActionInfo gardenToggleAction = new ActionInfo("garden_toggle", "进入 / 退出菜园", "常用", "原来悬浮野菜键长按就是这个。", 0);
    public static final ActionInfo homeFollowAction = new ActionInfo("home_follow", "跟系统一样", "常用", "野菜是默认桌面时回野菜，不是时回原车桌面。", 0);
    /**
     * The defaults are the same object references as the two constants, so an identity comparison
     * with gardenToggleAction or homeFollowAction holds.
     */
    public static final ActionInfo LEAF_LONG_DEFAULT = gardenToggleAction, HOME_KEY_DEFAULT = homeFollowAction;
    static {
        // 常用清单：「不做什么」、几个改归「常用」分类的动作、全部可选动作，再加除改键外的按键专用动作
        List<ActionInfo> common = new ArrayList<>();
        common.add(noneAction);
        // The array order sets the order of the promoted copies right after 不做什么. Each of these
        // seven keys resolves through findAction: four are in extraActions and three in
        // keyActions.
        String[] k = {"home", "key_back", "key_home", "system_home", "open_app", "drawer", "voice"};
        for (String key : k) { ActionInfo a = findAction(key);
            // The copy keeps key, label, detail and argKind and changes only the category to 常用.
            // Its key also stays in the extraActions or keyActions entries added below, so
            // actions holds each of these keys twice.
            if (a != null) common.add(new ActionInfo(a.key, a.label, "常用", a.hint, a.kind)); }
        // All 52 extra actions follow in declaration order, so actions ends up as 1 + 7 + 52 + 10
        // = 70 entries.
        common.addAll(extraActions);
        // remap is filtered out here, so it is also missing from gardenChoices and homeChoices,
        // which are built from actions.
        for (ActionInfo a : keyActions) if (!"remap".equals(a.key)) common.add(a);
        actions = Collections.unmodifiableList(common);
        // The anonymous ArrayList subclass fills itself in its instance initializer. The list
        // opens with the garden toggle, followed by all of actions in order, including 不做什么.
        gardenChoices = Collections.unmodifiableList(new ArrayList<ActionInfo>() {{ add(gardenToggleAction); addAll(actions); }});
        // From the 70 entries of actions, this drops 不做什么 and both key_home entries, then adds the
        // two constants in front, giving 69 entries.
        homeChoices = Collections.unmodifiableList(new ArrayList<ActionInfo>() {{
            add(homeFollowAction); add(gardenToggleAction);
            // Skips 不做什么 and the key_home entries, but both copies of the other promoted actions
            // stay. homeFollowAction and gardenToggleAction come first and are added only here,
            // never taken from actions.
            for (ActionInfo a : actions) if (!noneAction.key.equals(a.key) && !"key_home".equals(a.key)) add(a);
        }});
        // Condition keys reuse trigger and action keys, but findAction never searches this list. A
        // condition has to be looked up with findIn(key, conditions); findAction("wifi_on")
        // returns the 开启 Wifi action, not the condition.
        conditions = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(
                new ActionInfo("screen_on", "屏幕亮着", "屏幕", null, 0), new ActionInfo("screen_off", "屏幕关着", "屏幕", null, 0),
                new ActionInfo("unlocked", "已解锁", "屏幕", "亮着屏、而且不停在锁屏页。没设锁屏的机器亮屏就算。", 0),
                new ActionInfo("theme_dark", "深色模式", "屏幕", "野菜现在是深色（夜间）。", 0),
                new ActionInfo("theme_light", "浅色模式", "屏幕", "野菜现在是浅色（白天）。", 0),
                new ActionInfo("bt_dev_on", "连着某个蓝牙设备", "蓝牙设备", "选「任意设备」= 连着随便哪个蓝牙设备都算。", 3),
                new ActionInfo("bt_dev_off", "没连某个蓝牙设备", "蓝牙设备", "选「任意设备」= 一个蓝牙设备都没连。", 3),
                new ActionInfo("wifi_on", "WIFI 连着", "网络", null, 0), new ActionInfo("wifi_off", "WIFI 没连", "网络", null, 0),
                new ActionInfo("cell_on", "移动网络连着", "网络", null, 0), new ActionInfo("cell_off", "移动网络没连", "网络", null, 0),
                new ActionInfo("power_on", "在充电", "电源", null, 0), new ActionInfo("power_off", "没在充电", "电源", null, 0),
                new ActionInfo("music_playing", "正在放音乐", "音乐", "随便哪个应用在出声都算。", 0),
                new ActionInfo("music_idle", "没在放音乐", "音乐", null, 0),
                new ActionInfo("time_range", "在某个时间段内", "时间", "可以跨午夜，比如 22:00 – 06:00。", 7),
                new ActionInfo("weekdays", "在星期几", "时间", null, 8)
        )));
    }

    /** 依次在可选动作、按键专用动作里找，再认菜园切换、跟系统一样和「不做什么」；找不到返回 null。 */
    public static ActionInfo findAction(String key) {
        // extraActions is searched before keyActions. The two lists share no keys, but
        // trigger-only keys such as usb_on are in neither, so they fall through to null.
        ActionInfo a = findIn(key, extraActions);
        if (a == null) a = findIn(key, keyActions);
        // These checks return early, so the constants win only when neither list matched.
        if (a == null && gardenToggleAction.key.equals(key)) return gardenToggleAction;
        if (a == null && homeFollowAction.key.equals(key)) return homeFollowAction;
        // A null key reaches this point and returns null, because findIn and the equals calls on
        // literals return false for null.
        if (a == null) a = "none".equals(key) ? noneAction : null;
        return a;
    }
    public static ActionInfo findIn(String key, List<ActionInfo> list) {
        // Returns the first match, so for a list with repeated keys, such as actions, the earlier
        // entry wins. For actions, that means the 常用 copy.
        for (ActionInfo a : list) if (a.key.equals(key)) return a;
        return null;
    }

    /** 取出清单里各动作的 key。 */
    public static String[] toKeyArray(List<ActionInfo> list) {
        // The array has the same length and order as the list. Keys that repeat in the list, as in
        // actions, repeat in the array.
        String[] a = new String[list.size()];
        for (int i = 0; i < a.length; i++) a[i] = list.get(i).key;
        return a;
    }

    /** 普通版下这个动作的限制说明；没有限制时返回 null。 */
    public static String getUnavailableHint(String key) {
        // When FytBoard.isSystemUid() is true, every key gets null without looking at the key.
        // Otherwise the key must be non-null, because a Java switch on a null String throws
        // NullPointerException.
        if (FytBoard.isSystemUid()) return null;
        int sdk = Build.VERSION.SDK_INT;
        // The switch matches on the key string alone, so a trigger or condition key that equals an
        // action key, such as screen_off, gets the action's hint.
        switch (key) {
            case "screen_lock":
                return "普通版要连着 Shizuku，或者开着「野菜按键」无障碍服务，才能锁屏。";
            case "screen_off":
                return "普通版要连着 Shizuku 才能息屏。";
            case "wifi_on": case "wifi_off":
                // SDK 29 is Android 10. On SDK 28, wifi_on returns null; on SDK 29 or above, it
                // returns the hint.
                return sdk >= 29 ? "普通版在安卓 10 及以上开关不了 WIFI（系统不让应用直接开关），到点不会有反应。" : null;
            case "bt_on": case "bt_off": case "bt_restart":
                // SDK 33 is Android 13. bt_restart shares the hint because it switches Bluetooth
                // off and on.
                return sdk >= 33 ? "普通版在安卓 13 及以上开关不了蓝牙（系统不让应用直接开关），到点不会有反应。" : null;
            case "remap":
                return "普通版要连着 Shizuku 才能改发成另一个键。";
            default: return null;
        }
    }

    /** 动作要用户先填的参数种类；找不到的动作按 0。 */
    public static int getArgKind(String key) {
        // The kind comes from the entry findAction picks. For example, vol_up gives 9 and remap
        // gives 4, while usb_on, which findAction does not find, gives 0, the same as entries
        // declared with kind 0.
        ActionInfo a = findAction(key);
        return a == null ? 0 : a.kind;
    }

    /** 百分比参数文本（0–100）→ 0–100 的整数，非法兜底 100。 */
    public static int parsePercent(String s) {
        // Only null and "" are caught here. A whitespace-only string trims to "" inside the try
        // block, makes parseInt throw, and also yields 100.
        if (s == null || s.isEmpty()) return 100;
        // Out-of-range values are clamped, not rejected: " 75 " becomes 75, "150" becomes 100 and
        // "-5" becomes 0. Decimals such as "50.5" and values beyond int range throw
        // NumberFormatException and fall back to 100.
        try { return Math.max(0, Math.min(100, Integer.parseInt(s.trim()))); }
        catch (NumberFormatException e) { return 100; }
    }

    /** 次数参数文本（1–20）→ 1–20 的整数，非法兜底 1。 */
    public static int parseCount(String s) {
        // The fallback here is 1, not 100, so empty or missing count text means a single step.
        if (s == null || s.isEmpty()) return 1;
        // Clamped to 1–20: "0" becomes 1, "25" becomes 20 and "3" stays 3. Non-numeric text and
        // int overflow fall back to 1.
        try { return Math.max(1, Math.min(20, Integer.parseInt(s.trim()))); }
        catch (NumberFormatException e) { return 1; }
    }

}
