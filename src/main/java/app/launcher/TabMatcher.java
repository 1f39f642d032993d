/*
 * Tests a package name against the app's category lookup. Mode 0 accepts packages resolved as 导航,
 * and any other mode accepts 音乐. The argument is cast to String, so a non-string throws.
 */
package app.launcher;

import app.action.AppCategories;
import cn.elrerex.launcher.YecaiApp;

import java.util.function.Predicate;

public final class TabMatcher implements Predicate {
    public final int mode;
    public final YecaiApp app;
    public TabMatcher(YecaiApp app, int mode) { this.mode = mode;this.app = app; }
    @Override
    public final boolean test(Object pkg) {
        switch (this.mode) {
            case 0: return "导航".equals(AppCategories.resolveCategory(this.app, (String)pkg, null));
            default: return "音乐".equals(AppCategories.resolveCategory(this.app, (String)pkg, null));
        }
    }
}
