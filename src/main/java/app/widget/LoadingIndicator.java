/*
 * Draws a swinging arm on the canvas inside the largest centered square of the view, with every
 * size taken as a fraction of that square's side. The arm is a curved stroke from a pivot near the
 * top right, ending in a two-tone head block and a hub circle at the pivot. setPlaying chooses a
 * target angle and either jumps to it or starts a ValueAnimator from the current angle. The
 * animator reports through an update dispatcher and is cancelled on detach. setShade toggles an
 * extra translucent pass drawn under the arm.
 */
package app.widget;

import app.launcher.AnimatorUpdateDispatcher;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Canvas 自绘的摆臂图标：绕右上轴心旋转，播放时转到 0°，否则 -20°；
 * 可在摆臂下叠加半透明阴影。
 */
public final class LoadingIndicator extends View {

	public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Path arcPath = new Path();
	public final RectF barRect = new RectF();
	public boolean playing;
	/** 当前旋转角（度）。 */
	public float angle = -20f;
	/**
	 * Stays false until the first setPlaying, so that first call always jumps to its angle without
	 * animating, even when the state is unchanged.
	 */
	public boolean initialized;
	/** 是否在摆臂下叠加半透明阴影。 */
	public boolean shade;
	public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public ValueAnimator animator;

	public LoadingIndicator(Context context) {
		super(context);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setColor(0xFFEDEDED);
		fillPaint.setStyle(Paint.Style.FILL);
		setClickable(false);
		setFocusable(false);
	}

	@Override public void onDetachedFromWindow() {
		if (animator != null) animator.cancel();
		super.onDetachedFromWindow();
	}

	@Override public void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		// For a 200×100 view, u = 100, ox = 50 and oy = 0, so the pivot is at (136, 7).
		float u = Math.min(w, h);
		if (u <= 0) return;
		float ox = (w - u) / 2f, oy = (h - u) / 2f;
		float px = ox + u * 0.86f, py = oy + u * 0.07f;

		canvas.save();
		canvas.rotate(angle, px, py);
		// The stroke never goes below 2 px: u = 100 gives 1.6, which is raised to 2.
		float sw = Math.max(2f, u * 0.016f);
		strokePaint.setStrokeWidth(sw);
		arcPath.reset();
		arcPath.moveTo(px, py);
		arcPath.quadTo(ox + u * 0.940f, oy + u * 0.220f,
				ox + u * 0.899f, oy + u * 0.359f);
		// The shadow is drawn before the arm so the arm sits on top; it uses a wider stroke and a
		// slightly larger hub circle.
		if (shade) {
			shadowPaint.setStyle(Paint.Style.STROKE);
			shadowPaint.setStrokeCap(Paint.Cap.ROUND);
			shadowPaint.setColor(0x40000000);
			shadowPaint.setStrokeWidth(sw + Math.max(2f, u * 0.012f));
			canvas.drawPath(arcPath, shadowPaint);
			shadowPaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(px, py, u * 0.036f + Math.max(1f, u * 0.006f), shadowPaint);
		}
		canvas.drawPath(arcPath, strokePaint);

		// The head block is turned a further -65° about its own center; the nested save and
		// restore limit that turn to the block.
		float bx = ox + u * 0.88f, by = oy + u * 0.40f;
		canvas.save();
		canvas.rotate(-65f, bx, by);
		barRect.set(bx - u * 0.045f, by - u * 0.022f,
				bx + u * 0.045f, by + u * 0.022f);
		fillPaint.setColor(0xFFF5F5F5);
		canvas.drawRoundRect(barRect, u * 0.008f, u * 0.008f, fillPaint);
		fillPaint.setColor(0xFFBDBDBD);
		barRect.set(bx - u * 0.045f, by + u * 0.004f,
				bx + u * 0.045f, by + u * 0.022f);
		canvas.drawRoundRect(barRect, u * 0.006f, u * 0.006f, fillPaint);
		canvas.restore();

		// The hub circles are drawn last so they cover the start of the arm stroke.
		fillPaint.setColor(0xFFF2F2F2);
		canvas.drawCircle(px, py, u * 0.036f, fillPaint);
		fillPaint.setColor(0xFFB0B0B0);
		canvas.drawCircle(px, py, u * 0.016f, fillPaint);
		canvas.restore();
	}

	/** 切换播放态：已挂载且允许动画时动画转到目标角，否则直接跳到目标角。 */
	public void setPlaying(boolean yes) {
		if (initialized && yes == playing) return;
		playing = yes;
		// 播放 → 0°，停止 → -20°
		float target = yes ? 0f : -20f;
		if (animator != null) animator.cancel();
		// Without a window, or when the system has animations off, the angle is set directly and
		// redrawn.
		if (!initialized || !isAttachedToWindow()
				|| !ValueAnimator.areAnimatorsEnabled()) {
			initialized = true;
			angle = target;
			invalidate();
			return;
		}
		// Starting from the current angle lets an interrupted swing continue smoothly toward the
		// new target.
		animator = ValueAnimator.ofFloat(angle, target);
		animator.setDuration(450);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new AnimatorUpdateDispatcher(this, 10));
		animator.start();
	}

	/** 阴影开关。 */
	public void setShade(boolean yes) {
		if (yes == shade) return;
		shade = yes;
		invalidate();
	}
}
