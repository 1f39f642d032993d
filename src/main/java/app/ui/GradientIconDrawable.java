/*
 * Draws a rounded-square tile with a diagonal two-colour gradient and a white-tinted main icon in
 * the middle. When a second icon is given, it adds a white circular badge in the bottom-right
 * corner holding that icon, tinted with the gradient's end colour. The constructor picks the
 * colour pair and loads the icons, and onBoundsChange computes the gradient and every icon and
 * badge position from the new bounds. draw only paints what was computed there, so nothing is
 * placed correctly until bounds are set.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import cn.elrerex.launcher.qcom.R;

// 应用图标背景的颜色
public final class GradientIconDrawable extends Drawable {
    public static final int[] DEFAULT_GRADIENT = {-4735290, -8813940};

    public final int startColor;
    public final int endColor;

    public final Paint backgroundPaint = new Paint(1);
    public final Paint dotPaint = new Paint(1);

    public final Drawable primaryIcon;
    public final Drawable secondaryIcon;

    public final RectF rect = new RectF();

    public float dotCenterX;
    public float dotCenterY;
    public float dotRadius;

    public GradientIconDrawable(Context context, int primaryIconRes, int secondaryIconRes, boolean secondaryGradient) {
        int[] gradient;
        // The secondary-gradient flag takes DEFAULT_GRADIENT whatever the icon is.
        if (secondaryGradient) {
            gradient = DEFAULT_GRADIENT;
        } else if (primaryIconRes == R.drawable.ic_tune) {
            gradient = new int[]{-9650097, -13732828};
        } else if (primaryIconRes == R.drawable.ic_apps) {
            gradient = new int[]{-10247947, -13869883};
        } else if (primaryIconRes == R.drawable.ic_single) {
            gradient = new int[]{-18358, -1412336};
        } else if (primaryIconRes == R.drawable.ic_swap) {
            gradient = new int[]{-12595265, -15628933};
        } else if (primaryIconRes == R.drawable.ic_home_open) {
            gradient = new int[]{-7694426, -11839900};
        } else if (primaryIconRes == R.drawable.ic_refresh) {
            gradient = new int[]{-5731600, -10074684};
        } else if (primaryIconRes == R.drawable.ic_fn_syshome) {
            gradient = new int[]{-6642514, -11642782};
        } else if (primaryIconRes == R.drawable.ic_fn_layouts) {
            gradient = new int[]{-2251925, -7449824};
        } else if (primaryIconRes == R.drawable.ic_fn_voice) {
            gradient = new int[]{-10958424, -15302550};
        } else if (primaryIconRes == R.drawable.ic_leaf) {
            gradient = new int[]{-10699892, -14718134};
        } else if (primaryIconRes == R.drawable.ic_wifi) {
            gradient = new int[]{-11549705, -16023616};
        } else if (primaryIconRes == R.drawable.ic_bluetooth) {
            gradient = new int[]{-8614664, -12629816};
        } else if (primaryIconRes == R.drawable.ic_sun) {
            gradient = new int[]{-14249, -1734144};
        } else if (primaryIconRes == R.drawable.ic_volume) {
            gradient = new int[]{-684888, -3588245};
        } else if (primaryIconRes == R.drawable.ic_prev || primaryIconRes == R.drawable.ic_next || primaryIconRes == R.drawable.ic_play || primaryIconRes == R.drawable.ic_pause) {
            gradient = new int[]{-34197, -2738134};
        } else if (primaryIconRes == R.drawable.ic_monitor) {
            gradient = new int[]{-8408155, -12750234};
        } else {
            gradient = new int[]{-7694426, -11839900};
        }
        this.startColor = gradient[0];
        this.endColor = gradient[1];

        Drawable drawable = context.getDrawable(primaryIconRes);
        // mutate gives this drawable its own state, so the white tint does not change other users
        // of the same resource.
        this.primaryIcon = drawable != null ? drawable.mutate() : null;
        if (this.primaryIcon != null) {
            this.primaryIcon.setTint(-1);
        }

        // A secondary resource of 0 means no badge.
        Drawable drawable2 = secondaryIconRes != 0 ? context.getDrawable(secondaryIconRes) : null;
        this.secondaryIcon = drawable2 != null ? drawable2.mutate() : null;
        if (this.secondaryIcon != null) {
            // Tinted with the end colour so the badge icon matches the tile while sitting on the
            // white circle.
            this.secondaryIcon.setTint(this.endColor);
        }
        this.dotPaint.setColor(-1);
    }

    @Override // android.graphics.drawable.Drawable
    public void draw(Canvas canvas) {
        // The corner radius is 24% of the shorter side, which is 24 px on a 100 px tile.
        float corner = Math.min(this.rect.width(), this.rect.height()) * 0.24f;
        canvas.drawRoundRect(this.rect, corner, corner, this.backgroundPaint);
        Drawable drawable = this.primaryIcon;
        if (drawable != null) {
            drawable.draw(canvas);
        }
        Drawable drawable2 = this.secondaryIcon;
        if (drawable2 != null) {
            // The circle is painted before the badge icon so the icon sits on top of it.
            canvas.drawCircle(this.dotCenterX, this.dotCenterY, this.dotRadius, this.dotPaint);
            drawable2.draw(canvas);
        }
    }

    @Override // android.graphics.drawable.Drawable
    public int getOpacity() {
        // -3 reports the drawable as translucent, since the rounded corners leave transparent
        // pixels.
        return -3;
    }

    @Override // android.graphics.drawable.Drawable
    public void onBoundsChange(Rect bounds) {
        this.rect.set(bounds);
        // The gradient runs from top-left to bottom-right and is rebuilt for each new size.
        this.backgroundPaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom, this.startColor, this.endColor, Shader.TileMode.CLAMP));
        int shortSide = Math.min(bounds.width(), bounds.height());
        Drawable primary = this.primaryIcon;
        Drawable secondary = this.secondaryIcon;
        if (primary != null) {
            float f = shortSide;
            // The main icon is 54% of the shorter side and, when there is a badge, is nudged up
            // and left by 6%. On 100 px bounds it covers 17 to 71 on both axes.
            int size = Math.round(0.54f * f);
            int offset = secondary != null ? Math.round(f * 0.06f) : 0;
            int left = (bounds.centerX() - (size / 2)) - offset;
            int top = (bounds.centerY() - (size / 2)) - offset;
            primary.setBounds(left, top, left + size, top + size);
        }
        if (secondary != null) {
            float f = shortSide;
            // The badge circle's diameter is 44% of the shorter side, and it sits 2% in from the
            // bottom-right corner. On 100 px bounds this gives radius 22 and centre 76,76, and the
            // badge icon is round(28.6) = 29 px wide, spanning 62 to 91.
            this.dotRadius = (0.44f * f) / 2.0f;
            this.dotCenterX = (bounds.right - this.dotRadius) - (f * 0.02f);
            this.dotCenterY = (bounds.bottom - this.dotRadius) - (f * 0.02f);
            int size2 = Math.round(this.dotRadius * 1.3f);
            int left2 = Math.round(this.dotCenterX - (size2 / 2.0f));
            int top2 = Math.round(this.dotCenterY - (size2 / 2.0f));
            secondary.setBounds(left2, top2, left2 + size2, top2 + size2);
        }
    }

    @Override // android.graphics.drawable.Drawable
    public void setAlpha(int alpha) {
        // Alpha reaches both paints and both icons, so the whole tile fades together.
        this.backgroundPaint.setAlpha(alpha);
        this.dotPaint.setAlpha(alpha);
        Drawable drawable = this.primaryIcon;
        if (drawable != null) {
            drawable.setAlpha(alpha);
        }
        Drawable drawable2 = this.secondaryIcon;
        if (drawable2 != null) {
            drawable2.setAlpha(alpha);
        }
        invalidateSelf();
    }

    @Override // android.graphics.drawable.Drawable
    public void setColorFilter(ColorFilter cf) {
        // Only the background takes the filter; the icons and the badge circle keep their colours.
        this.backgroundPaint.setColorFilter(cf);
        invalidateSelf();
    }
}
