/*
 * Shrinks one WidgetHost child uniformly so that content designed for a base size in dp fits the
 * space it is given. onMeasure works out the scale, then measures the child at the parent size
 * divided by that scale. onLayout lays the child out at that larger size and scales it about its
 * top-left corner, so the scaled child exactly covers the container. setActive switches between
 * fitting both axes and the height-only mode that maxScale limits, and mirrors the flag into the
 * child's forceFull.
 */
package app.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.ui.UiStyle;

/**
 * 让悬浮窗内容以基准尺寸为模板做等比缩放。
 * 可缩放时按 min(1, fitW, fitH) 统一缩小；
 * onLayout 在 child 的未缩放尺寸上以左上角为轴心 setScale，始终满铺容器。
 */
public final class ScaledLayout extends ViewGroup {

	public final WidgetHost contentHost;
	public final float baseWidth;
	public final float baseHeight;
	public final float maxScale;
	public int childW;
	public int childH;
	public float scale = 1f;
	public boolean resizeCapable = true;

	public ScaledLayout(Context context, WidgetHost contentHost,
			float baseWidth, float baseHeight, float maxScale) {
		super(context);
		this.contentHost = contentHost;
		this.baseWidth = baseWidth;
		this.baseHeight = baseHeight;
		this.maxScale = maxScale;
		addView(contentHost);
		contentHost.setForceFull(resizeCapable);
	}

	public void setActive(boolean resizeCapable) {
		if (this.resizeCapable == resizeCapable) return;
		this.resizeCapable = resizeCapable;
		if (contentHost != null) contentHost.setForceFull(resizeCapable);
		requestLayout();
	}

	@Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int pw = View.MeasureSpec.getSize(widthMeasureSpec);
		final int ph = View.MeasureSpec.getSize(heightMeasureSpec);
		// 基准尺寸按 dp 与界面缩放系数换算成 px
		final float density = getResources().getDisplayMetrics().density * UiStyle.uiScale;
		scale = 1f;
		if (resizeCapable && pw > 0 && ph > 0) {
			final float fitW = pw / (baseWidth * density);
			final float fitH = ph / (baseHeight * density);
			// 按宽高中较紧的一边等比缩小，不放大
			scale = Math.min(1f, Math.min(fitW, fitH));
		} else if (maxScale > 1.001f && pw > 0 && ph > 0 && contentHost != null) {
			// 按高度缩小，最多缩到 1/maxScale
			final float vh = baseHeight * density;
			final float target = Math.min(maxScale, vh / ph);
			scale = 1f / Math.max(1f, target);
		}
		// Dividing by the scale makes the child, once scaled, exactly the parent's size; in the
		// 0.8 example the child is measured at 600×500.
		childW = Math.round(pw / scale);
		childH = Math.round(ph / scale);
		contentHost.measure(View.MeasureSpec.makeMeasureSpec(childW, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(childH, View.MeasureSpec.EXACTLY));
		setMeasuredDimension(pw, ph);
	}

	@Override public void onLayout(boolean changed, int l, int t, int r, int b) {
		// The child is laid out at its unscaled size from the origin, and the top-left pivot keeps
		// it anchored there after scaling.
		contentHost.layout(0, 0, childW, childH);
		// 以左上角为轴心缩放
		contentHost.setPivotX(0f);
		contentHost.setPivotY(0f);
		contentHost.setScaleX(scale);
		contentHost.setScaleY(scale);
	}
}
