/*
 * Draws a round floating button from stacked layers (glow ring, scrim disc, halo square and two
 * centred icons) and moves them between three states. animateToState maps the state to target
 * alpha, rotation, scale and tint for every layer, then sets them at once or animates them,
 * cancelling any running animation first. The glow shows only when the floating flag is set and
 * the state is collapsed; both animateToState and setFloating use this rule. The constructor ends
 * with a non-animated switch to the collapsed state.
 */
package launcher.ui;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.launcher.AnimatorUpdateDispatcher;
import app.ui.UiStyle;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.qcom.R;

/**
 * 悬浮按钮：外圈 scrim、底板 halo、收起时的光晕 glow，以及随状态切换的叶片/窗口图标。
 * 状态：0=收起（菜园），1=弹出 Dock，2=回到窗口。
 */
public final class FloatingMenu extends FrameLayout {

    /** 展开状态。 */
    public static final int STATE_COLLAPSED = 0, STATE_EXPANDED = 1, STATE_NORMALIZED = 2;

    /**
     * The scrim is sized to the ball and shows only when expanded; the halo shows only when
     * normalized; the glow shows only while floating and collapsed.
     */
    public final FrameLayout scrim, halo, glow;
    public final ImageView leafIcon, windowIcon;
    /**
     * state starts at -1 so the constructor's first animateToState call is not dropped by the
     * same-state check; tint holds the last colour applied and is the start value of the next tint
     * animation.
     */
    public int state = -1, tint;
    public boolean floating;
    /**
     * Kept so a new state change or a detach can cancel a colour animation that is still running.
     */
    public ValueAnimator tintAnimator;

    public FloatingMenu(HomeActivity activity, int glyphDp, int ballDp) {
        super(activity);
        scrim = new FrameLayout(activity);
        scrim.setBackground(UiStyle.createStrokedDrawable(activity, 0x99141B15, ballDp / 2f, 0x99A4CC8D, 1));
        halo = new FrameLayout(activity);
        halo.setBackground(UiStyle.createRoundedDrawable(activity, UiStyle.disabledTextColor, 12));
        glow = new FrameLayout(activity);
        glow.setBackground(UiStyle.createStrokedDrawable(activity, UiStyle.strokeColor, 26, UiStyle.trackColor, 1));
        glow.setElevation(UiStyle.dpToPx(activity, 4));
        glow.setAlpha(0f);
        leafIcon = UiStyle.createTintedImage(activity, R.drawable.ic_leaf, UiStyle.highlightColor);
        windowIcon = UiStyle.createTintedImage(activity, R.drawable.ic_window, UiStyle.highlightColor);
        // Children are added glow first, so the glow draws lowest; it also has 4dp elevation,
        // while the other layers get 5dp translationZ and so draw above it.
        addView(glow, new FrameLayout.LayoutParams(UiStyle.dpToPx(activity, 52), UiStyle.dpToPx(activity, 52), Gravity.CENTER));
        addView(scrim, new FrameLayout.LayoutParams(UiStyle.dpToPx(activity, ballDp), UiStyle.dpToPx(activity, ballDp), Gravity.CENTER));
        addView(halo, new FrameLayout.LayoutParams(UiStyle.dpToPx(activity, 52), UiStyle.dpToPx(activity, 52), Gravity.CENTER));
        addView(leafIcon, new FrameLayout.LayoutParams(UiStyle.dpToPx(activity, glyphDp), UiStyle.dpToPx(activity, glyphDp), Gravity.CENTER));
        addView(windowIcon, new FrameLayout.LayoutParams(UiStyle.dpToPx(activity, glyphDp), UiStyle.dpToPx(activity, glyphDp), Gravity.CENTER));
        scrim.setTranslationZ(UiStyle.dpToPx(activity, 5));
        halo.setTranslationZ(UiStyle.dpToPx(activity, 5));
        leafIcon.setTranslationZ(UiStyle.dpToPx(activity, 5));
        windowIcon.setTranslationZ(UiStyle.dpToPx(activity, 5));
        // The ripple radius has a floor of 30: for example, ballDp 48 gives 24, which is raised to
        // 30.
        setBackground(UiStyle.createRippleBackground(activity, Color.TRANSPARENT, Math.max(30, ballDp / 2)));
        setClickable(true);
        setFocusable(true);
        // Seeds the tint field so the first animated transition has a start colour.
        tint = UiStyle.highlightColor;
        animateToState(STATE_COLLAPSED, false);
    }

    /** 颜色动画回调：把当前动画值设为图标着色。 */
    public static void applyTint(FloatingMenu menu, ValueAnimator animator) {
        // ValueAnimator.ofArgb produces Integer values, so this cast matches the animator built in
        // animateToState.
        menu.setTint((Integer) animator.getAnimatedValue());
    }

    /** 切换到指定状态，animated 时以动画过渡。 */
    public void animateToState(int newState, boolean animated) {
        // A call with the current state does nothing, so changes to the floating flag are applied
        // by setFloating, not here.
        if (newState == state) return;
        state = newState;
        // For example, floating with COLLAPSED gives 1 (glow on); every other combination gives 0.
        float glowValue = floating && newState == STATE_COLLAPSED ? 1f : 0f;
        glow.animate().cancel();
        if (animated) {
            // When collapsing, the glow fades in 60ms after the other layers start moving.
            glow.animate().alpha(glowValue).setStartDelay(newState == STATE_COLLAPSED ? 60L : 0L).setDuration(200).start();
        } else {
            glow.setAlpha(glowValue);
        }
        setContentDescription(newState == STATE_COLLAPSED ? "菜园：窗口藏起来，只留壁纸和几行字" : newState == STATE_EXPANDED ? "弹出 Dock" : "回到窗口");
        float scrimValue = newState == STATE_EXPANDED ? 1f : 0f;
        float haloValue = newState == STATE_NORMALIZED ? 1f : 0f;
        float leafAlpha = newState == STATE_NORMALIZED ? 0f : 1f;
        float leafRotation = newState == STATE_NORMALIZED ? 90f : 0f;
        float leafScale = newState == STATE_NORMALIZED ? 0.6f : 1f;
        // The two icons swap roles: in NORMALIZED the leaf fades, turns to 90° and shrinks to 0.6
        // while the window icon comes in from -90° and 0.6 to 0° and full size; every other state
        // reverses this.
        float normalizedAlpha = newState == STATE_NORMALIZED ? 1f : 0f;
        float normalizedRotation = newState == STATE_NORMALIZED ? 0f : -90f;
        float normalizedScale = newState == STATE_NORMALIZED ? 1f : 0.6f;
        // Only EXPANDED uses the fixed colour 0xFFA4CC8D, which the scrim stroke also uses; the
        // other states return to the highlight colour.
        int targetTint = newState == STATE_EXPANDED ? 0xFFA4CC8D : UiStyle.highlightColor;
        // Cancelling every running animation lets the new targets start from the values now on
        // screen, so an older animation cannot overwrite them.
        if (tintAnimator != null) tintAnimator.cancel();
        scrim.animate().cancel();
        halo.animate().cancel();
        leafIcon.animate().cancel();
        windowIcon.animate().cancel();
        if (!animated) {
            scrim.setAlpha(scrimValue);
            halo.setAlpha(haloValue);
            leafIcon.setAlpha(leafAlpha);
            leafIcon.setRotation(leafRotation);
            leafIcon.setScaleX(leafScale);
            leafIcon.setScaleY(leafScale);
            windowIcon.setAlpha(normalizedAlpha);
            windowIcon.setRotation(normalizedRotation);
            windowIcon.setScaleX(normalizedScale);
            windowIcon.setScaleY(normalizedScale);
            setTint(targetTint);
            return;
        }
        // When expanding, the scrim starts 140ms late, so the icon change runs first.
        scrim.animate().alpha(scrimValue).setStartDelay(newState == STATE_EXPANDED ? 140L : 0L).setDuration(200).start();
        halo.animate().alpha(haloValue).setStartDelay(0L).setDuration(200).start();
        // 叶片退出，窗口图标进入
        leafIcon.animate().alpha(leafAlpha).rotation(leafRotation).scaleX(leafScale).scaleY(leafScale).setStartDelay(0L).setDuration(220).start();
        windowIcon.animate().alpha(normalizedAlpha).rotation(normalizedRotation).scaleX(normalizedScale).scaleY(normalizedScale).setStartDelay(0L).setDuration(220).start();
        // The colour animation starts from the last applied tint, which may be a value from the
        // middle of a cancelled animation.
        tintAnimator = ValueAnimator.ofArgb(tint, targetTint);
        tintAnimator.setDuration(200);
        tintAnimator.addUpdateListener(new AnimatorUpdateDispatcher(this, 5));
        tintAnimator.start();
    }

    /**
     * Records the colour so the next animation starts from it, and applies it to the leaf icon's
     * tint list.
     */
    private void setTint(int color) {
        tint = color;
        ColorStateList colorStateList = ColorStateList.valueOf(tint);
        leafIcon.setImageTintList(colorStateList);
    }

    @Override public void onDetachedFromWindow() {
        // Stops the colour animation so it does not keep updating a detached view.
        if (tintAnimator != null) tintAnimator.cancel();
        super.onDetachedFromWindow();
    }

    /** 设置悬浮态：悬浮且处于收起状态时显示光晕。 */
    public void setFloating(boolean value) {
        // Sets the glow alpha at once with no animation, using the same floating-and-collapsed
        // rule as animateToState.
        floating = value;
        glow.animate().cancel();
        glow.setAlpha(floating && state == STATE_COLLAPSED ? 1f : 0f);
    }}
