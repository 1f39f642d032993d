/*
 * Keeps a persistent log of recent key presses and builds the status text for the settings page.
 * record merges or appends an entry into a list that load reads once from SharedPreferences, then
 * posts DispatchTask(16) to the main thread two seconds later. parse and toText convert between
 * that list and tab-separated text. record and buildStatusReport touch history and appContext only
 * while holding the KeyLogStore class lock.
 */
package app.action;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.desktop.KeyBinding;
import app.desktop.LayoutConfig;
import app.launcher.DispatchTask;

import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.system.KeyMapService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** “记录按键”的入口：最近按键进持久化日志，同一个键连按合并计数，供设置页对照。 */
public abstract class KeyLogStore {
    private static final String SP = "keylog", SP_LOG = "log";
    /** 日志最多留这么多条。 */
    private static final int KEY_LOG_MAX = 20;
    /** 同一个键连按在这个窗口内只记一条、以次数表示。 */
    private static final long KEY_LOG_MERGE_MS = 10_000L;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The list stays null until the first load, which fills it.
     */
    public static ArrayList<String[]> history;   // 进程内缓存：每条 {毫秒时间戳, 次数, 按键说明}
    public static Context appContext;            // 只存 ApplicationContext，不会成内存泄漏
    /**
     * While this is true, record posts nothing more; nothing in this class sets it back to false.
     */
    public static boolean scheduled;

    /** 记一次按键：desc 是显示用的按键说明。 */
    public static void record(Context ctx, String desc) {
        if (ctx == null || desc == null || desc.isEmpty()) return;
        synchronized (KeyLogStore.class) {
            // load needs this context to open SharedPreferences on the first read.
            appContext = ctx.getApplicationContext();
            List<String[]> h = load();
            appendEntry(h, System.currentTimeMillis(), desc);
            // 两秒后交给主线程处理，同一时间只排一次
            if (!scheduled) {
                scheduled = true;
                mainHandler.postDelayed(new DispatchTask(16), 2000L);
            }
        }
    }

    /** 序列化成 {时间戳, 次数, 说明} 一行一条，制表符分隔。 */

    public static String toText(ArrayList<String[]> log) {
        StringBuilder sb = new StringBuilder();
        for (String[] e : log) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(e[0]).append('\t').append(e[1]).append('\t').append(e[2]);
        }
        return sb.toString();
    }

    /** 一条映射的按键说明：普通按键给键名和键码，其余来源交给 KeyLogHelper。 */
    public static String describe(KeyBinding m) {
        if ("key".equals(m.src)) {
            return "普通按键 " + KeyMapService.keyCodeLabel(m.keyCode) + "（键码 " + m.keyCode + "）";
        }
        return KeyLogHelper.describeKeyItem(m);
    }

    /** 读日志：第一次从 SharedPreferences 读出并缓存，之后直接用缓存。 */
    public static List<String[]> load() {
        // Any RuntimeException, including one caused by a null appContext, caches an empty list,
        // and stored preferences are not read again in this process.
        if (history == null) {
            try {
                history = parse(
                        appContext.getSharedPreferences(SP, Context.MODE_PRIVATE).getString(SP_LOG, ""));
            } catch (RuntimeException e) {
                history = new ArrayList<>();
            }
        }
        return history;
    }

    /**
     * This is the inverse of toText, but it does not apply the 20-entry cap; appendEntry trims the
     * list on the next press.
     */
    public static ArrayList<String[]> parse(String text) {
        ArrayList<String[]> log = new ArrayList<>();
        if (text == null || text.isEmpty()) return log;
        for (String line : text.split("\n")) {
            // The limit of 3 keeps any extra tabs inside the description field; lines with fewer
            // than three fields are dropped.
            String[] e = line.split("\t", 3);
            if (e.length != 3) continue;
            try {
                // The parsed values are discarded; these calls only reject lines whose time or
                // count is not numeric, and the raw strings are kept.
                Long.parseLong(e[0]);
                Integer.parseInt(e[1]);
            } catch (NumberFormatException ignored) {
                continue;   // 一行串了不影响别的
            }
            log.add(e);
        }
        return log;
    }

    /** 记一次按下：与上一条是同一个动作、且间隔在窗口内就合并进去，否则追加一条。 */
    public static void appendEntry(List<String[]> log, long now, String desc) {
        // Replacing tabs and newlines keeps each entry to one line with three fields when it is
        // serialized.
        String clean = desc.replace('\t', ' ').replace('\n', ' ');
        if (!log.isEmpty()) {
            String[] last = log.get(log.size() - 1);
            // Example: last entry {5000, 2, "Vol+"}, a new "Vol+" at 12000 gives a gap of 7000 <
            // 10000, so the entry becomes {12000, 3, "Vol+"}.
            if (last[2].equals(clean) && now - Long.parseLong(last[0]) < KEY_LOG_MERGE_MS) {
                // The window is measured from the latest press, so presses 9 s apart keep merging
                // into one entry.
                last[0] = String.valueOf(now);
                last[1] = String.valueOf(Integer.parseInt(last[1]) + 1);
                return;
            }
        }
        // Past 20 entries the oldest are removed from the front.
        log.add(new String[]{String.valueOf(now), "1", clean});
        while (log.size() > KEY_LOG_MAX) log.remove(0);
    }

    /**
     * 设置页入口行下面的中文状态摘要——一条能看全的“现在怎么样了”。
     * 每一项都是排查问题时要先问的：映射有几条、接上没有、记录在不在、上次按了什么。
     */
    public static String buildStatusReport(SettingsActivity a, LayoutConfig cfg) {
        StringBuilder sb = new StringBuilder("按键映射：");
        int enabled = 0;
        for (KeyBinding m : cfg.keyMaps) if (m.enabled) enabled++;
        sb.append(cfg.keyMaps.isEmpty() ? "没有映射"
                : cfg.keyMaps.size() + " 条（启用 " + enabled + " 条）");
        boolean connected = KeyMapService.isConnected();
        sb.append(" · 无障碍服务").append(connected ? "已连上"
                : (KeyMapService.isServiceEnabled(a) ? "打开了、没连上" : "没开"));
        // 监听状态一行说清：媒体键、车机广播、系统日志
        ArrayList<String> sysLog = new ArrayList<>();
        // The media-key and broadcast-listener items appear only under the system UID; the
        // log-reader item is added in every case.
        if (MapLaunchHelper.isSystemUid()) {
            sysLog.add("媒体键" + (KeyLogHelper.mediaKeyListener != null ? "在听" : "没开"));
            sysLog.add("车机广播" + (KeyLogHelper.registeredActions.isEmpty() ? "没开" : "在听 " + KeyLogHelper.registeredActions.size() + " 种"));
        }
        Thread reader = KeyLogHelper.keyLogThread;
        sysLog.add(reader != null && reader.isAlive() ? "系统日志在读"
                : (MapLaunchHelper.isSystemUid() ? "系统日志没开" : "系统日志读不了（要连着 Shizuku）"));
        String sysStat = String.join("、", sysLog);
        if (!sysStat.isEmpty()) sb.append(" · ").append(sysStat);
        sb.append('\n');
        for (int i = 0; i < cfg.keyMaps.size(); i++) {
            KeyBinding m = cfg.keyMaps.get(i);
            sb.append("  ").append(i + 1).append(". ");
            StringBuilder line = new StringBuilder(describe(m));
            // Internal-source bindings read as a single press; the rest show long or short press.
            line.append(m.isInternalSource() ? " · 按一下"
                    : (m.longPress ? " · 长按" : " · 短按"));
            ActionInfo hit = ActionCatalog.findAction(m.action);
            // When the catalog has no entry, the raw action string is shown.
            line.append(" → ").append(hit != null ? hit.label : m.action);
            if (m.isLaunchAction()) line.append(m.pkg.isEmpty() ? "（没选应用）" : "（选了应用）");
            if (m.isSwitchAction()) line.append("：").append(KeyMapService.keyCodeLabel(m.toKey));
            if (!m.enabled) line.append(" · 停用了");
            if (!m.device.isEmpty()) line.append(" · 只认录到的设备");
            if (m.pass) line.append(" · 原键放行");
            sb.append(line.toString()).append('\n');
        }
        List<String[]> log;
        synchronized (KeyLogStore.class) {
            appContext = a.getApplicationContext();
            // The copy is taken under the lock, so the formatting below iterates a snapshot rather
            // than the shared list.
            log = new ArrayList<>(load());
        }
        if (log.isEmpty()) {
            // 没有记录时，只在配过映射时提示一句
            if (!cfg.keyMaps.isEmpty()) sb.append("  还没记到按键（2.0.27 起记）\n");
            return sb.toString();
        }
        sb.append("  最近按键（新的在后）：\n");
        // A new formatter is built on each call because SimpleDateFormat instances are not
        // thread-safe.
        DateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA);
        for (String[] e : log) {
            sb.append("  ").append(df.format(new Date(Long.parseLong(e[0])))).append(' ').append(e[2]);
            // The count shows only when it is not "1", for example "(×3)".
            if (!"1".equals(e[1])) sb.append("（×").append(e[1]).append('）');
            sb.append('\n');
        }
        return sb.toString();
    }
}
