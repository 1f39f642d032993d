/*
 * Click handler with two roles chosen by mode. Modes 0 to 2 pass a fixed wallpaper choice and both
 * flags to the wallpaper panel. Any other mode builds and shows a dialog of membership features
 * for the account section. Each row shows a mark, a title and a description, plus an availability
 * note when the user is not pro. The dialog offers a renew or subscribe button unless the user is
 * pro with a lifetime plan.
 */
package app.settings;

import static app.ui.UiStyle.createBoldTextView;
import static app.ui.UiStyle.createTextView;
import static app.ui.UiStyle.dp;
import static app.ui.UiStyle.highlightColor;
import static app.ui.UiStyle.hintColor;
import static app.ui.UiStyle.inactiveTextColor;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.action.MapLaunchHelper;
import app.ui.UiStyle;

/** 壁纸选项点击（mode 0=无 1=音乐 2=系统）与 PRO 会员权益弹框（其他 mode） */
public final class PlanDialogListener implements View.OnClickListener {
    public final int mode;
    /**
     * onClick casts this to WallpaperPanel in modes 0 to 2 and to AccountSection otherwise, so the
     * owner passed in must match the mode.
     */
    public final SettingsRowBuilder owner;
    public final boolean isPro;
    public final boolean showPromo;

    public PlanDialogListener(SettingsRowBuilder owner, boolean isPro, boolean showPromo, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.isPro = isPro;
        this.showPromo = showPromo;
    }

    @Override public void onClick(View v) {
        switch (mode) {
            case 0: ((WallpaperPanel) owner).applyChoice("none", isPro, showPromo); break;
            case 1: ((WallpaperPanel) owner).applyChoice("music", isPro, showPromo); break;
            case 2: ((WallpaperPanel) owner).applyChoice("system", isPro, showPromo); break;
            default: {
                AccountSection h = (AccountSection) owner;
                // When showPromo is set, the highlights list is used. Otherwise a process running
                // under the system uid gets proFeatures and any other process gets featureGroups.
                String[][] plans = showPromo ? AccountSection.featureHighlights
                        : (MapLaunchHelper.isSystemUid() ? AccountSection.proFeatures : AccountSection.featureGroups);
                LinearLayout box = new LinearLayout(h.activity); box.setOrientation(LinearLayout.VERTICAL);
                // Each entry holds a title at [0] and a description at [1], so every entry needs
                // at least two items.
                for (int i = 0; i < plans.length; i++) {
                    String[] f = plans[i]; String title = f[0], desc = f[1];
                    LinearLayout row = h.viewBuilder.newRow();
                    row.setGravity(Gravity.TOP);
                    // Pro users see a highlighted check mark and others see a muted dot. The mark
                    // sits in a 24dp column that keeps the titles aligned.
                    TextView mark = createBoldTextView(h.activity, this.isPro ? "✓" : "·", 16, this.isPro ? highlightColor : UiStyle.hintColor);
                    mark.setGravity(Gravity.CENTER_HORIZONTAL);
                    row.addView(mark, new LinearLayout.LayoutParams(dp(h.activity, 24), -2));
                    LinearLayout txt = new LinearLayout(h.activity); txt.setOrientation(LinearLayout.VERTICAL);
                    txt.addView(createBoldTextView(h.activity, title, 15, inactiveTextColor));
                    TextView d = createTextView(h.activity, desc, 13, UiStyle.disabledColor); d.setLineSpacing(0, 1.3f);
                    LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(-1, -2); dl.topMargin = dp(h.activity, 2);
                    txt.addView(d, dl);
                    row.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
                    if (!this.isPro)
                        row.addView(createTextView(h.activity, "开通后可用", 13, hintColor), h.viewBuilder.leftMarginParams(10));
                    // The first row has no top margin, so the list starts flush. Later rows are
                    // spaced 12dp apart.
                    box.addView(row, h.viewBuilder.topMarginParams(i == 0 ? 0 : 12));
                }
                if (showPromo) {
                    TextView tip = createTextView(h.activity, "这些不用会员：悬浮地图、车机工具、组件和歌词，登录就能用。", 13, UiStyle.disabledColor);
                    tip.setLineSpacing(0, 1.3f); box.addView(tip, h.viewBuilder.topMarginParams(16));
                }
                // The ScrollView keeps a long feature list reachable on short screens.
                ScrollView sv = new ScrollView(h.activity); sv.addView(h.wrapWithPadding(box));
                // One condition, pro with a lifetime plan, adds the lifetime suffix to the title
                // and removes the upgrade button. Every other user gets the plain title and the
                // button.
                AlertDialog.Builder b = h.viewBuilder.createDialog().setTitle((!this.isPro || !h.eventBus.isLifetime()) ? "PRO 会员权益" : "PRO 会员权益 · 永久会员").setView(sv).setNegativeButton("关闭", null);
                if (!this.isPro || !h.eventBus.isLifetime())
                    b.setPositiveButton(this.isPro ? "续费 PRO" : "开通 PRO", new LogoutClickListener(h, 1));
                b.show();
                break;
            }
        }
    }
}
