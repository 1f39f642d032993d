/*
 * Shows the saved destinations from the store's recipe as tappable buttons, where each entry is
 * stored as "name\taddress". The buttons go either into a wrapping chip flow or into a uniform
 * grid. rebuild clears both containers and refills one of them, and it runs on construction, on
 * attach and through refresh. A long press opens showEditDialog for that entry. openDestination
 * navigates by address, falls back to the map's home or company action, and otherwise reopens the
 * dialog with a hint. The data listener is registered on attach and removed on detach, so a
 * detached card stops receiving store events.
 */
package app.widget;

import static app.ui.UiStyle.createButton;
import static app.ui.UiStyle.createPrimaryButton;
import static app.ui.UiStyle.createTextView;
import static app.ui.UiStyle.disabledColor;
import static app.ui.UiStyle.dpToPx;
import static app.ui.UiStyle.inactiveTextColor;
import static app.ui.UiStyle.themeConfig;

import app.action.EventForwarder;
import app.action.MapLaunchHelper;
import app.action.RateLimitedLog;
import app.action.RouteTarget;
import app.engine.FloatMapManager;
import app.launcher.ClickDispatcher;
import app.launcher.DialogShowListener;
import app.settings.DismissListener;
import app.ui.FlowLayout;
import app.ui.ScaledContext;
import app.ui.UiStyle;
import app.voice.TaskRunner;

import app.desktop.LayoutConfig;
import app.desktop.RecipeStore;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.elrerex.launcher.qcom.R;

import java.util.ArrayList;

/** 常用目的地卡片：点一下导航，长按编辑。 */
public final class DestinationCard extends LinearLayout
		implements IndexResolver, Refreshable {

	/**
	 * Kind codes returned by kindOf; openDestination uses them to pick the label and the
	 * home-or-company route.
	 */
	private static final int DEST_HOME = 0;
	private static final int DEST_COMPANY = 1;

	public final RecipeStore model;
	public final boolean wide, compact;
	public final TextView hintView;
	public final FlowLayout chipFlow;
	public final ViewGroup listHost;
	public final AutoGridLayout compactRow;

	/**
	 * modeWide 2 selects compact, 1 selects wide, and any other value gives the regular card; for
	 * example, compact padding is 12 dp at the sides, 6 dp on top and 8 dp at the bottom.
	 */
	public DestinationCard(ScaledContext ctx, RecipeStore dt, int modeWide) {
		super(ctx);
		this.model = dt;
		this.compact = modeWide == 2;
		this.wide = modeWide == 1;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int hp = dpToPx(ctx, compact ? 12 : (wide ? 14 : 22));
		int vp = dpToPx(ctx, compact ? 6 : (wide ? 12 : 16));
		int bot = dpToPx(ctx, compact ? 8 : (wide ? 12 : 16));
		setPadding(hp, vp, hp, bot);
		// Colors are refreshed first because the hint view below reads colorSecondary when it is
		// created.
		WidgetUtils.refreshColors();

		hintView = createTextView(ctx, "常用目的地 · 点一下导航，长按改",
				14, WidgetUtils.colorSecondary);
		// In compact mode the hint is built but not added, so the visibility changes that rebuild
		// makes to it have no visible effect.
		if (!compact) {
			addView(hintView, new LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
		}

		chipFlow = new FlowLayout(ctx, dpToPx(ctx, 8), dpToPx(ctx, 8));
		LayoutParams fp = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		fp.topMargin = dpToPx(ctx, compact ? 0 : 10);

		// Compact mode wraps the flow in a ScrollView without a scrollbar so chips taller than the
		// card can scroll; listHost is what rebuild shows or hides, not chipFlow itself.
		if (compact) {
			ScrollView sv = new ScrollView(ctx);
			sv.setVerticalScrollBarEnabled(false);
			sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
			sv.addView(chipFlow, new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			this.listHost = sv;
		} else {
			this.listHost = chipFlow;
		}

		addView(this.listHost, fp);

		// A height of 0 with weight 1 lets the grid take the remaining vertical space; it starts
		// GONE and rebuild decides when it is shown.
		compactRow = new AutoGridLayout(ctx, dpToPx(ctx, 8));
		LayoutParams up = new LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 1.0f);
		up.topMargin = dpToPx(ctx, compact ? 0 : 10);
		compactRow.setVisibility(GONE);
		addView(compactRow, up);
		rebuild();
	}

	public void rebuild() {
		Context ctx = getContext();
		LayoutConfig cfg = model.getRecipe();
		// Wide mode always uses the equal-size grid, whatever destFill says.
		boolean uniformSize = cfg.destFill || wide;
		AutoGridLayout grid = compactRow;
		FlowLayout flow = chipFlow;
		ViewGroup box = uniformSize ? grid : flow;
		// Both containers are cleared, so switching between flow and grid leaves no stale buttons
		// in the hidden one.
		flow.removeAllViews();
		grid.removeAllViews();
		listHost.setVisibility(uniformSize ? View.GONE : View.VISIBLE);
		grid.setVisibility(uniformSize ? View.VISIBLE : View.GONE);

		flow.setCenter(cfg.destCenter);
		flow.setStretch(true);
		int gravity = cfg.destCenter ? Gravity.CENTER_HORIZONTAL
				: Gravity.START;
		hintView.setGravity(gravity);
		boolean hasData = false;
		// The hint stays visible unless at least one entry has an address; with an empty list, or
		// with only a name such as 家 saved, it is still shown.
		for (String entry : cfg.dests) {
			if (!splitEntry(entry)[1].isEmpty()) {
				hasData = true;
				break;
			}
		}
		hintView.setVisibility(hasData ? View.GONE : View.VISIBLE);

		// A destShow of 0 or below shows every entry; for example, destShow 3 with 5 entries
		// builds 3 buttons.
		int limit = cfg.destShow;
		int n = (limit > 0) ? Math.min(limit, cfg.dests.size())
				: cfg.dests.size();
		for (int i = 0; i < n; i++) {
			String[] parts = splitEntry(cfg.dests.get(i));
			// An entry is treated as ready when it has an address or its name maps to home or
			// company; otherwise it gets a secondary "设置" + name button.
			boolean hasAddr = !parts[1].isEmpty()
					|| kindOf(parts[0]) >= 0;
			TextView b = hasAddr
					? createPrimaryButton(ctx, parts[0],
							new ItemClickListener(this, hasAddr, i, parts))
					: createButton(ctx, "设置" + parts[0], false,
							new ItemClickListener(this, hasAddr, i, parts));
			b.setOnLongClickListener(new ItemLongClickListener(this, i));
			if (!uniformSize) {
				box.addView(styleChip(b, false));
			} else {
				box.addView(b);
			}
		}

		// The add button appears only while there are fewer than 8 entries and, when destShow is
		// set, fewer entries than destShow; for example, destShow 3 with 3 entries shows no add
		// button.
		if (cfg.dests.size() < 8
				&& (cfg.destShow == 0
						|| cfg.dests.size() < cfg.destShow)) {
			TextView add = createButton(ctx, "＋", false,
					new ClickDispatcher(this, 13));
			add.setContentDescription("添加目的地");
			if (!uniformSize) {
				box.addView(styleChip(add, true));
			} else {
				box.addView(add);
			}
		}
	}

	/** compact 模式下收紧 chip 内边距、单行省略并保证触控尺寸。 */
	public TextView styleChip(TextView b, boolean isAdd) {
		// Outside compact mode the button is returned unchanged.
		if (!compact) return b;
		Context ctx = getContext();
		// The add chip keeps a touch-target-wide minimum so the lone "＋" stays tappable, while
		// name chips drop to 0 and shrink to their text; both the TextView and View minimums are
		// set because the larger of the two applies.
		b.setMinWidth(isAdd ? UiStyle.getTouchTargetHeight(ctx) : 0);
		b.setMinimumWidth(isAdd ? UiStyle.getTouchTargetHeight(ctx) : 0);
		b.setMinHeight(UiStyle.getTouchTargetHeight(ctx));
		b.setMinimumHeight(UiStyle.getTouchTargetHeight(ctx));
		int p = dpToPx(ctx, isAdd ? 0 : 12);
		b.setPadding(p, 0, p, 0);
		b.setMaxLines(1);
		b.setEllipsize(TextUtils.TruncateAt.END);
		return b;
	}

	/**
	 * Rebuilding on attach picks up recipe changes made while the card was detached.
	 */
	@Override public void onAttachedToWindow() {
		super.onAttachedToWindow();
		model.addListener(dataListener);
		rebuild();
	}

	@Override public void onDetachedFromWindow() {
		model.removeListener(dataListener);
		super.onDetachedFromWindow();
	}

	public final EventForwarder dataListener =
			new EventForwarder(this, 3);

	@Override public void refresh() { rebuild(); }

	/**
	 * Returns 0 in compact mode or when the grid is showing, since those layouts fill their
	 * weighted space; otherwise it measures at exactly the available width with unbounded height
	 * and returns the natural height.
	 */
	@Override public int resolve(int available) {
		if (compact || compactRow.getVisibility() == VISIBLE) return 0;
		measure(View.MeasureSpec.makeMeasureSpec(available,
				View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED));
		return getMeasuredHeight();
	}

	// ------------------------------------------------------------------
	//  click & long-press
	// ------------------------------------------------------------------

	public final TaskRunner clickListener =
			new TaskRunner(this, 2);

	private final class ItemLongClickListener
			implements View.OnLongClickListener {
		private final int i;
		ItemLongClickListener(DestinationCard dc, int i) {
			this.i = i;
		}
		/**
		 * Returning true consumes the long press, so no click is delivered after it.
		 */
		@Override public boolean onLongClick(View v) {
			showEditDialog(v.getContext(), model, i, null);
			return true;
		}
	}

	/**
	 * The label names home or company, or else the 1-based position: idx 2 gives "第 3 个". Having
	 * an address takes priority over the kind.
	 */
	public static void openDestination(Context ctx, RecipeStore dt,
			int idx, String[] parts) {
		int kind = kindOf(parts[0]);
		String label = (kind == DEST_HOME) ? "常用目的地「家」"
				: (kind == DEST_COMPANY) ? "常用目的地「公司」"
				: "常用目的地第 " + (idx + 1) + " 个";
		if (!parts[1].isEmpty()) {
			MapLaunchHelper.navigateWithCallback(ctx, parts[1], label,
					new RouteTarget(0, true, null));
			return;
		}
		// navigateHomeOrCompany returning false, or a name of neither kind, falls through to the
		// edit dialog.
		if (kind >= 0 && MapLaunchHelper.navigateHomeOrCompany(ctx,
				label + "（没填地址）", kind == DEST_HOME)) return;
		showEditDialog(ctx, dt, idx, "现在用的地图不认「"
				+ (kind == DEST_HOME ? "回家" : "去公司")
				+ "」，填个地址就能一点导航。");
	}

	/** 名称对应的类别：家 → 0，公司 → 1，其它 → -1。 */
	public static int kindOf(String name) {
		// A null name is treated as empty and yields -1; matching is exact after trimming.
		String s = (name == null) ? "" : name.trim();
		if (s.equals("家") || s.equals("回家")) return DEST_HOME;
		if (s.equals("公司") || s.equals("去公司") || s.equals("单位")) return DEST_COMPANY;
		return -1;
	}

	/** 条目格式为「名称\t地址」，拆成 {名称, 地址}。 */
	public static String[] splitEntry(String entry) {
		// Only the first tab splits the entry, and both halves are trimmed, so "A\t B " gives
		// {"A", "B"}. Without a tab the whole entry, untrimmed, is the name and the address is
		// empty. The entry must not be null.
		int tab = entry.indexOf('\t');
		return tab < 0 ? new String[]{entry, ""}
				: new String[]{entry.substring(0, tab).trim(), entry.substring(tab + 1).trim()};
	}

	// ------------------------------------------------------------------
	//  dialog
	// ------------------------------------------------------------------

	public static void showEditDialog(Context ctx, RecipeStore dt, int idx,
			String hint) {
		// A negative or out-of-range idx leaves both fields empty, which is the add case.
		ArrayList<String> dests = dt.getRecipe().dests;
		String[] parts = (idx >= 0 && idx < dests.size())
				? splitEntry(dests.get(idx))
				: new String[]{"", ""};

		// The same theme feeds both the wrapper used for the EditTexts and the builder, so the
		// fields and the dialog match.
		int theme = themeConfig.dark
				? R.style.Theme_Yecai_Dialog
				: android.R.style.Theme_Material_Light_Dialog_Alert;
		ContextThemeWrapper tw = new ContextThemeWrapper(ctx, theme);

		LinearLayout box = new LinearLayout(tw);
		box.setOrientation(LinearLayout.VERTICAL);
		int pad = dpToPx(ctx, 20);
		box.setPadding(pad, dpToPx(ctx, 8), pad, 0);

		EditText et1 = new EditText(tw);
		et1.setHint("叫什么（家 / 公司 / 学校…）");
		et1.setInputType(InputType.TYPE_CLASS_TEXT);
		et1.setTextColor(inactiveTextColor);
		et1.setHintTextColor(disabledColor);
		et1.setText(parts[0]);
		box.addView(et1);

		EditText et2 = new EditText(tw);
		et2.setHint("地址或地名，交给地图搜（如：武汉市金银潭大道 1 号）");
		et2.setInputType(InputType.TYPE_CLASS_TEXT);
		et2.setTextColor(inactiveTextColor);
		et2.setHintTextColor(disabledColor);
		et2.setText(parts[1]);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp2.topMargin = dpToPx(ctx, 8);
		box.addView(et2, lp2);

		// The title and the delete button depend on idx, so only existing entries can be deleted.
		AlertDialog.Builder b = new AlertDialog.Builder(ctx, theme)
				.setTitle(idx >= 0 ? "改这个目的地" : "添加目的地")
				.setView(box)
				.setPositiveButton("保存", new SaveDestinationListener(
						et1, et2, dt, idx))
				.setNegativeButton("取消", null);
		if (hint != null) b.setMessage(hint);
		if (idx >= 0) b.setNeutralButton("删除", new RemoveItemListener(dt, idx));

		// The manager is suppressed before showing. If show throws, suppression is turned back off
		// and the error is rethrown to the outer catch. That catch logs any failure from create,
		// getInstance or show, so callers never see an exception.
		try {
			AlertDialog dlg = b.create();
			FloatMapManager mgr = FloatMapManager.getInstance(ctx);
			mgr.changeSuppress(true);
			dlg.setOnDismissListener(new DismissListener(mgr, 1));
			dlg.setOnShowListener(new DialogShowListener(dlg, 3));
			try {
				dlg.show();
			} catch (Throwable e) {
				mgr.changeSuppress(false);
				throw e;
			}
		} catch (Throwable t) {
			RateLimitedLog.logError("DestCard.edit", t);
		}
	}

}
