/*
 * Builds the help section into the shared container: either a table of contents of visible
 * articles or one article with numbered steps, setting links and prev/next buttons. selectedId
 * chooses between the two, and isHandled resets it so Back returns to the contents. Each build
 * first checks for a help-text update at most once per day, on a separate thread. Visibility of
 * every article is decided by ModeItem.accepts with the two MapLaunchHelper privilege flags.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.MapLaunchHelper;
import app.action.VersionedList;
import app.launcher.AppUtils;
import app.launcher.ClickDispatcher;
import app.launcher.ClickDispatcher2;
import app.sysinfo.CodeLabel;
import app.sysinfo.Group;
import app.sysinfo.HelpUpdateTask;
import app.sysinfo.ModeItem;
import app.sysinfo.SystemReport;
import app.ui.UiStyle;

import cn.elrerex.launcher.SettingsActivity;

import java.util.List;

/** 使用帮助页：目录和单篇说明；说明书每天最多检查一次更新。 */
public final class HelpPage extends SettingsRowBuilder {

    public HelpPage(ActivityContext enclosing) { super(enclosing); }
    /** 帮助页的搜索词条：标题、页面键、搜索关键词。 */
    public static final String[][] searchIndex = {
            {"使用帮助", "help", "使用帮助 帮助 教程 怎么用 如何使用 使用说明 说明书 新手 入门 常见问题 FAQ 问题"},
            };
    /** 当前打开的那篇的 id；为 null 时显示目录。 */
    public String selectedId;

    /**
     * Returns "help", the page key that openPage uses to return here.
     */
    @Override public final String[] getOptions() { return new String[]{"help"}; }

    /** 编号/圆点行：左边是加粗的标记，右边是正文。 */
    public final LinearLayout buildRow(String b, String t) {
        // The marker gets a fixed 22dp width and right alignment so the numbers line up. The body
        // takes the remaining width through weight 1, after a 10dp gap.
        LinearLayout h = new LinearLayout(activity);
        h.setOrientation(LinearLayout.HORIZONTAL);
        TextView mark = UiStyle.createTextView(activity, b, 15f, UiStyle.highlightColor);
        mark.setTypeface(Typeface.DEFAULT_BOLD);
        mark.setGravity(Gravity.END);
        h.addView(mark, new LinearLayout.LayoutParams(UiStyle.dpToPx(activity, 22), -2));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
        tp.leftMargin = UiStyle.dpToPx(activity, 10);
        TextView body = UiStyle.createTextView(activity, t, 15f, UiStyle.inactiveTextColor);
        body.setLineSpacing(0, 1.35f);
        h.addView(body, tp);
        return h;
    }

    @Override
    public final void onItemClick(String item) {
        SettingsActivity act = activity;
        Context app = act.getApplicationContext();
        SharedPreferences sp = app.getSharedPreferences("help", 0);
        long now = System.currentTimeMillis();
        // The check runs once every 86,400,000 ms (24 h). checkedAt is written before the thread
        // starts, so a failed fetch is not retried until the next day.
        if (now - sp.getLong("checkedAt", 0) >= 86400000L) {
            sp.edit().putLong("checkedAt", now).apply();
            int myver = SystemReport.getHelpText(app).version;
            new Thread(new HelpUpdateTask(myver, app), "acme-help").start();
        }
        VersionedList hv = SystemReport.getHelpText(act);
        // 按 id 在各分组里找当前要打开的那篇。
        ModeItem sel = null;
        // A stale or unknown id leaves sel null, which falls through to the contents view.
        if (selectedId != null) {
            search:
            for (Group g : (List<Group>) hv.entries) {
                for (ModeItem e : g.entries) {
                    if (selectedId.equals(e.getId())) {
                        sel = e;
                        break search;
                    }
                }
            }
        }
        ViewGroup ll = this.container;
        List<Group> help = (List<Group>) hv.entries;
        final var b = this.viewBuilder;
        // An article hidden by accepts is treated like a missing one. selectedId is cleared so
        // Back does not come back to it.
        if (sel == null || !sel.accepts(MapLaunchHelper.isNotSystemUid(), MapLaunchHelper.isSystemPrivileged())) {
            // 目录：清掉定位，列出所有可见的篇。
            selectedId = null;
            showHint("按功能分好了章，点一篇看怎么用；左上角的搜索框也能搜，比如「台前调度怎么用」「歌词特效在哪」。");
            for (var g : help) {
                // 整节都不可见时整节不显示。
                boolean any = false;
                // A group heading is added only when at least one of its entries passes accepts,
                // so no empty section headers appear.
                for (var e : g.entries) any |= e.accepts(
                        MapLaunchHelper.isNotSystemUid(), MapLaunchHelper.isSystemPrivileged());
                if (!any) continue;
                addSettingRow(g.subtitle, null);
                for (ModeItem e : g.entries) {
                    if (!e.accepts(
                            MapLaunchHelper.isNotSystemUid(), MapLaunchHelper.isSystemPrivileged())) continue;
                    LinearLayout ei = AppUtils.createLayout(LinearLayout.VERTICAL, activity);
                    ei.setMinimumHeight(UiStyle.getTouchTargetHeight(activity));
                    ei.setPadding(UiStyle.dpToPx(activity, 12), UiStyle.dpToPx(activity, 8),
                            UiStyle.dpToPx(activity, 12), UiStyle.dpToPx(activity, 8));
                    ei.setBackground(UiStyle.createRippleBackground(activity, Color.TRANSPARENT, 10));
                    ei.addView(UiStyle.createTextView(activity, e.prefix, 15f, UiStyle.inactiveTextColor),
                            new LinearLayout.LayoutParams(-1, -2));
                    if (!e.text.isEmpty()) {
                        TextView sum = UiStyle.createTextView(activity, e.text, 13, UiStyle.disabledColor);
                        sum.setMaxLines(2);
                        sum.setEllipsize(TextUtils.TruncateAt.END);
                        ei.addView(sum, new LinearLayout.LayoutParams(-1, -2));
                    }
                    // Action 2 on HelpClickListener is bound to each contents row for its article.
                    ei.setOnClickListener(new HelpClickListener(this, e, 2));
                    ll.addView(ei, b.topMarginParams(2));
                }
            }
        } else {
            // 单篇：返回行、标题、摘要、正文条目，下面是相关设置的跳转入口。
            ViewGroup backRow = b.newRow();
            backRow.addView(b.addButton("← 全部帮助", new ClickDispatcher(this, 3)));
            ll.addView(backRow, b.topMarginParams(4));
            ll.addView(UiStyle.createBoldTextView(activity, sel.prefix, 20f,
                    UiStyle.inactiveTextColor), b.topMarginParams(14));
            if (!sel.text.isEmpty()) {
                TextView summary = UiStyle.createTextView(activity, sel.text, 15f, UiStyle.inactiveTextColor);
                summary.setLineSpacing(0, 1.35f);
                ll.addView(summary, b.topMarginParams(8));
            }
            // parts counts numbered steps. Bullets (code 2) do not reset it, but plain paragraphs
            // do, so codes 1,2,1,0,1 render as "1", "·", "2", paragraph, "1".
            int parts = 0;
            // 条目：1 为编号行，2 为圆点行，其余为普通段落（段落后编号重新计）。
            for (CodeLabel e : sel.entries) {
                int w = e.code;
                String t = e.name;
                if (w == 1) {
                    parts++;
                    ll.addView(buildRow(String.valueOf(parts), t), b.topMarginParams(8));
                } else if (w == 2) {
                    ll.addView(buildRow("·", t), b.topMarginParams(6));
                } else {
                    TextView para = UiStyle.createTextView(activity, t, 15f, UiStyle.inactiveTextColor);
                    para.setLineSpacing(0, 1.35f);
                    ll.addView(para, b.topMarginParams(8));
                    parts = 0;
                }
            }
            boolean firstLink = true;
            for (String[] lk : sel.extras) {
                // 找不到对应设置项的链接跳过。
                String lbl = ((SettingsActivity) host).resolveLabel(lk[0]);
                if (lbl == null) continue;
                // The label is followed by lk[1] only when the two differ. For example, resolved
                // "壁纸" with lk[1] "轮播" gives "去设置：壁纸 · 轮播".
                String hint = lbl.equals(lk[1]) ? "" : " · " + lk[1];
                ll.addView(UiStyle.createButton(activity, "去设置：" + lbl + hint,
                        firstLink, new ClickDispatcher2(9, this, lk)),
                        wrapContentParams(firstLink ? 16 : 8));
                firstLink = false;
            }
            // 上一篇/下一篇：在同一分组里找最近的可见篇。
            ModeItem prev = null, next = null;
            for (var g : help) {
                // Only the group whose title equals sel.parent is searched. From sel's index it
                // walks backward and forward to the nearest entries that pass accepts, skipping
                // hidden neighbours.
                if (!g.title.equals(sel.parent)) continue;
                var kids = g.entries;
                int at = kids.indexOf(sel);
                for (int i = at - 1; i >= 0 && prev == null; i--)
                    if (kids.get(i).accepts(
                            MapLaunchHelper.isNotSystemUid(), MapLaunchHelper.isSystemPrivileged())) prev = kids.get(i);
                for (int i = at + 1; i < kids.size() && next == null; i++)
                    if (kids.get(i).accepts(
                            MapLaunchHelper.isNotSystemUid(), MapLaunchHelper.isSystemPrivileged())) next = kids.get(i);
            }
            if (prev != null || next != null) {
                LinearLayout nav = b.newRow();
                if (prev != null)
                    nav.addView(b.addButton("上一篇：" + prev.prefix, new HelpClickListener(this, prev, 0)));
                if (next != null)
                    nav.addView(b.addButton("下一篇：" + next.prefix, new HelpClickListener(this, next, 1)),
                            prev != null ? b.leftMarginParams(10) : new LinearLayout.LayoutParams(-2, -2));
                ll.addView(wrapInCard(nav), b.topMarginParams(24));
            }
        }
    }

    /** 正在看某一篇时，返回先回到帮助目录。 */
    @Override public final boolean isHandled(String item) {
        // Returning false on the contents view leaves the back press to the default handling.
        if (selectedId == null) return false;
        selectedId = null; openPage("help"); return true;
    }

}
