package app.shell;

import app.action.KeyLogHelper;

import java.util.regex.Pattern;

/** 读系统日志，给反馈报告用。 */
public final class LogDumper {
    /** 本桌面自己打的、提到这个服务的行，不算它的启动记录 */
    public static final Pattern serviceFilterPattern = Pattern.compile("Yecai|cn\\.elrerex\\.launcher");
    public static final Pattern componentPattern = Pattern.compile("ComponentInfo\\{([^}]*)\\}|\\{[0-9a-f]{6,8} (?:u\\d+ )?");

    public static String runCommand(String... argv) {
        return KeyLogHelper.runCommand(argv);
    }

    /** ComponentInfo{pkg/cls} 只留 pkg/cls，去掉记录对象的散列号。 */
    public static String sanitizeComponents(String line) {
        // quoteReplacement keeps a '$' in class names literal. Example: "ActivityRecord{1a2b3c4 u0
        // com.x/.Main$A}" becomes "ActivityRecord{com.x/.Main$A}".
        return componentPattern.matcher(line).replaceAll(m -> m.group(1) != null ? java.util.regex.Matcher.quoteReplacement(m.group(1)) : "{");
    }
}
