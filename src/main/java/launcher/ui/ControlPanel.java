/*
 * Shows a list of item keys as a tappable icon grid inside a bubble that floats over a dimmed
 * overlay covering the whole view. show sets the title, optional subtitle and extra view, rebuilds
 * the grid rows with icons and labels from the AppRepository, and makes the overlay visible.
 * onLayout then places the bubble above, beside or centred on the stored anchor rectangle, clamped
 * inside the overlay. The anchor also sets the scale pivot, so the entry animation grows out of
 * the anchor point. hide resets the animation state and drops the listener that show stored.
 */
package launcher.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.action.AppRepository;
import app.launcher.ClickDispatcher2;
import app.settings.SettingsLongClickListener;
import app.ui.UiStyle;

/**
 * 锚点弹出的图标网格气泡面板：按传入的锚点矩形定位，首次显示时从锚点处缩放淡入。
 */
public final class ControlPanel extends ItemPopup {

	/**
	 * Set by show and read by onLayout on every layout pass; null centres the bubble.
	 */
	public Rect anchorRect;
	public final TextView titleView;
	public final TextView subtitleView;   // 副标题（为 null 时隐藏）
	public final FrameLayout extraContainer; // 额外内容挂点（无则 gone）
	public final LinearLayout itemsLayout;
	public final LinearLayout bubbleLayout;

	public final AppRepository iconProvider;
	public ControlPanel(Activity context, AppRepository repository) {
		super(context);
		iconProvider = repository;

		// Semi-transparent black fills the whole overlay behind the bubble, and the overlay stays
		// hidden until show runs.
		setBackgroundColor(0x33000000);
		setVisibility(GONE);

		// Taps that miss the bubble reach this overlay listener, code 0.
		setOnClickListener(new ActionClickListener2(this, 0));

		bubbleLayout = new LinearLayout(context);
		bubbleLayout.setOrientation(LinearLayout.VERTICAL);
		bubbleLayout.setBackground(UiStyle.createStrokedDrawable(context, UiStyle.strokeColor, 24, UiStyle.trackColor, 1));
		bubbleLayout.setElevation(UiStyle.dpToPx(context, 12));
		// The bubble is made clickable so taps on its padding are consumed and do not fall through
		// to the overlay listener.
		bubbleLayout.setClickable(true);
		int pad = UiStyle.dpToPx(context, 16);
		bubbleLayout.setPadding(pad, UiStyle.dpToPx(context, 14), pad, UiStyle.dpToPx(context, 12));

		// —— 标题栏 ——
		LinearLayout titleRow = new LinearLayout(context);
		titleRow.setOrientation(LinearLayout.HORIZONTAL);
		titleRow.setGravity(Gravity.CENTER_VERTICAL);
		titleView = UiStyle.createBoldTextView(context, "", 19, UiStyle.inactiveTextColor);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		int tpad =
				UiStyle.dpToPx(context, 6);
		titleView.setPadding(tpad, tpad, tpad, tpad);

		// Tapping the title goes to a separate listener, code 1.
		titleView.setOnClickListener(new ActionClickListener2(this, 1));
		titleRow.addView(titleView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		subtitleView = UiStyle.createTextView(context, "", 13, UiStyle.hintColor);
		subtitleView.setSingleLine(true);
		subtitleView.setEllipsize(TextUtils.TruncateAt.END);
		// Zero width with weight 1 makes the subtitle take only the row width left after the
		// title, so long text is ellipsized instead of pushing the row wider.
		LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		subLp.leftMargin = UiStyle.dpToPx(context, 8);
		titleRow.addView(subtitleView, subLp);
		bubbleLayout.addView(titleRow, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// —— 模块网格列表（竖向滚动）——
		ScrollView scroll = new ScrollView(context);
		scroll.setVerticalScrollBarEnabled(false);
		scroll.setOverScrollMode(OVER_SCROLL_NEVER);
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(itemsLayout, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Zero height with weight 1 lets the scroll view absorb any height limit on the bubble, so
		// the grid scrolls while the title row and extra container keep their size.
		LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1f);
		scrollLp.topMargin = UiStyle.dpToPx(context, 6);
		bubbleLayout.addView(scroll, scrollLp);

		// 额外内容挂点（show 时若传入则显示，否则 gone）
		extraContainer = new FrameLayout(context);
		LinearLayout.LayoutParams extraLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		extraLp.topMargin = UiStyle.dpToPx(context, 10);
		bubbleLayout.addView(extraContainer, extraLp);

		// 气泡本体：包裹尺寸，布局时再按锚点定位
		LayoutParams bubbleLp = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int margin = UiStyle.dpToPx(context, 16);
		bubbleLp.setMargins(margin, margin, margin, margin);
		addView(bubbleLayout, bubbleLp);
	}

	public final boolean isOpen() {return getVisibility() == VISIBLE;}

	/**
	 * 显示面板：标题、图标网格、可选的副标题与额外内容；此前未显示时从锚点缩放淡入。
	 * @param items 条目键列表
	 * @param anchor 锚点矩形；为 null 时居中显示
	 * @param subtitle 副标题；为 null 时隐藏
	 * @param extraView 额外内容；为 null 时隐藏挂点
	 */
	public final void show(String titleName, ArrayList<String> items, Rect anchor, String subtitle, TextView extraView, StatusListener clickListener) {
		Context context = getContext();

		this.anchorRect = anchor;
		this.listener = clickListener;

		titleView.setText(titleName);

		// A null subtitle shows empty text and collapses the view; an empty string stays visible.
		this.subtitleView.setText(subtitle != null ? subtitle : "");
		this.subtitleView.setVisibility(subtitle != null ? VISIBLE : GONE);

		// The container is emptied on every show so no view from an earlier call is left behind.
		this.extraContainer.removeAllViews();
		if (extraView != null) {
			this.extraContainer.addView(extraView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		this.extraContainer.setVisibility(extraView != null ? VISIBLE : GONE);

		itemsLayout.removeAllViews();
		int totalItems = items.size();

		// 列数按 ceil(sqrt(n × 1.5)) 估算，限制在 3～5 列
		int cols = Math.min(5, Math.max(3, (int) Math.ceil(Math.sqrt(totalItems * 1.5))));

		LinearLayout currentRow = null;
		for (int i = 0; i < totalItems; i++) {
			// A new row starts every cols items. Index 0 always starts one, so currentRow is never
			// null when a cell is added.
			if (i % cols == 0) {
				currentRow = new LinearLayout(context);
				currentRow.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				itemsLayout.addView(currentRow, rowParams);
			}

			String item = items.get(i);

			LinearLayout cellLayout = new LinearLayout(context);
			cellLayout.setOrientation(LinearLayout.VERTICAL);
			cellLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			cellLayout.setPadding(
					UiStyle.dpToPx(context, 6),
					UiStyle.dpToPx(context, 12),
					UiStyle.dpToPx(context, 6),
					UiStyle.dpToPx(context, 10)
			);
			cellLayout.setBackground(UiStyle.createRippleBackground(context, Color.TRANSPARENT, 16));

			ImageView icon = new ImageView(context);
			icon.setImageDrawable(iconProvider.getIcon(item));
			// 图标尺寸为 56dp
			LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(UiStyle.dpToPx(context, 56), UiStyle.dpToPx(context, 56));
			cellLayout.addView(icon, iconLp);

			TextView label = UiStyle.createTextView(context, iconProvider.labelOf(item), 13, UiStyle.inactiveTextColor);
			label.setSingleLine(true);
			label.setEllipsize(TextUtils.TruncateAt.END);
			label.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			labelLp.topMargin = UiStyle.dpToPx(context, 8);
			cellLayout.addView(label, labelLp);

			cellLayout.setContentDescription(iconProvider.labelOf(item));
			// Each cell passes its item key to a click handler (ClickDispatcher2, code 25) and a
			// long-click handler (SettingsLongClickListener, code 3).
			cellLayout.setOnClickListener(new ClickDispatcher2(25, this, item));
			cellLayout.setOnLongClickListener(new SettingsLongClickListener(3, this, item));

			// 格子宽度固定为 104dp
			int tileWidth = UiStyle.dpToPx(context, 104);
			currentRow.addView(cellLayout, new LinearLayout.LayoutParams(tileWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		// 最小宽度 = 列数 × 格子宽度
		int minWidth = UiStyle.dpToPx(context, 104) * cols;
		itemsLayout.setMinimumWidth(minWidth);

		// Visibility is read before it is set, so a repeat show while the panel is open only
		// refreshes the content and does not replay the animation.
		boolean wasShown = isOpen();
		setVisibility(VISIBLE);

		if (wasShown) return;

		// 首次弹出：从锚点缩放淡入
		bubbleLayout.setAlpha(0f);
		bubbleLayout.setScaleX(0.94f);
		bubbleLayout.setScaleY(0.94f);
		bubbleLayout.animate()
				.alpha(1f).scaleX(1f).scaleY(1f)
				.setDuration(150)
				.setInterpolator(new DecelerateInterpolator())
				.start();
	}

	/** 隐藏面板：取消动画、复位形变并清除回调。 */
	public final void hide() {
		// The animation is cancelled before the values are reset, so a hide in mid-animation does
		// not leave the bubble faded or shrunk for the next show.
		bubbleLayout.animate().cancel();
		bubbleLayout.setAlpha(1f);
		bubbleLayout.setScaleX(1f);
		bubbleLayout.setScaleY(1f);
		setVisibility(GONE);
		this.listener = null;
	}

	// ==================== 着陆定位 ====================

	@Override
	public final void onLayout(boolean changed, int l, int t, int r, int b) {
		int containerW = r - l;
		int containerH = b - t;
		// padding is the minimum gap to the overlay edges; margin is the gap between the bubble
		// and the anchor.
		int padding = UiStyle.dpToPx(getContext(), 16);
		int margin = UiStyle.dpToPx(getContext(), 12);

		int bw = bubbleLayout.getMeasuredWidth();
		int bh = bubbleLayout.getMeasuredHeight();

		int left;
		int top;
		if (anchorRect == null) {
			left = (containerW - bw) / 2;
			top = (containerH - bh) / 2;
		} else if (anchorRect.centerY() > containerH * 0.75f) {
			// 锚点在底部区域 → 气泡显示在锚点上方
			left = anchorRect.centerX() - bw / 2;
			top = anchorRect.top - margin - bh;
		} else if (anchorRect.centerX() < containerW / 2) {
			// 锚点在左半边 → 气泡显示在锚点右侧
			left = anchorRect.right + margin;
			top = anchorRect.centerY() - bh / 2;
		} else {
			// 锚点在右半边 → 气泡显示在锚点左侧
			left = anchorRect.left - margin - bw;
			top = anchorRect.centerY() - bh / 2;
		}
		// The clamp keeps the bubble inside the padding. If the bubble is wider than the space,
		// max wins and left becomes padding, so it overflows to the right.
		left = Math.max(padding, Math.min(containerW - bw - padding, left));
		top = Math.max(padding, Math.min(containerH - bh - padding, top));
		bubbleLayout.layout(left, top, left + bw, top + bh);

		if (anchorRect != null) {
			// The pivot is the anchor centre relative to the bubble, clamped to its bounds. For
			// example, an anchor centre at x=500 with left=300 and bw=400 gives pivotX 200.
			bubbleLayout.setPivotX(Math.max(0, Math.min(bw, anchorRect.centerX() - left)));
			bubbleLayout.setPivotY(Math.max(0, Math.min(bh, anchorRect.centerY() - top)));
		} else {
			bubbleLayout.setPivotX(bw / 2f);
			bubbleLayout.setPivotY(bh / 2f);
		}
	}

}
