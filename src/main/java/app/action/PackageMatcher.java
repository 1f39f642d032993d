/*
 * Predicate on package names whose mode picks exact, plain-prefix or prefix-plus-"@" matching.
 */
package app.action;

import java.util.function.Predicate;

/**
 * 包名匹配器（精确 / 前缀 / 带 "@" 的前缀）。
 */
public final class PackageMatcher implements Predicate<String> {

    private static final int EXACT = 0;
    private static final int PREFIX = 1;

    public final int matchMode;
    public final String pattern;

    public PackageMatcher(String pattern, int mode) {
        this.matchMode = mode;
        this.pattern = pattern;
    }

    @Override
    public boolean test(String packageName) {
        return switch (matchMode) {
            // Only the candidate has its user suffix stripped; the pattern is compared as given.
            case EXACT -> LauncherUtils.stripUserSuffix(packageName).equals(pattern);
            case PREFIX -> packageName.startsWith(pattern);
            // Any mode other than 0 or 1 requires the pattern followed by "@", so "a.b" matches
            // "a.b@10" but not "a.bc".
            default -> packageName.startsWith(pattern + "@");
        };
    }
}
