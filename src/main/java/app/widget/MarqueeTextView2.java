/*
 * Single-line label that, when scrolling is enabled globally, moves its text back and forth if it
 * is wider than the view. getScrollRange computes the start and end offsets. ScrollRunnable with
 * mode 2 resets to the start and schedules a forward leg. animateScroll runs one leg, and
 * ScrollAnimatorListener posts the next leg through forwardRunnable or backwardRunnable, so the
 * cycle continues until stopMarquee clears callbacks and the animator. Text, size, gravity, width,
 * attach and visibility changes restart the cycle from the start.
 */
package app.widget;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import app.launcher.AnimatorUpdateDispatcher;
import app.ui.UiStyle;

/**
 * 单行标签；配置允许滚动时文字超宽就来回水平滚动并在两端停顿，
 * 否则按词尾省略。滚动动画时长按像素速度算。不可见或离开窗口时停，重新可见时再滚。
 */
public final class MarqueeTextView2 extends TextView {

    // 滚动速度（每秒字号倍数）及最短滚动时长
    static final float SPEED_MULTIPLIER = 3.0F;
    /**
     * Lower bound in ms for every leg, so short distances still move visibly.
     */
    private static final int MIN_SCROLL_DURATION = 500;

    /**
     * The running leg, or null. It is cleared by stopMarquee and when a leg ends normally.
     */
    public ValueAnimator scrollAnimator;

    public final boolean marqueeEnabled;
    /**
     * Starts true so a freshly attached label can scroll before any visibility callback arrives.
     */
    public boolean shownOnScreen = true;
    /**
     * Reused for every scheduled leg, so removeCallbacks in stopMarquee can find pending posts.
     */
    public final ScrollRunnable forwardRunnable = new ScrollRunnable(this, 0);
    public final ScrollRunnable backwardRunnable = new ScrollRunnable(this, 1);

    public MarqueeTextView2(Context context) {
        super(context);
        
        // Read once; a later change to the global flag does not affect existing labels.
        boolean isScrolling = MarqueeTextView.scrollingEnabled;
        marqueeEnabled = isScrolling;
        
        setSingleLine(true);
        
        if (isScrolling) {
            // No ellipsis in scrolling mode, otherwise the overflowing text would be cut instead
            // of scrolled; faded edges of 12dp soften the clipped ends.
            setEllipsize(null);
            setHorizontalFadingEdgeEnabled(true);
            float density = getResources().getDisplayMetrics().density;
            setFadingEdgeLength(Math.round(12.0F * density));
        } else {
            setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    public static MarqueeTextView2 create(Context context, float scale, int color, boolean bold)
    {
          MarqueeTextView2 labelView = new MarqueeTextView2(context);
          // The requested scale goes through UiStyle before being applied as sp.
          labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, UiStyle.getScaledTextSize(context, scale));
          labelView.setTextColor(color);
          labelView.setIncludeFontPadding(false);
          Typeface uiFont = UiStyle.getTypeface(bold);
          labelView.setTypeface(uiFont);
          return labelView;
    }

    /**
     * 首行的水平滚动范围 [起点, 终点]，没有布局或可用宽度时返回 null。
     * 整行放得下时起点 = 终点，不滚；水平居中时取居中后的位置。
     */
    public final int[] getScrollRange() {
        Layout scrollLayout = getLayout();
        if (scrollLayout == null) return null;
        
        int structWidth = getWidth();
        int leftPadding = getCompoundPaddingLeft();
        int rightPadding = getCompoundPaddingRight();
        int viewWidth = structWidth - leftPadding - rightPadding;

        if (scrollLayout.getLineCount() == 0 || viewWidth <= 0) {
            return null;
        }

        int segStart = (int) Math.floor(scrollLayout.getLineLeft(0));
        int segEnd = (int) Math.ceil(scrollLayout.getLineRight(0));
        if (segEnd - segStart <= viewWidth) {
            if ((getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
                int segCenter = segStart + segEnd;
                segStart = segCenter / 2 - viewWidth / 2;
            }
            return new int[] {segStart, segStart};
        }
        return new int[] {segStart, segEnd - viewWidth};
    }

    /** 停掉当前滚动并从起点重新开始一轮；不滚动模式不动作 */
    public final void startMarquee() {
        if (!marqueeEnabled) return;
        // Cancelling first prevents two cycles from running at once; the posted runnable runs
        // after layout, so the range reflects the new text or size.
        stopMarquee();
        post(new ScrollRunnable(this, 2));
    }

    /**
     * 水平移动一段；forward=true 从起点滚到终点，否则滚回。首/尾停顿由动画监听器排，
     * 这里只管位移动画。放得下、未挂到窗口或不可见时不动作。
     */
    public final void animateScroll(boolean forward) {
        int[] range = getScrollRange();
        // An equal pair of ends means the text fits, so nothing is animated.
        if (range == null || range[1] <= range[0] || !isAttachedToWindow() || !shownOnScreen) return;

        // 每秒滚动 3 倍字号的像素，往回滚再快 3 倍
        float speed = Math.max(1F, getTextSize() * SPEED_MULTIPLIER * (forward ? 1F : 3F));

        // Text size 40 px gives 120 px/s forward and 360 px/s back. Over 100 px, forward takes
        // round(833.3) = 833 ms, and back takes 278 ms, raised to the 500 ms minimum.
        int start = forward ? range[0] : range[1];
        int end = forward ? range[1] : range[0];

        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        scrollAnimator = animator;
        
        int distance = Math.abs(end - start);
        float timeSeconds = distance / speed;
        int durationMs = Math.round(timeSeconds * 1000);
        animator.setDuration(Math.max(MIN_SCROLL_DURATION, durationMs));

        // Forward moves at constant speed; the return eases in and out.
        TimeInterpolator interpolator = forward
            ? new LinearInterpolator()
            : new AccelerateDecelerateInterpolator();
            
        animator.setInterpolator(interpolator);

        animator.addUpdateListener(new AnimatorUpdateDispatcher(this, 8));
        animator.addListener(new ScrollAnimatorListener(this, forward));
        animator.start();
    }

    public final void stopMarquee() {
        removeCallbacks(forwardRunnable);
        removeCallbacks(backwardRunnable);

        ValueAnimator animator = scrollAnimator;
        if (animator != null) {
            // Listeners are removed before cancel so the cancel does not schedule a following leg.
            animator.removeAllListeners();
            animator.cancel();
            scrollAnimator = null;
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        startMarquee();
    }

    @Override
    public final void onDetachedFromWindow() {
        stopMarquee();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (w != oldW) startMarquee();
    }

    @Override
    public final void onVisibilityAggregated(boolean visible) {
        super.onVisibilityAggregated(visible);
        
        // Repeated callbacks with an unchanged state are ignored, so a visible label is not
        // restarted from the start.
        if (visible == shownOnScreen) {
            return;
        }
        
        shownOnScreen = visible;
        
        if (visible) {
            startMarquee();
            return;
        }

        stopMarquee();
    }

    @Override
    public void setGravity(int gravity) {
        int old = getGravity();
        super.setGravity(gravity);
        // Field initializers run after the TextView constructor, which can call this before
        // forwardRunnable exists; the null check skips restarting then.
        if (getGravity() != old && forwardRunnable != null) startMarquee();
    }

    @Override
    public final void setText(CharSequence text, TextView.BufferType type) {
        ScrollRunnable forwardRunnable = this.forwardRunnable;
        // Setting the same text again keeps the current scroll position instead of restarting; the
        // null check covers calls made during construction.
        if (forwardRunnable != null && TextUtils.equals(text, getText())) return;

        super.setText(text, type);
        if (forwardRunnable != null) startMarquee();
    }

    @Override
    public final void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (forwardRunnable != null) startMarquee();
    }
}
