/*
 * Runs as a BackgroundTask that either fetches a recipe as JSON or collects recent logcat lines
 * for a service. Modes 0 and 1 both request the recipe path built from itemId and pass str along
 * to ApiClient.getJson. Every other mode reads logcat starting one second before the itemId
 * timestamp and keeps the lines that name the service. It returns them as one text block, a fixed
 * message when none match, or null when it cannot read.
 */
package app.launcher;

import android.content.Context;

import app.action.MapLaunchHelper;
import app.net.ApiClient;
import app.net.BackgroundTask;
import app.shell.LogDumper;
import app.shell.ResizeCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * 后台任务。
 *
 *   MODE_FETCH_ISSUE / MODE_FETCH_SKILL: 请求 /recipes/<itemId>。
 *   其他: 抓 itemId 前一秒起、含 str（去掉 @ 之后的部分）的 logcat 行，最多 40 行。
 */
public final class LogcatReader implements BackgroundTask {
    private static final int MODE_FETCH_ISSUE = 0;
    private static final int MODE_FETCH_SKILL = 1;
    private static final int MODE_WHERE_I_AM = 2;

    public final int mode;
    public final String str;
    public final long itemId;
    public LogcatReader(int mode, long itemId, String str) { this.mode = mode;this.itemId = itemId;this.str = str; }
    // 抓日志模式
    public LogcatReader(String pid, long ts) {this.mode = MODE_WHERE_I_AM;this.str = pid;this.itemId = ts;}

    @Override
    public final Object run() {
        switch (this.mode) {
            case MODE_FETCH_SKILL:
            case  MODE_FETCH_ISSUE: return ApiClient.getJson("/recipes/" + this.itemId, this.str);
            default:
                Context ctx0 = ResizeCompat.appContext;
                // Logcat is read only when isSystemUid() holds and str is non-empty. Otherwise, or
                // if the dump is null, control falls through to return null.
                if (MapLaunchHelper.isSystemUid() && this.str != null && !str.isEmpty()) {
                    String serviceName = str.contains("@") ? str.substring(0, str.indexOf('@')) : str;
                    // The -t start time is itemId minus 1000 ms, clamped at 0 and formatted
                    // without a year in the default time zone. For example, itemId 1500 gives
                    // epoch time 500 ms.
                    String dump = LogDumper.runCommand("/system/bin/logcat", "-b", "main,system,events", "-d", "-v", "time", "-t", new SimpleDateFormat("MM-dd HH:mm:ss.SSS",Locale.US).format(new Date(Math.max(0L, this.itemId - 1000L))));
                    if (dump != null) {
                        ArrayList lines = new ArrayList();
                        String[] all = dump.split("\n");
                        int totalContainService = 0;
                        for (int res = 0; res < all.length; res++) {
                            // 含服务名、且没被过滤规则命中的行
                            if (all[res].contains(serviceName) && !LogDumper.serviceFilterPattern.matcher(all[res]).find()) {
                                // Every match is counted, but only the first 40 are kept. Each
                                // kept line is trimmed, passed through sanitizeComponents and cut
                                // to 200 characters plus an ellipsis.
                                totalContainService++;
                                if (lines.size() < 40) {
                                    String line = LogDumper.sanitizeComponents(all[res].trim());
                                    lines.add(line.length() > 200 ? line.substring(0, 200) + "…" : line);
                                }
                            }
                        }
                        if (lines.isEmpty()) {
                            return "（日志里没有它的启动记录）";
                        } else {
                            StringBuilder resultBuilder = new StringBuilder();
                            Iterator iterator = lines.iterator();
                            while (iterator.hasNext()) {
                                String name = (String) iterator.next();
                                resultBuilder.append(name).append('\n');
                            }
                            // This is true only when more than 40 lines matched. With 55 matches
                            // the trailer reports the 15 that were dropped.
                            if (totalContainService > lines.size()) {
                                resultBuilder.append("…还有 ").append(totalContainService - lines.size()).append(" 行\n");
                            }
                            return resultBuilder.toString();
                        }
                    }
                }
                return null;
        }
    }
}
