package app.launcher;

import app.action.AppOpenTracker;

import java.util.function.Predicate;

/**
 * Kind 1: a package with no launcher entry (nothing the user opens himself), cached per package;
 * kind 2: an empty entry of a split list.
 */
public final class EntryFilter implements Predicate<String> {
    public final int kind;

    public EntryFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean test(String s) {
        // Any kind other than 1 only tests for the empty string, so kind 2 drops the blanks of a
        // split list.
        if (kind != 1) return s.isEmpty();
        Boolean unused = AppOpenTracker.unusedCache.get(s);
        if (unused == null) {
            // Without a context the answer is false and nothing is cached, so the package is
            // checked again once a context exists.
            if (AppOpenTracker.context == null) return false;
            unused = AppOpenTracker.context.getPackageManager().getLaunchIntentForPackage(s) == null;
            AppOpenTracker.unusedCache.put(s, unused);
        }
        return unused;
    }
}
