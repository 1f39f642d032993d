/*
 * Draws a pet image stretched over the whole view, with a black dimming layer on top whose alpha
 * is tintColor's top byte. setPet checks the id and then either clears all state and hides the
 * view, or shows it and asks for a bitmap. requestBitmap skips a request whose key matches the
 * last one, and tags each load with a new generation token. updateTint mixes the base alpha with a
 * breathing value, in dark mode only. cropBitmap cuts a region out of the loaded image at another
 * size, with the same dimming.
 */
package launcher.ui;

import app.launcher.BitmapLoadTask;
import app.net.AppExecutors;
import app.settings.OnBitmapReady;
import app.settings.LoadFailureCallback;
import app.ui.ThemeColors;
import app.ui.UiStyle;
import app.ui.WallpaperRenderer;
import app.ui.WallpaperUtils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import cn.elrerex.launcher.HomeActivity;

/**
 * 宠伴底图画布：按容器实际尺寸异步加载宠伴图并铺满绘制，
 * 上面再按 {@code tintColor} 的透明度盖一层黑色压暗。
 */
public final class PetImageView extends View {

    public String  petId = "";
    /**
     * The base dimming strength, clamped to 0..1 in setPet.
     */
    public float   alpha;
    public int     breathCycle;
    /**
     * Only the top byte is ever set and the colour bits stay 0, so drawing it paints black at that
     * alpha.
     */
    public int     tintColor;
    /**
     * -1 means there is no breathing value, and updateTint then uses alpha alone.
     */
    public float   pulseValue = -1f;

    public Bitmap bitmap;
    public String lastKey;
    /**
     * Bumped on each new request and on each clear, so a result carrying an older token can be
     * told apart.
     */
    public int generation;
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Rect destRect = new Rect();

    /**
     * Scales both the image alpha and the dim alpha in onDraw.
     */
    public float opacity = 1f;
    public ValueAnimator animator;
    public Runnable pendingAction;

    public PetImageView(HomeActivity activity) {
        super(activity);
        setVisibility(GONE); // 无图时零占位不抢事件
    }

    /** 空串或无效 id 都收回全部状态。 */
    public final void setPet(float alpha, int breathCycle, String petId) {
        boolean petValid = petId != null && !petId.isEmpty()
                && WallpaperRenderer.isWallpaperAvailable(getContext(), petId);
        // An invalid id becomes empty, and onSizeChanged then skips loading.
        this.petId = petValid ? petId : "";
        this.alpha = Math.max(0f, Math.min(1f, alpha));
        this.breathCycle = breathCycle;
        updateTint();
        if (!petValid) {
            // Clearing lastKey lets the same pet load again later, even at the same size.
            generation++;
            lastKey = null;
            bitmap = null;
            pulseValue = -1f;
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // Returns early while the view has no size; onSizeChanged asks again once it has one.
        requestBitmap();
    }

    public final void updateTint() {
        float target = alpha;
        // The breathing value can only darken, because the max keeps at least the base alpha.
        if (UiStyle.themeConfig.isDark && pulseValue >= 0) {
            // 浅色模式不读呼吸值
            target = Math.max(target, WallpaperUtils.computeScrimAlpha(pulseValue, 0, breathCycle));
        }
        // Example: a target of 0.5 rounds to 128, which gives 0x80000000. Redraw happens only when
        // the value changes.
        int tint = Math.round(target * 255) << 24;
        if (tint != tintColor) { tintColor = tint; invalidate(); }
    }

    /** 按图源、尺寸、深浅色和图源签名去重，异步加载；结果按代际号校验，避免旧图覆盖新宠伴。 */
    public final void requestBitmap() {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) return;
        ThemeColors theme = UiStyle.themeConfig;
        // A change of theme or signature changes the key and forces a reload, even at the same
        // size.
        String key = petId + '|' + width + 'x' + height + '|' + theme.isDark
                + WallpaperRenderer.getWallpaperSignature(getContext(), petId);
        if (key.equals(lastKey)) return;
        lastKey = key;
        int token = ++generation;
        String target = petId;
        Context ctx = getContext().getApplicationContext();
        AppExecutors.runOnDownloadThread(
                new BitmapLoadTask(ctx, target, theme, width, height, 1),
                new OnBitmapReady(this, token, 3),
                new LoadFailureCallback(9));
    }

    /** 从当前图裁出某个 region 的范围，缩放到指定尺寸并叠上压暗色；无图或范围为空时返 null。 */
    public final android.graphics.Bitmap cropBitmap(android.graphics.RectF badgeBounds, int w, int h) {
        android.graphics.Bitmap b = bitmap;
        if (b == null || b.isRecycled() || badgeBounds.width() <= 0 || badgeBounds.height() <= 0
                || getWidth() <= 0) return null;
        // These scale view coordinates to bitmap pixels. Example: a 540 px bitmap in a 1080 px
        // view maps badge left 100 to source left 50.
        float sx = b.getWidth() / (float) getWidth();
        float sy = b.getHeight() / (float) getHeight();
        // Left and top round down while right and bottom round up, so every partly covered pixel
        // is included; all four are clamped to the bitmap.
        android.graphics.Rect src = new android.graphics.Rect(
                Math.max(0, (int) (badgeBounds.left * sx)),
                Math.max(0, (int) (badgeBounds.top * sy)),
                Math.min(b.getWidth(), (int) Math.ceil(badgeBounds.right * sx)),
                Math.min(b.getHeight(), (int) Math.ceil(badgeBounds.bottom * sy)));
        if (src.width() <= 0 || src.height() <= 0) return null;
        android.graphics.Bitmap out = android.graphics.Bitmap.createBitmap(
                Math.max(1, w), Math.max(1, h), android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(out);
        c.drawBitmap(b, src, new android.graphics.Rect(0, 0, out.getWidth(), out.getHeight()), paint);
        if (tintColor != 0) c.drawColor(tintColor);
        return out;
    }

    @Override public final void onDetachedFromWindow() {
        // A view that is attached again draws fully opaque.
        if (animator != null) animator.cancel();
        opacity = 1f;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (bitmap != null && !bitmap.isRecycled()) {
            paint.setAlpha(Math.round(opacity * 255));
            canvas.drawBitmap(bitmap, null, destRect, paint);
            // 压暗层的透明度随整体淡入一起缩放
            int tintAlpha = Math.round((tintColor >>> 24) * opacity);
            if (tintAlpha > 0) canvas.drawColor(tintAlpha << 24);
            // Restored because cropBitmap draws with this same paint.
            paint.setAlpha(255);
        }
    }

    @Override public final void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // destRect always matches the view, which is how the image fills it.
        destRect.set(0, 0, w, h);
        if (!petId.isEmpty()) requestBitmap();
    }
}
