/*
 * Shows a cover image that can be shaped as a circle, optionally drawn over a generated vinyl
 * disc, and spun while playing. Each setter and each attach, detach or visibility callback updates
 * one flag and calls updateSpin. updateSpin starts, resumes or pauses a single rotation animator,
 * and lets it run only when every flag, window attachment and the system animator setting allow
 * it. draw clips software canvases by hand. onDraw paints a cached disc bitmap and then either the
 * cover through a scaled shader or the drawable shrunk in the center. onSizeChanged drops both
 * caches.
 */
package app.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewOutlineProvider;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import app.ui.UiStyle;

public final class RotatingCoverView extends ImageView {
    /**
     * One provider instance is shared by every view and is installed as the outline in circle
     * mode.
     */
    public static final StepAction circleOutline = new StepAction();
    /**
     * Null when no spin exists. It is only paused while spinning is blocked, so resuming continues
     * from the same angle. Cancel paths discard it.
     */
    public ObjectAnimator spinAnimator;

    public boolean isCircle;
    public boolean isVinyl;
    public boolean isPlaying;
    public boolean hasCover;
    /**
     * Starts true, unlike hasCover. Both must be true for the view to spin.
     */
    public boolean hasCoverImage = true;
    public boolean isVisible = true;

    /**
     * Flags 3 are ANTI_ALIAS_FLAG plus FILTER_BITMAP_FLAG, which smooth the scaled cover's edge
     * and pixels.
     */
    public final Paint coverPaint = new Paint(3);
    public final Matrix coverMatrix = new Matrix();
    public Bitmap labelBitmap;
    public Bitmap lastCoverBitmap;
    /**
     * -1 never matches a real label radius, so the first vinyl draw always builds the shader.
     */
    public float lastScale = -1f;

    public RotatingCoverView(Context context) {
        super(context);
    }

    // -- State setters --------------------------------------------------------

    public void setHasCover(boolean hasCover) {
        if (hasCover == hasCoverImage) return;
        hasCoverImage = hasCover;
        if (!hasCoverImage) {
            // Losing the image discards the animator and snaps the angle back to 0 instead of
            // pausing.
            if (spinAnimator != null) { spinAnimator.cancel(); spinAnimator = null; }
            setRotation(0f);
        }
        updateSpin();
    }

    public void setPlaying(boolean playing) {
        if (playing == isPlaying) return;
        isPlaying = playing;
        updateSpin();
    }

    public final void setCircleState(boolean circle, boolean withCover) {
        if (circle == isCircle && withCover == hasCover) return;
        isCircle = circle;
        hasCover = withCover;
        setOutlineProvider(circle ? circleOutline : ViewOutlineProvider.BACKGROUND);
        setClipToOutline(true);
        invalidateOutline();
        // Leaving circle mode resets the angle. A circle without a cover keeps its current angle
        // but drops the animator.
        if (!circle || !withCover) {
            if (spinAnimator != null) { spinAnimator.cancel(); spinAnimator = null; }
            if (!circle) setRotation(0f);
        }
        updateSpin();
    }

    public final void updateSpin() {
        boolean shouldSpin = isCircle && hasCover && isPlaying && hasCoverImage
                && isVisible && isAttachedToWindow()
                && ValueAnimator.areAnimatorsEnabled();
        if (shouldSpin) {
            if (spinAnimator == null) {
                // Starting from the current angle modulo 360 avoids a jump when a new animator
                // replaces a cancelled one. One full turn takes 20 s and repeats without end.
                float current = getRotation() % 360f;
                spinAnimator = ObjectAnimator.ofFloat(this, ROTATION, current, current + 360f);
                spinAnimator.setDuration(20000);
                spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
                spinAnimator.setInterpolator(new LinearInterpolator());
                spinAnimator.start();
            } else if (spinAnimator.isPaused()) {
                spinAnimator.resume();
            }
        } else {
            // Only a running animator is paused. The reference is kept so a later resume picks up
            // the same rotation.
            if (spinAnimator != null && spinAnimator.isStarted() && !spinAnimator.isPaused()) {
                spinAnimator.pause();
            }
        }
    }

    public void setVinyl(boolean vinyl) {
        if (vinyl == isVinyl) return;
        isVinyl = vinyl;
        invalidate();
    }

    // -- Lifecycle -------------------------------------------------------------

    @Override public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateSpin();
    }

    @Override public final void onDetachedFromWindow() {
        // The animator is dropped on detach, so reattaching builds a fresh one from the current
        // angle via onAttachedToWindow.
        if (spinAnimator != null) { spinAnimator.cancel(); spinAnimator = null; }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onVisibilityAggregated(boolean visible) {
        super.onVisibilityAggregated(visible);
        if (visible == isVisible) return;
        isVisible = visible;
        updateSpin();
    }

    // -- Draw overrides --------------------------------------------------------

    @Override public final void draw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Hardware canvases and zero-size views take the normal path.
        if (canvas.isHardwareAccelerated() || w <= 0 || h <= 0) {
            super.draw(canvas);
            return;
        }
        // Software layers do not clip to the outline, so clip by hand
        Path path = new Path();
        if (isCircle) {
            int diameter = Math.min(w, h);
            float left = (w - diameter) / 2f;
            float top = (h - diameter) / 2f;
            path.addOval(new RectF(left, top, left + diameter, top + diameter), Path.Direction.CW);
        } else {
            float r = UiStyle.dpToPx(getContext(), 12f);
            path.addRoundRect(new RectF(0, 0, w, h), r, r, Path.Direction.CW);
        }
        // Restoring to the saved count keeps the clip from affecting anything drawn later on the
        // same canvas.
        int restore = canvas.save();
        canvas.clipPath(path);
        super.draw(canvas);
        canvas.restoreToCount(restore);
    }

    @Override public final void onDraw(Canvas canvas) {
        // Vinyl art is drawn only in circle mode. Any other state uses plain ImageView drawing.
        if (!isVinyl || !isCircle) { super.onDraw(canvas); return; }

        int w = getWidth(), h = getHeight();
        int size = Math.min(w, h);
        if (size <= 0) return;
        float cx = w / 2f, cy = h / 2f, r = size / 2f;

        // 1) Cached vinyl disc background
        float labelR = r * 0.64f;
        // The cache is checked only against width. onSizeChanged also clears it.
        if (labelBitmap == null || labelBitmap.getWidth() != size) {
            try {
                Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas bc = new Canvas(bmp);
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Faint outer halo
                p.setColor(0x24FFFFFF);
                bc.drawCircle(r, r, r, p);
                // Dark vinyl base
                p.setColor(0xFFFFFFFF);
                float discR = 0.94f * r;
                p.setShader(new RadialGradient(r, r, discR,
                        new int[]{0xFF202020, 0xFF141414, 0xFF0A0A0A},
                        new float[]{0f, 0.7f, 1f}, Shader.TileMode.CLAMP));
                bc.drawCircle(r, r, discR, p);
                p.setShader(null);
                // Groove lines
                p.setStyle(Paint.Style.STROKE);
                // Example: size 440 gives a 2 px pitch and 1 px strokes, with rings from about 152
                // px up to below 205 px. Every third ring is brighter.
                float groovePitch = Math.max(2f, size / 220f);
                p.setStrokeWidth(Math.max(1f, groovePitch / 2.5f));
                int gi = 0;
                for (float gr = labelR * 1.08f; gr < discR - groovePitch; gr += groovePitch, gi++) {
                    p.setColor(gi % 3 == 0 ? 0x16FFFFFF : 0x0BFFFFFF);
                    bc.drawCircle(r, r, gr, p);
                }
                // Sheen band between label and edge
                float bandWidth = discR - labelR;
                // The stroke is as wide as the band and centered halfway across it, so one circle
                // covers everything from the label edge to the disc edge.
                p.setStrokeWidth(bandWidth);
                p.setColor(0xFFFFFFFF);
                p.setShader(new SweepGradient(r, r,
                        new int[]{0x00FFFFFF, 0x1FFFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x17FFFFFF, 0x00FFFFFF, 0x00FFFFFF},
                        new float[]{0.05f, 0.12f, 0.19f, 0.55f, 0.62f, 0.69f, 1f}));
                bc.drawCircle(r, r, bandWidth / 2f + labelR, p);
                p.setShader(null);
                // Rim
                p.setStrokeWidth(Math.max(1f, size / 300f));
                p.setColor(0x30FFFFFF);
                bc.drawCircle(r, r, discR - p.getStrokeWidth() / 2f, p);
                // Center label
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xFF050505);
                bc.drawCircle(r, r, labelR * 1.045f, p);
                labelBitmap = bmp;
            } catch (Throwable t) {
                // If building the bitmap throws, including out of memory, no disc is drawn and the
                // next draw tries again.
                labelBitmap = null;
            }
        }
        if (labelBitmap != null) {
            canvas.drawBitmap(labelBitmap, cx - r, cy - r, null);
        }

        // 2) Cover or fallback icon
        Drawable d = getDrawable();
        Bitmap cover = (hasCoverImage && d instanceof BitmapDrawable)
                ? ((BitmapDrawable) d).getBitmap() : null;
        if (cover != null && !cover.isRecycled()
                && cover.getWidth() > 0 && cover.getHeight() > 0) {
            // The shader is rebuilt only when the cover bitmap or the label radius changes.
            if (cover != lastCoverBitmap || labelR != lastScale) {
                // The shorter side is scaled to the label diameter and the image is centered, like
                // a center crop. Example: a 500x300 cover with label radius 64 gets scale 128/300,
                // about 0.43. Only its middle shows inside the circle.
                float scale = 2f * labelR / Math.min(cover.getWidth(), cover.getHeight());
                coverMatrix.setScale(scale, scale);
                coverMatrix.postTranslate(
                        cx - cover.getWidth() * scale / 2f,
                        cy - cover.getHeight() * scale / 2f);
                BitmapShader shader = new BitmapShader(cover, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                shader.setLocalMatrix(coverMatrix);
                coverPaint.setShader(shader);
                lastCoverBitmap = cover;
                lastScale = labelR;
            }
            canvas.drawCircle(cx, cy, labelR, coverPaint);
        } else {
            // Without a usable cover bitmap, the drawable is shrunk about the view center so it
            // sits inside the label.
            float s = 0.44799998f;
            canvas.save();
            canvas.scale(s, s, cx, cy);
            super.onDraw(canvas);
            canvas.restore();
        }
    }

    @Override public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clearing both caches forces the disc bitmap and the cover shader to be rebuilt for the
        // new size on the next draw.
        labelBitmap = null;
        lastScale = -1f;
    }
}
