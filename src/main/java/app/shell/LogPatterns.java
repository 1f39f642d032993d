package app.shell;

import java.util.regex.Pattern;

/** logcat -v threadtime 的行格式。 */
public final class LogPatterns {
    /** 1 = "MM-dd HH:mm:ss.SSS"，2 = pid，3 = 级别、标签和内容 */
    public static final Pattern logLinePattern = Pattern.compile("^(\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3})\\s+(\\d+)\\s+\\d+\\s+([VDIWEF]\\s.*)$");
    /** 别的进程打的、与应用启动、崩溃或被杀有关的行 */
    public static final Pattern messagePattern = Pattern.compile("ActivityManager|ActivityTaskManager|AndroidRuntime|am_crash|am_anr|am_kill|am_proc_died|lowmemorykiller|FATAL|has died");
}
