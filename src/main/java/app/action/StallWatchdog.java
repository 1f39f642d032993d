package app.action;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.launcher.DispatchTask;
import app.launcher.EntryFilter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * 主线程卡顿和死机前的脚印：记在 SharedPreferences 里，再拼成给人看的报告。{@code commit()} 同步写。
 */
public abstract class StallWatchdog {

    public static volatile long aliveAt;
    public static long mainOkAt;
    public static String busyLabel;
    public static long busySince;

    public static Handler handler;
    /** 看门狗线程起来的时刻（uptime）。 */
    public static long startedAt;

    public static SharedPreferences prefs;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final DispatchTask writeQueue = new DispatchTask(15);
    public static final WatchdogTask heartbeat = new WatchdogTask(1);

    /** 记一次主线程卡顿：起点|时长|卡在哪，最多留最近 3 条。 */
    public static void recordStall(long startedAt, long spentMs, String trace) {
        synchronized (StallWatchdog.class) {
            final SharedPreferences preferences = prefs;
            if (preferences != null) {
                final ArrayList list = new ArrayList<>(
                        Arrays.asList(preferences.getString("stalls", "").split("\u0001")));
                list.removeIf(new EntryFilter(2));
                final String prefix = startedAt + "|";
                list.removeIf(new PackageMatcher(prefix, 1));
                list.add(new StringBuilder().append(startedAt).append("|").append(spentMs).append("|")
                        .append(trace == null ? "" : trace).toString());
                while (list.size() > 3) {
                    list.remove(0);
                }
                preferences.edit().putString("stalls", String.join("\u0001", list)).commit();
            }
        }
    }

    /** 栈只取前 10 帧，一帧一行。 */
    public static String formatStack(StackTraceElement[] elements) {
        final StringBuilder builder = new StringBuilder();
        int count = 0;
        for (final StackTraceElement element : elements) {
            if (count >= 10) break;
            builder.append("    ");
            builder.append(element.getClassName());
            builder.append('.');
            builder.append(element.getMethodName());
            if (element.getLineNumber() > 0) {
                builder.append(':');
                builder.append(element.getLineNumber());
            }
            builder.append('\n');
            count++;
        }
        return builder.toString();
    }

    /** 拼报告：上次开机的记录、系统记的开机原因、这次开机的情况。 */
    public static String buildLastBootReport() {
        final SharedPreferences preferences = prefs;
        if (preferences == null) return "";
        final StringBuilder builder = new StringBuilder("\n野菜脚印（死机前在干什么）：\n");
        final String previous = preferences.getString("prev", "");
        builder.append(previous.isEmpty() ? "  上次开机：没有记录\n" : previous);
        final StringBuilder reasons = new StringBuilder();
        final String[] keys = {"sys.boot.reason", "persist.sys.boot.reason", "ro.boot.bootreason"};
        for (int i = 0; i < 3; i++) {
            final String key = keys[i];
            String reason;
            try {
                final Object o = Class.forName("android.os.SystemProperties").getMethod("get", String.class)
                        .invoke(null, key);
                reason = o != null ? o.toString().trim() : "";
            } catch (Throwable e) {
                reason = "";
            }
            if (!reason.isEmpty() && reasons.indexOf(reason) < 0) {
                if (reasons.length() > 0) reasons.append(" / ");
                reasons.append(reason);
            }
        }
        final String bootReason = reasons.toString();
        if (!bootReason.isEmpty()) {
            builder.append("  这次开机的原因（系统记的）：");
            builder.append(bootReason);
            builder.append('\n');
        }
        final String session = snapshot(preferences, false);
        if (!session.isEmpty()) builder.append(session);
        return builder.toString();
    }

    public static String snapshot(SharedPreferences preferences, boolean previousBoot) {
        final DateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA);
        final long alive = preferences.getLong("alive", 0L);
        final long mainOk = preferences.getLong("mainOk", 0L);
        final String busy = preferences.getString("busy", null);
        final long busyAt = preferences.getLong("busyAt", 0L);
        final String stalls = preferences.getString("stalls", "");
        final int restarts = preferences.getInt("restarts", 0);
        if (alive == 0L && stalls.isEmpty() && busy == null && restarts == 0) return "";
        final StringBuilder builder = new StringBuilder(previousBoot ? "  上次开机：\n" : "  这次开机：\n");
        if (alive > 0L) {
            builder.append("    野菜最后一次活着 ");
            builder.append(format.format(new Date(alive)));
            // 主线程比进程早停了 8 秒以上才提
            if (mainOk > 0L && alive - mainOk > 8000L) {
                builder.append("，主线程最后一次正常 ");
                builder.append(format.format(new Date(mainOk)));
            }
            builder.append('\n');
        }
        if (restarts > 0) {
            builder.append("    野菜进程重启过 ");
            builder.append(restarts);
            builder.append(" 次\n");
        }
        if (busy != null) {
            builder.append("    ");
            builder.append(previousBoot ? "停在" : "正在");
            builder.append(busy);
            builder.append("（");
            builder.append(format.format(new Date(busyAt)));
            builder.append(previousBoot ? " 开始，没做完）\n" : " 开始）\n");
        }
        for (final String stall : stalls.split("\u0001")) {
            if (stall.isEmpty()) continue;
            final String[] parts = stall.split("\\|", 3);
            try {
                final long startedAt = Long.parseLong(parts[0]);
                final long spentMs = Long.parseLong(parts[1]);
                builder.append("    主线程卡住：");
                builder.append(format.format(new Date(startedAt)));
                builder.append(spentMs < 0L ? " 起，到最后都没缓过来"
                        : " 起 " + Math.round(spentMs / 1000.0F) + " 秒");
                builder.append("，卡在：\n");
                if (parts.length > 2) builder.append(parts[2]);
            } catch (RuntimeException ignored) {
                // 记坏了的条目跳过
            }
        }
        return builder.toString();
    }
}
