/*
 * Runs one of three settings-screen navigation steps chosen by kind on a SettingsActivity, using
 * value as a section title, a page key, or a help entry id.
 */
package app.launcher;

import android.view.inputmethod.InputMethodManager;

import app.settings.HelpPage;
import app.settings.SessionHelper;
import cn.elrerex.launcher.SettingsActivity;

final public class SettingsTask implements Runnable {
    public final int kind;
    public final SettingsActivity activity;
    public final String value;

    public SettingsTask(SettingsActivity activity, String value, int kind) { this.kind = kind; this.activity = activity; this.value = value; }

    @Override public final void run() {
        switch (kind) {
        case 0: // 切到当前页里的某一节
            SettingsActivity act = activity;
            act.currentTitle = value;
            // Only wide screens change layoutMode; narrow ones keep their current mode.
            if (act.wide) act.layoutMode = 2; // 用宽布局
            act.refreshHeader();
            act.refreshTabs();
            act.refreshList();
            act.scrollView.scrollTo(0, 0); // 换页滚回顶部
            if ("backup".equals(value)) { // 备份一节还没读过就去读
                SessionHelper sess = act.sessionHelper;
                if (sess.historyArray == null) sess.refreshSession();
            }
            break;
        case 1: // 切到另一页，先显示它的第一节
            act = activity;
            act.currentKey = value;
            // Column 0 of the page's row in pageTable is used as the title shown first.
            act.currentTitle = SettingsActivity.pageTable[SettingsActivity.pageIndex(value)][0];
            if (act.wide) act.layoutMode = SettingsActivity.isWideLayout(act.currentKey) ? 2 : 1;
            act.refreshHeader();
            act.refreshContent();
            act.refreshTabs();
            act.refreshList();
            act.scrollView.scrollTo(0, 0); // 换页滚回顶部
            // Unlike case 0, which reloads only when historyArray is null, the backup page reloads
            // its session every time it is opened.
            if (act.isBackupPage()) act.sessionHelper.refreshSession();
            break;
        default: // 收起搜索框的键盘，打开帮助并选中这一条
            SettingsActivity helpAct = activity;
            if (helpAct.searchBox != null) {
                InputMethodManager im = (InputMethodManager) helpAct.getSystemService(InputMethodManager.class);
                if (im != null) im.hideSoftInputFromWindow(helpAct.searchBox.getWindowToken(), 0);
                helpAct.searchBox.clearFocus();
            }
            HelpPage helpPage = (HelpPage) helpAct.getPage(HelpPage.class);
            // The help entry id is set before openSection so the help section opens with it
            // already selected.
            helpPage.selectedId = value;
            helpAct.openSection("about", "help");
            break;
        }
    }
}
