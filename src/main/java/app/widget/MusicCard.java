/*
 * Lays out a music card with a rotating cover, a title, a subtitle, and previous, play and next
 * buttons, in one of two arrangements chosen at measure time. onMeasure uses the aspect ratio to
 * put the cover either left of the text or above it. It then sizes the text and buttons to the
 * width available and derives the cover size from what remains. onLayout reads those measured
 * sizes and the vertical flag to place each child centred. Button clicks go to
 * PlaybackClickListener with codes 0 to 3.
 */
package app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.ui.UiStyle;
import cn.elrerex.launcher.qcom.R;

public final class MusicCard extends ViewGroup {
    public final RotatingCoverView cover;
    public final LoadingIndicator shade;
    public final FrameLayout coverFrame;
    public final MarqueeTextView2 titleView;
    public final MarqueeTextView2 subtitleView;
    public final FrameLayout prevButton;
    public final FrameLayout nextButton;
    public final FrameLayout playButton;
    public final ImageView playIcon;
    public final LinearLayout controls;
    public final PlayerWidget host;

    /**
     * Set by onMeasure and read by onLayout; true means the cover sits left of the text, chosen
     * when width is at least 1.25 times height.
     */
    public boolean vertical;
    public boolean coverVisible;
    public Bitmap bitmap;
    /**
     * The gravity last applied to the text views; starting at -1 makes the first measure always
     * apply one.
     */
    public int lastGravity;

    public MusicCard(PlayerWidget playerWidget, Context context) {
        super(context);
        this.coverVisible = true;
        this.lastGravity = -1;
        this.host = playerWidget;

        setClipChildren(false);

        this.cover = new RotatingCoverView(context);
        this.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.cover.setVinyl(true);
        // Listener codes: 0 for the cover, 1 for play, 2 for previous, 3 for next.
        this.cover.setOnClickListener(new PlaybackClickListener(this, 0));
        this.shade = new LoadingIndicator(context);
        // The shade is enabled when the theme is not dark.
        this.shade.setShade(!UiStyle.themeConfig.dark);
        this.coverFrame = new FrameLayout(context);
        this.coverFrame.setClipChildren(false);
        this.coverFrame.addView(this.cover, new FrameLayout.LayoutParams(-1, -1));
        this.coverFrame.addView(this.shade, new FrameLayout.LayoutParams(-1, -1));

        // WidgetUtils.refreshColors is called before each colour read.
        WidgetUtils.refreshColors();
        this.titleView = MarqueeTextView2.create(context, 18.0f, WidgetUtils.colorPrimary, true);
        WidgetUtils.refreshColors();
        this.subtitleView = MarqueeTextView2.create(context, 14.0f, WidgetUtils.colorSecondary, false);

        this.playIcon = UiStyle.createTintedImage(context, R.drawable.ic_play, UiStyle.highlightColor);
        this.playButton = new FrameLayout(context);
        this.playButton.setBackground(UiStyle.createRippleBackground(context, 0, 60.0f));
        this.playButton.addView(this.playIcon, new FrameLayout.LayoutParams(
                UiStyle.dpToPx(context, 32.0f), UiStyle.dpToPx(context, 32.0f), 17));
        this.playButton.setOnClickListener(new PlaybackClickListener(this, 1));

        this.prevButton = UiStyle.createIconButton(context, R.drawable.ic_prev, UiStyle.inactiveTextColor, 48, 24, new PlaybackClickListener(this, 2));
        this.nextButton = UiStyle.createIconButton(context, R.drawable.ic_next, UiStyle.inactiveTextColor, 48, 24, new PlaybackClickListener(this, 3));
        for (FrameLayout button : new FrameLayout[]{this.prevButton, this.nextButton}) {
            // Zero minimum sizes let sizeButtons shrink the side buttons below any default
            // minimum.
            button.setMinimumWidth(0);
            button.setMinimumHeight(0);
        }

        this.controls = new LinearLayout(context);
        this.controls.setOrientation(LinearLayout.HORIZONTAL);
        // 16 is Gravity.CENTER_VERTICAL, so buttons of different sizes line up on one axis.
        this.controls.setGravity(16);
        int buttonSize = UiStyle.dpToPx(context, 48.0f);
        this.controls.addView(this.prevButton, new LinearLayout.LayoutParams(buttonSize, buttonSize));
        this.controls.addView(this.playButton, new LinearLayout.LayoutParams(buttonSize, buttonSize));
        this.controls.addView(this.nextButton, new LinearLayout.LayoutParams(buttonSize, buttonSize));

        addView(this.coverFrame);
        addView(this.titleView);
        addView(this.subtitleView);
        addView(this.controls);
    }

    /**
     * The text views get exactly the given width (1073741824 is MeasureSpec.EXACTLY) and an
     * unspecified height, so they report their natural height; a negative width is clamped to 0.
     */
    public final void measureTexts(int width) {
        int defaultSpec = MeasureSpec.makeMeasureSpec(0, 0);
        this.titleView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), 1073741824), defaultSpec);
        this.subtitleView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), 1073741824), defaultSpec);
    }

    /**
     * Used when the height is unspecified: a fixed 48 dp cover allowance, a 10 dp gap, both text
     * lines, an 8 dp gap and the control row.
     */
    public final int measureHeight(int width) {
        measureTexts(width);
        sizeButtons(width);
        this.controls.measure(MeasureSpec.makeMeasureSpec(0, 0), MeasureSpec.makeMeasureSpec(0, 0));
        int playSize = UiStyle.dpToPx(getContext(), 48.0f);
        int textTop = playSize + UiStyle.dpToPx(getContext(), 10.0f) + textsHeight();
        return UiStyle.dpToPx(getContext(), 8.0f) + textTop + this.controls.getMeasuredHeight();
    }

    public final void sizeButtons(int width) {
        Context context = getContext();
        // The base size is width / 3.4 clamped to 36..56 dp. At density 1 a width of 170 gives 50,
        // so previous and next are passed 50 and 25, and play is passed round(50 * 1.1) = 55 and
        // round(55 * 0.62) = 34, plus two 6 dp values.
        int playSize = Math.max(UiStyle.dpToPx(context, 36.0f), Math.min(UiStyle.dpToPx(context, 56.0f), Math.round(width / 3.4f)));
        int sideSize = Math.round(playSize * 1.1f);
        PlayerWidget.setSquareSize(this.prevButton, playSize, Math.round(playSize * 0.5f), 0, 0);
        PlayerWidget.setSquareSize(this.playButton, sideSize, Math.round(sideSize * 0.62f), UiStyle.dpToPx(context, 6.0f), UiStyle.dpToPx(context, 6.0f));
        PlayerWidget.setSquareSize(this.nextButton, playSize, Math.round(playSize * 0.5f), 0, 0);
    }

    public final int textsHeight() {
        int top = this.titleView.getMeasuredHeight();
        // Title height, plus a 2 dp gap, plus subtitle height; this is valid only after
        // measureTexts has run.
        return top + UiStyle.dpToPx(getContext(), 2.0f) + this.subtitleView.getMeasuredHeight();
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Context context = getContext();
        int width = right - left;
        int height = bottom - top;
        FrameLayout cover = this.coverFrame;
        int coverSize = cover.getMeasuredWidth();
        LinearLayout controls = this.controls;
        int controlsWidth = controls.getMeasuredWidth();
        int controlsHeight = controls.getMeasuredHeight();
        View titleView;
        View subtitleView;
        // Side by side: the cover is a square at the left, centred vertically, with text and
        // controls in the column starting 16 dp to its right.
        if (this.vertical) {
            titleView = (View)this.titleView;
            subtitleView = (View)this.subtitleView;
            int coverTop = (height - coverSize) / 2;
            cover.layout(0, coverTop, coverSize, coverTop + coverSize);
            int textLeft = coverSize + UiStyle.dpToPx(context, 16.0f);
            int textWidth = width - textLeft;
            // The text lines, a 12 dp gap and the controls are centred as one block; when the
            // block is taller than the card, the top is clamped to 0 and the block runs off the
            // bottom.
            int textTop = Math.max(0, (height - (textsHeight() + UiStyle.dpToPx(context, 12.0f) + controlsHeight)) / 2);
            titleView.layout(textLeft, textTop, textLeft + textWidth, textTop + titleView.getMeasuredHeight());
            int subtitleTop = textTop + titleView.getMeasuredHeight() + UiStyle.dpToPx(context, 2.0f);
            subtitleView.layout(textLeft, subtitleTop, textLeft + textWidth,
                    subtitleTop + subtitleView.getMeasuredHeight());
            int controlsTop = subtitleTop + subtitleView.getMeasuredHeight() + UiStyle.dpToPx(context, 12.0f);
            // The controls are centred in the text column and never start left of it.
            int controlsLeft = textLeft + Math.max(0, (textWidth - controlsWidth) / 2);
            controls.layout(controlsLeft, controlsTop, controlsLeft + controlsWidth, controlsTop + controlsHeight);
        } else {
            titleView = (View)this.titleView;
            subtitleView = (View)this.subtitleView;
            // Stacked order is cover, 10 dp gap, texts, 8 dp gap, controls. onMeasure subtracted
            // the same gaps when sizing the cover, so the block fits unless the 40 dp minimum
            // cover forces it taller.
            int blockHeight = coverSize + UiStyle.dpToPx(context, 10.0f) + textsHeight() + UiStyle.dpToPx(context, 8.0f) + controlsHeight;
            int blockTop = Math.max(0, (height - blockHeight) / 2);
            int coverLeft = (width - coverSize) / 2;
            cover.layout(coverLeft, blockTop, coverLeft + coverSize, blockTop + coverSize);
            int textTop = blockTop + coverSize + UiStyle.dpToPx(context, 10.0f);
            // The texts span the full width; the gravity set in onMeasure centres them.
            titleView.layout(0, textTop, width, textTop + titleView.getMeasuredHeight());
            int subtitleTop = textTop + titleView.getMeasuredHeight() + UiStyle.dpToPx(context, 2.0f);
            subtitleView.layout(0, subtitleTop, width, subtitleTop + subtitleView.getMeasuredHeight());
            int controlsTop = subtitleTop + subtitleView.getMeasuredHeight() + UiStyle.dpToPx(context, 8.0f);
            int controlsLeft = (width - controlsWidth) / 2;
            controls.layout(controlsLeft, controlsTop, controlsLeft + controlsWidth, controlsTop + controlsHeight);
        }
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        Context context = getContext();
        int width = MeasureSpec.getSize(widthSpec);
        // Mode 0 is UNSPECIFIED; in that case the height comes from measureHeight for this width,
        // and otherwise the given size is used as is.
        int height = MeasureSpec.getMode(heightSpec) == 0 ? measureHeight(width) : MeasureSpec.getSize(heightSpec);
        int defaultSpec = MeasureSpec.makeMeasureSpec(0, 0);
        // For example, 400 x 300 px goes side by side because 400 >= 375, while 300 x 300 stacks.
        this.vertical = width >= (float)height * 1.25f;
        int gravity = this.vertical ? (Gravity.START | Gravity.CENTER_VERTICAL) : Gravity.CENTER;
        // Applies gravity only when it changes, so setGravity is not called on every measure pass.
        if (gravity != this.lastGravity) {
            this.lastGravity = gravity;
            this.titleView.setGravity(gravity);
            this.subtitleView.setGravity(gravity);
        }
        int coverSize = 0;
        if (this.vertical) {
            // The cover is 46% of the width, capped by the height and at least 40 dp; for 400 x
            // 300 at density 1 it is 184, which leaves 200 px for text.
            coverSize = Math.max(UiStyle.dpToPx(context, 40.0f), Math.min(height, Math.round(width * 0.46f)));
            int textWidth = Math.max(0, width - coverSize - UiStyle.dpToPx(context, 16.0f));
            measureTexts(textWidth);
            sizeButtons(textWidth);
        } else {
            measureTexts(width);
            sizeButtons(width);
        }
        // The controls are measured after sizeButtons so they reflect the new button sizes; the
        // stacked cover size below needs their height.
        this.controls.measure(defaultSpec, defaultSpec);
        if (!this.vertical) {
            // The stacked cover takes the height left after the texts, the controls and 18 dp of
            // gaps, capped by the width and at least 40 dp.
            coverSize = Math.max(UiStyle.dpToPx(context, 40.0f), Math.min(width, height - ((textsHeight() + UiStyle.dpToPx(context, 8.0f)) + this.controls.getMeasuredHeight()) - UiStyle.dpToPx(context, 10.0f)));
        }
        // Forces the cover frame to an exact square, which onLayout reads back as coverSize.
        this.coverFrame.measure(MeasureSpec.makeMeasureSpec(coverSize, 1073741824), MeasureSpec.makeMeasureSpec(coverSize, 1073741824));
        setMeasuredDimension(width, height);
    }
}
