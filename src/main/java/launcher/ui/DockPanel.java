/*
 * Builds a dock strip that holds a clock block, a divider, a scrollable row or column of item
 * badges and a square indicator cell, and paints its own rounded backdrop behind them. bindItems
 * rebuilds the badges from a LayoutConfig. setWallpaper sets the fill alpha, outline and text
 * shadows that onDraw and the label views use. reveal animates revealValue, which onDraw uses to
 * fade the backdrop and draw uses to grow a clip out of the indicator, and it staggers each item's
 * fade by its distance from the indicator. While attached with the clock shown, a broadcast
 * receiver listens for time changes.
 */
package launcher.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import app.launcher.AnimatorUpdateDispatcher;
import app.launcher.EventReceiver;
import app.launcher.HomeActions;
import app.launcher.HomeRunnable;
import app.launcher.SortComparator;
import app.action.AppRepository;
import app.action.MapLaunchHelper;
import app.desktop.ItemGroup;
import app.desktop.LayoutConfig;
import app.settings.MultiClickListener;
import app.ui.UiStyle;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.qcom.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Locale;

public final class DockPanel extends LinearLayout {
    public final AppRepository settings;
    public final HomeActions callbacks;
    public final boolean horizontal;
    public final float scale;
    public final float cornerRadius;
    public final float minRadius;
    public final boolean showClock;
    public final boolean showRunningDot;
    public final TextView timeText;
    public final TextView dateText;
    public final LinearLayout clockBox;
    public final View divider;
    public final LinearLayout itemContainer;
    public final FrameLayout indicatorHolder;
    public final int compactWidth;
    /**
     * Label TextViews that setWallpaper gives the current shadow; bindItems empties this list
     * before it rebuilds the badges.
     */
    public final ArrayList textViews = new ArrayList();
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF contentRect = new RectF();
    public final Path clipPath = new Path();
    public Bitmap wallpaper;
    /**
     * Base backdrop alpha set by setWallpaper; onDraw multiplies it by the reveal factor on every
     * frame.
     */
    public int fillAlpha = 255;
    public boolean showStroke;
    public int strokeColor;
    public float shadowRadius;
    public int shadowColor;
    public boolean swapEnabled = true;
    public boolean singleOn;
    public boolean singleEnabled = true;
    public final HashMap cache = new HashMap();
    /**
     * Extra views keyed by tag; applyTagAlpha shows or hides the one stored under a tag.
     */
    public final HashMap tagViews = new HashMap();
    /**
     * Reveal progress, kept in 0..1 by setRevealValue: 1 draws normally, 0 draws nothing, and
     * values in between clip and fade the panel.
     */
    public float revealValue = 1f;
    public ValueAnimator revealAnimator;
    public final Path revealPath = new Path();
    public final RectF revealBounds = new RectF();
    /**
     * Registered in onAttachedToWindow and unregistered in onDetachedFromWindow, both only when
     * the clock is shown.
     */
    public final EventReceiver timeReceiver = new EventReceiver(this, 2);
    public final RectF pillRect = new RectF();
    public final RectF bitmapRect = new RectF();

    public DockPanel(HomeActivity activity, AppRepository settings, HomeActions callbacks, boolean horizontal, boolean clock, boolean date, int sizeDp, int opacityPct, boolean runningDot) {
        super(activity);
        this.settings = settings;
        this.callbacks = callbacks;
        this.horizontal = horizontal;
        this.showClock = clock;
        // opacityPct is clamped to 50..90 and sets both the compact width and the scale. sizeDp 64
        // with 75 gives compactWidth 48 and scale 0.75, while 30 clamps to 50 and the scale floors
        // at 0.72.
        int pct = Math.max(50, Math.min(90, opacityPct));
        this.compactWidth = Math.round((float) sizeDp * pct / 100);
        this.scale = Math.max(0.72f, pct / 100f);
        this.showRunningDot = runningDot;
        // The corner radius is a third of sizeDp, capped at 22 dp: 48 gives 16 dp, and 66 or more
        // gives 22 dp.
        this.cornerRadius = UiStyle.dpToPx(activity, Math.min(22f, (float) sizeDp / 3f));
        this.minRadius = UiStyle.dpToPx(activity, 26f);
        int orientation = horizontal ? HORIZONTAL : VERTICAL;
        setOrientation(orientation);
        // 16 and 1 are Gravity.CENTER_VERTICAL and CENTER_HORIZONTAL, which center the children
        // across the dock's thickness.
        setGravity(horizontal ? 16 : 1);
        // LinearLayout skips onDraw when it has no background unless this flag is cleared, and
        // onDraw paints the backdrop.
        setWillNotDraw(false);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Math.max(1, UiStyle.dpToPx(activity, 1f)));
        clockBox = new LinearLayout(activity);
        clockBox.setOrientation(VERTICAL);
        clockBox.setGravity(17);
        timeText = UiStyle.createBoldTextView(activity, "", 24f, UiStyle.inactiveTextColor);
        timeText.setTypeface(UiStyle.getDigitsTypeface(activity, timeText.getTypeface(), false));
        timeText.setGravity(17);
        timeText.setMaxLines(1);
        // Text auto-sizes from 9 to 26 in steps of 1, where unit 2 is sp, so the time shrinks to
        // fit its fixed box.
        timeText.setAutoSizeTextTypeUniformWithConfiguration(9, 26, 1, 2);
        // In a horizontal dock the time box is 76 dp wide and 0.38 of sizeDp tall, so 64 gives 24
        // dp. In a vertical dock it is sizeDp minus 10 wide, and 30 dp tall from sizeDp 84, else
        // 24 dp.
        clockBox.addView(timeText, new LinearLayout.LayoutParams(UiStyle.dpToPx(activity, horizontal ? 76 : sizeDp - 10), UiStyle.dpToPx(activity, horizontal ? Math.round(0.38f * sizeDp) : (sizeDp >= 84 ? 30 : 24))));
        dateText = UiStyle.createTextView(activity, "", 12f, UiStyle.disabledColor);
        dateText.setGravity(17);
        dateText.setMaxLines(1);
        dateText.setAutoSizeTextTypeUniformWithConfiguration(8, 12, 1, 2);
        dateText.setVisibility(date ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(UiStyle.dpToPx(activity, horizontal ? 76 : sizeDp - 10), UiStyle.dpToPx(activity, 15f));
        dp.topMargin = UiStyle.dpToPx(activity, 2f);
        clockBox.addView(dateText, dp);
        divider = new View(activity);
        divider.setBackgroundColor(UiStyle.trackColor);
        itemContainer = new LinearLayout(activity);
        itemContainer.setOrientation(orientation);
        // The indicator cell is iconPx square, and bindItems reuses its width as each badge's cell
        // size.
        int iconPx = UiStyle.dpToPx(activity, sizeDp);
        int gapPx = UiStyle.dpToPx(activity, 6f);
        indicatorHolder = new FrameLayout(activity);
        indicatorHolder.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The horizontal order is indicator, scroller, divider, clock, with end padding. The
        // vertical order reverses this to clock, divider, scroller, indicator, with top padding.
        if (horizontal) {
            setPadding(0, 0, UiStyle.dpToPx(activity, 14f), 0);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(iconPx, iconPx);
            ip.rightMargin = gapPx;
            addView(indicatorHolder, ip);
            HorizontalScrollView hs = new HorizontalScrollView(activity);
            hs.setHorizontalScrollBarEnabled(false);
            hs.setOverScrollMode(OVER_SCROLL_NEVER);
            hs.setFillViewport(true);
            hs.setHorizontalFadingEdgeEnabled(true);
            hs.setFadingEdgeLength(UiStyle.dpToPx(activity, 24f));
            hs.addView(itemContainer, new ViewGroup.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
            // A zero width with weight 1 lets the scroller take all the space left after the
            // indicator, divider and clock.
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f);
            hp.leftMargin = UiStyle.dpToPx(activity, 6f);
            addView(hs, hp);
            // The divider is at least 1 px thick and 45% of the icon size long; here it stands
            // upright across the row.
            LinearLayout.LayoutParams dv = new LinearLayout.LayoutParams(Math.max(1, UiStyle.dpToPx(activity, 1f)), Math.round(0.45f * UiStyle.dpToPx(activity, sizeDp)));
            dv.leftMargin = UiStyle.dpToPx(activity, 4f);
            dv.rightMargin = UiStyle.dpToPx(activity, 12f);
            addView(divider, dv);
            addView(clockBox, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        } else {
            setPadding(0, UiStyle.dpToPx(activity, 14f), 0, 0);
            addView(clockBox, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            LinearLayout.LayoutParams dv = new LinearLayout.LayoutParams(Math.round(0.45f * UiStyle.dpToPx(activity, sizeDp)), Math.max(1, UiStyle.dpToPx(activity, 1f)));
            dv.topMargin = UiStyle.dpToPx(activity, 10f);
            dv.bottomMargin = UiStyle.dpToPx(activity, 4f);
            addView(divider, dv);
            ScrollView vs = new ScrollView(activity);
            vs.setVerticalScrollBarEnabled(false);
            vs.setOverScrollMode(OVER_SCROLL_NEVER);
            vs.setFillViewport(true);
            vs.setVerticalFadingEdgeEnabled(true);
            vs.setFadingEdgeLength(UiStyle.dpToPx(activity, 24f));
            vs.addView(itemContainer, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
            vp.bottomMargin = UiStyle.dpToPx(activity, 6f);
            addView(vs, vp);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(iconPx, iconPx);
            ip.topMargin = gapPx;
            addView(indicatorHolder, ip);
        }
        // Clock and divider stay in the layout but as GONE, so they take no space; reveal also
        // leaves them out of its items.
        if (!showClock) {
            clockBox.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        // Fills in the clock text. setWallpaper(0, null) sets the first paints: full fill alpha,
        // no shadow, and an outline only on a light theme.
        updateTime();
        setWallpaper(0, null);
    }

    // Animator update callback that drives the reveal progress.
    public static void updateReveal(DockPanel panel, ValueAnimator animator) {
        panel.setRevealValue((Float) animator.getAnimatedValue());
    }

    public final void setWallpaper(int opacityPct, Bitmap wallpaper) {
        // opacityPct is how see-through the backdrop is, clamped to 0..100. 40 gives a fill alpha
        // of round(255*0.6)=153. With a bitmap set, the alpha is capped at 170, so 0 gives 170
        // instead of 255.
        int pct = Math.max(0, Math.min(100, opacityPct));
        this.wallpaper = wallpaper;
        int baseAlpha = Math.round(255f * (100 - pct) / 100f);
        int fill = wallpaper != null ? Math.min(baseAlpha, 170) : baseAlpha;
        int fillColor = UiStyle.strokeColor;
        this.fillPaint.setColor(fillColor);
        this.fillAlpha = fill;
        // The outline shows on a light theme, from 40% transparency upward, or over a bitmap.
        this.showStroke = !UiStyle.themeConfig.dark || pct >= 40 || wallpaper != null;
        this.strokeColor = UiStyle.themeConfig.dark ? 0x29ffffff : UiStyle.trackColor;
        // Shadows start at 70% or over a bitmap, with a 3 dp radius: the time is offset 1 dp down,
        // the date and labels are not shifted. Otherwise the radius is 0.
        boolean withShadow = pct >= 70 || wallpaper != null;
        int shadowColor = UiStyle.themeConfig.dark ? 0xb0000000 : 0x99ffffff;
        float shadowRadius = withShadow ? UiStyle.dpToPx(this.getContext(), 3f) : 0f;
        float shadowDy = withShadow ? UiStyle.dpToPx(this.getContext(), 1f) : 0f;
        this.timeText.setShadowLayer(shadowRadius, 0f, shadowDy, shadowColor);
        this.dateText.setShadowLayer(shadowRadius, 0f, 0f, shadowColor);
        this.shadowRadius = shadowRadius;
        this.shadowColor = shadowColor;
        for (Iterator iterator = this.textViews.iterator(); iterator.hasNext(); ) {
            TextView v = (TextView) iterator.next();
            v.setShadowLayer(shadowRadius, 0f, 0f, shadowColor);
        }
        // Redraws so onDraw picks up the new fill, outline and bitmap.
        this.invalidate();
    }

    public final void updateTime() {
        // Does nothing without a clock. Each call builds new formatters with Locale.CHINA, and the
        // horizontal date pattern is longer than the vertical M/d one.
        if (!showClock) return;
        Date now = new Date();
        this.timeText.setText(new SimpleDateFormat("HH:mm", Locale.CHINA).format(now));
        this.dateText.setText(new SimpleDateFormat(this.horizontal ? "M月d日 EEE" : "M/d EEE", Locale.CHINA).format(now));
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!showClock) return;
        // TIME_TICK arrives each minute, while TIME_SET and TIMEZONE_CHANGED cover manual time
        // changes and zone changes.
        IntentFilter f = new IntentFilter("android.intent.action.TIME_TICK");
        f.addAction("android.intent.action.TIME_SET");
        f.addAction("android.intent.action.TIMEZONE_CHANGED");
        MapLaunchHelper.registerReceiverCompat(this.getContext(), this.timeReceiver, f, false);
        // Refreshes at once, because the clock may be stale after being detached and the next tick
        // can be up to a minute away.
        this.updateTime();
    }

    @Override
    public final void onDetachedFromWindow() {
        if (showClock) {
            // Mirrors the registration in onAttachedToWindow; showClock is final, so both checks
            // give the same answer.
            this.getContext().unregisterReceiver(this.timeReceiver);
        }
        // Stops a running reveal so it no longer drives a detached view.
        if (revealAnimator != null) revealAnimator.cancel();
        super.onDetachedFromWindow();
    }

    public final void reveal(final boolean show, boolean animated, final HomeRunnable done) {
        // Only one animator drives revealValue, so cancelling first lets a new call take over from
        // an unfinished one.
        if (revealAnimator != null) revealAnimator.cancel();
        revealAnimator = null;
        // The items are the clock and divider when shown, then every badge, indexed in that order.
        ArrayList<View> items = new ArrayList<>();
        if (showClock) {
            items.add(clockBox);
            items.add(divider);
        }
        for (int j = 0; j < itemContainer.getChildCount(); j++) {
            items.add(itemContainer.getChildAt(j));
        }
        View ind = indicatorHolder;
        // The indicator center in this panel's coordinates is the origin for both the distance
        // order here and the clip in draw.
        float ix = ind.getLeft() + ind.getWidth() / 2f;
        float iy = ind.getTop() + ind.getHeight() / 2f;
        Rect itemRect = new Rect();
        ArrayList<float[]> distances = new ArrayList<>();
        for (int k = 0; k < items.size(); k++) {
            View iv = items.get(k);
            itemRect.set(0, 0, iv.getWidth(), iv.getHeight());
            // Maps the item's bounds into panel coordinates, through the scroll view and its
            // scroll offset for badges.
            if (iv.getParent() != null) offsetDescendantRectToMyCoords(iv, itemRect);
            // Each entry pairs the distance with the item index, so the sorted pairs can rebuild
            // the view order below.
            distances.add(new float[]{(float) Math.hypot(itemRect.exactCenterX() - ix, itemRect.exactCenterY() - iy), k});
        }
        distances.sort(new SortComparator(8));
        final ArrayList<View> ordered = new ArrayList<>();
        for (float[] d : distances) {
            ordered.add(items.get((int) d[1]));
        }
        // Without animation, every item and revealValue snap to the end state and done runs
        // immediately.
        if (!animated) {
            for (View v : ordered) {
                v.animate().cancel();
                v.setAlpha(show ? 1f : 0f);
                v.setTranslationX(0f);
                v.setTranslationY(0f);
            }
            setRevealValue(show ? 1f : 0f);
            if (done != null) done.run();
            return;
        }
        // Starts from the current revealValue, so hiding from 0.6 runs 0.6 to 0 over the full 260
        // ms rather than restarting from 1.
        revealAnimator = ValueAnimator.ofFloat(revealValue, show ? 1f : 0f);
        revealAnimator.setDuration(show ? 300 : 260);
        revealAnimator.setInterpolator(show ? new DecelerateInterpolator(2f) : new AccelerateInterpolator(1.5f));
        revealAnimator.addUpdateListener(new AnimatorUpdateDispatcher(this, 3));
        revealAnimator.addListener(new AnimEndListener(this, done, 0));
        revealAnimator.start();
        // Items slide 14 dp along the dock's axis as they fade.
        float offset = UiStyle.dpToPx(this.getContext(), 14f);
        for (int i = 0; i < ordered.size(); i++) {
            final View v = ordered.get(i);
            v.animate().cancel();
            if (show) {
                v.setAlpha(0f);
                v.setTranslationX(horizontal ? offset : 0f);
                v.setTranslationY(horizontal ? 0f : offset);
                // Shown items fade in after 40 + 18·i ms, so with five items the last one starts
                // at 112 ms.
                v.animate().alpha(1f).translationX(0f).translationY(0f).setStartDelay(40 + i * 18L).setDuration(180).setInterpolator(new DecelerateInterpolator()).start();
            } else {
                // Hiding reverses the stagger: with five items the last one leaves at once and the
                // first waits 48 ms.
                v.animate().alpha(0f).translationX(horizontal ? offset : 0f).translationY(horizontal ? 0f : offset).setStartDelay((ordered.size() - 1 - i) * 12L).setDuration(120).setInterpolator(new AccelerateInterpolator()).start();
            }
        }
    }

    /** Ends a running reveal at once, every item and the clip at its end state (the screen goes off). */
    public final void reset() {
        if (revealAnimator != null) revealAnimator.end();
        // revealValue after end() picks the state: only exactly 1 counts as shown, and any lower
        // value snaps to hidden.
        reveal(revealValue >= 1f, false, null);
    }

    private void setRevealValue(float v) {
        // Clamps to 0..1, then invalidates so draw and onDraw use the new value.
        revealValue = Math.max(0f, Math.min(1f, v));
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Backdrop alpha reaches full within the first quarter of the reveal: a revealValue of 0.1
        // gives 0.4.
        float p = Math.min(1f, revealValue * 4f);
        RectF rect = contentRect;
        float gap = UiStyle.dpToPx(this.getContext(), 6f);
        View ind = indicatorHolder;
        // The backdrop leaves out the indicator cell plus a 6 dp gap: it sits right of the cell
        // when horizontal, above it when vertical.
        if (horizontal) {
            rect.set(ind.getRight() + gap, 0f, getWidth(), getHeight());
        } else {
            rect.set(0f, 0f, getWidth(), ind.getTop() - gap);
        }
        RectF pr = pillRect;
        pr.set(ind.getLeft(), ind.getTop(), ind.getRight(), ind.getBottom());
        // Half the shorter side, so a square indicator cell gets a circular pill.
        float pr2 = Math.min(pr.width(), pr.height()) / 2f;
        if (wallpaper != null) {
            canvas.save();
            clipPath.reset();
            clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
            clipPath.addRoundRect(pr, pr2, pr2, Path.Direction.CW);
            // The bitmap is stretched over the whole panel but clipped to the backdrop and pill
            // shapes, so it shows only inside them.
            canvas.clipPath(clipPath);
            bitmapPaint.setAlpha(Math.round(255f * p));
            bitmapRect.set(0f, 0f, getWidth(), getHeight());
            canvas.drawBitmap(wallpaper, null, bitmapRect, bitmapPaint);
            canvas.restore();
        }
        // Fill alpha is scaled by the reveal factor on each frame; setWallpaper stores only the
        // base value.
        fillPaint.setAlpha(Math.round(fillAlpha * p));
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);
        canvas.drawRoundRect(pr, pr2, pr2, fillPaint);
        if (showStroke) {
            strokePaint.setColor(strokeColor);
            strokePaint.setAlpha(Math.round(Color.alpha(strokeColor) * p));
            // Insets by half the stroke width so the outline stays inside the shapes. This changes
            // contentRect and pillRect, which are set again at the next onDraw.
            float inset = strokePaint.getStrokeWidth() / 2f;
            rect.inset(inset, inset);
            pr.inset(inset, inset);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint);
            canvas.drawRoundRect(pr, pr2 - inset, pr2 - inset, strokePaint);
        }
        super.onDraw(canvas);
    }

    @Override
    public final void draw(Canvas canvas) {
        // A full reveal draws normally, and zero draws nothing, children included.
        if (revealValue >= 1f) {
            super.draw(canvas);
            return;
        }
        if (revealValue <= 0f) return;
        // Clip to a rounded rect that grows from the indicator to the full panel.
        View ind = indicatorHolder;
        float cx = ind.getLeft() + ind.getWidth() / 2f;
        float cy = ind.getTop() + ind.getHeight() / 2f;
        float p = revealValue;
        // The starting half-size is at least minRadius, 26 dp, even for a small indicator.
        float r = Math.max(minRadius, Math.min(ind.getWidth(), ind.getHeight()) / 2f);
        // Each edge moves linearly from a 2r square around the indicator center toward the panel
        // edge. With width 400, cx 30 and r 36, the right edge sits at 66 when p is 0 and at 233
        // when p is 0.5.
        revealBounds.set(cx - r + (0f - (cx - r)) * p, cy - r + (0f - (cy - r)) * p, cx + r + (getWidth() - (cx + r)) * p, cy + r + (getHeight() - (cy + r)) * p);
        // The corner radius blends from r, which gives a fully rounded square, to the panel's
        // cornerRadius.
        float cr = r + (cornerRadius - r) * p;
        revealPath.reset();
        revealPath.addRoundRect(revealBounds, cr, cr, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(revealPath);
        super.draw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * One BadgeView per filled cell of the visible dock: an app launches on a tap, a function
     * (@tag) runs, a folder opens its popup; a long press opens the cell's menu. Apps open in a
     * window get the running dot.
     */
    public final void bindItems(LayoutConfig config) {
        Context ctx = getContext();
        // Rebuilt from scratch on each call; the labels are recreated, so the shadowed-label list
        // is emptied too.
        itemContainer.removeAllViews();
        textViews.clear();
        // Packages currently shown in slot windows; these get the running dot.
        Set<String> open = callbacks.activity.getSlotPackages();
        // Each badge takes the indicator cell's size along the dock axis.
        int cell = indicatorHolder.getLayoutParams().width;
        ArrayList<String> items = config.visibleDockApps();
        for (int i = 0; i < items.size(); i++) {
            String value = items.get(i);
            // Empty entries are skipped, and a folder id with no matching folder drops its entry
            // below.
            if (value.isEmpty()) continue;
            String folderId = LayoutConfig.folderIdOf(value);
            ItemGroup folder = folderId == null ? null : config.findFolder(folderId);
            if (folderId != null && folder == null) continue;
            boolean action = folderId == null && LayoutConfig.isAction(value);
            ImageView icon = new ImageView(ctx);
            if (folderId == null && !action) icon.setImageDrawable(settings.getIcon(value));
            else icon.setImageResource(folderId != null ? R.drawable.ic_apps : iconForTag(value));
            String label = folder != null ? folder.title : action ? LayoutConfig.actionLabel(value) : settings.labelOf(value);
            boolean running = !action && folderId == null && open.contains(value);
            BadgeView badge = new BadgeView(this, ctx, icon, config.dockIcon, running, config.dockNames ? label : null);
            badge.setContentDescription(label);
            // The folder listener gets the child count, which is the position among the badges
            // added so far. The long-press listener gets i, the index in the visible list, which
            // counts skipped entries.
            if (folderId != null) badge.setOnClickListener(new MultiClickListener(this, folderId, itemContainer.getChildCount(), 4));
            else badge.setOnClickListener(new ItemClickListener(this, value, action ? 0 : 1));
            // Long-press mode is 2 for folders, 1 for actions and 0 for apps; click mode is 0 for
            // actions and 1 for apps.
            badge.setOnLongClickListener(new ItemLongClickListener(this, value, i, folderId != null ? 2 : action ? 1 : 0));
            if (action) applyTagAlpha(value, badge);
            if (running) addIndicator(ctx, badge);
            itemContainer.addView(badge, horizontal ? new LinearLayout.LayoutParams(cell, MATCH_PARENT) : new LinearLayout.LayoutParams(MATCH_PARENT, cell));
        }
    }

    public final View addIndicator(Context context, BadgeView badge) {
        View dot = new View(context);
        dot.setBackground(UiStyle.createRoundedDrawable(context, UiStyle.highlightColor, 3f));
        // The dot goes above a labelled badge in a horizontal dock when showRunningDot is set.
        // Gravity 1|48 is top center, 1|80 is bottom center, and 8388629 is END|CENTER_VERTICAL
        // for vertical docks.
        boolean side = horizontal && showRunningDot && badge.label != null;
        FrameLayout.LayoutParams dp = horizontal
                ? new FrameLayout.LayoutParams(UiStyle.dpToPx(context, 6f), UiStyle.dpToPx(context, 6f), 1 | (side ? 48 : 80))
                : new FrameLayout.LayoutParams(UiStyle.dpToPx(context, 6f), UiStyle.dpToPx(context, 6f), 8388629);
        if (side) {
            dp.topMargin = UiStyle.dpToPx(context, 3f);
        } else if (horizontal) {
            dp.bottomMargin = UiStyle.dpToPx(context, 1f);
        } else {
            dp.rightMargin = UiStyle.dpToPx(context, 1f);
        }
        badge.addView(dot, dp);
        return dot;
    }

    public final void applyTagAlpha(String tag, View view) {
        if ("@swap".equals(tag) || "@single".equals(tag)) {
            boolean on = "@single".equals(tag);
            // @single dims to 0.35 when singleEnabled is false, and @swap dims when swapEnabled is
            // false.
            view.setAlpha((on ? !singleEnabled : !swapEnabled) ? 0.35f : 1f);
            View iv = (View) tagViews.get(tag);
            // The stored view is shown only for @single while singleOn is set; for @swap it is
            // hidden.
            if (iv != null) iv.setVisibility(on && singleOn ? VISIBLE : GONE);
            return;
        }
        // All other tags get full alpha.
        view.setAlpha(1f);
    }

    public static int iconForTag(String tag) {
        if ("@settings".equals(tag)) return R.drawable.ic_tune;
        if ("@apps".equals(tag)) return R.drawable.ic_apps;
        if ("@single".equals(tag)) return R.drawable.ic_single;
        if ("@syshome".equals(tag)) return R.drawable.ic_fn_syshome;
        if ("@recipes".equals(tag)) return R.drawable.ic_fn_layouts;
        if ("@voice".equals(tag)) return R.drawable.ic_fn_voice;
        // Any unmatched tag, @swap included, gets the swap icon.
        return R.drawable.ic_swap;
    }
}
