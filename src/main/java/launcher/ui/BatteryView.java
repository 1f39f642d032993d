/*
 * Draws a battery glyph scaled to the view size: a shadow outline, the outline and terminal, a
 * fill bar proportional to level, and a lightning bolt while charging. The owner sets level,
 * charging and the two colours and then invalidates. onDraw only reads them.
 */
package launcher.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import cn.elrerex.launcher.HomeActivity;
import app.ui.UiStyle;

/**
 * 自绘电池图标：矩形 + 右侧小端子，内填电量比例（&lt;=20% 且未充电时变醒目色）；
 * 充电时电量填充半透明，并叠一个实心闪电。
 */
public final class BatteryView extends View {
    public final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path bolt = new Path();
    public int level = 100;
    public boolean charging;
    public int fillColor = 0xFFF2F6EE;    // 正文色（深色背景）
    public int outlineColor = 0x8C000000; // 阴影色，随主题一并切换

    public BatteryView(HomeActivity ctx) { super(ctx); }

    @Override public void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        float d = getResources().getDisplayMetrics().density;
        float stroke = 1.3f * d;
        float radius = 2.5f * d;
        float pad = 1.2f * d;                      // 描边与内部电量之间的安全距离
        float tipGap = 2.0f * d;                   // 右侧为端子预留的宽度

        // 绘制区域左边界 x0，终端凸出在右
        float x0 = stroke / 2f;
        // Insetting by half the stroke keeps the stroke inside the view bounds. x1 also leaves
        // tipGap on the right for the terminal.
        float y0 = stroke / 2f;
        float x1 = w - tipGap - stroke / 2f;
        float y1 = h - stroke / 2f;

        // ① 几何浅影（描边下移 1 像素，随主题取色）
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(stroke);
        p.setColor(outlineColor);
        c.drawRoundRect(x0, y0 + 1f, x1, y1 + 1f, radius, radius, p);

        // ② 正文描边 + 终端
        p.setColor(fillColor);
        c.drawRoundRect(x0, y0, x1, y1, radius, radius, p);
        p.setStyle(Paint.Style.FILL);
        c.drawRoundRect(x1 + stroke * 0.6f, h * 0.32f, w, h * 0.68f, d, d, p);

        // ③ 内部电量：落在描边之内，随电量扩展；<=20% 且未充电变醒目色
        float innerX0 = x0 + stroke / 2f + pad, innerY0 = y0 + stroke / 2f + pad;
        float innerY1 = y1 - stroke / 2f - pad;
        float innerMaxX = x1 - stroke / 2f - pad;
        // Example at density 2 in a 44×24 px view: stroke 2.6, pad 2.4, x0 1.3, x1 38.7. The fill
        // runs from 5.0 to 35.0, so level 50 ends at 20.0.
        float fillX = innerX0 + (innerMaxX - innerX0) * level / 100f;
        boolean low = level <= 20 && !charging;
        p.setColor(low ? UiStyle.iconTint : fillColor);
        // Alpha is set after setColor because setColor replaces the alpha with the colour's own.
        // The charging fill is about 43% opaque.
        p.setAlpha(charging ? 110 : 255);
        // At level 0, fillX equals innerX0, so no bar is drawn.
        if (fillX > innerX0) {
            c.drawRoundRect(innerX0, innerY0, fillX, innerY1, d, d, p);
        }

        // ④ 充电：以矩形中心为基准画实心闪电
        if (charging) {
            float cx = (x0 + x1) / 2, cy = (y0 + y1) / 2;
            float bh = (y1 - y0) * 0.50f, bw = bh;  // 横纵使用同一尺度
            bolt.reset();
            bolt.moveTo(cx + bw * 0.15f, cy - bh * 0.95f);
            bolt.lineTo(cx - bw * 0.45f, cy + bh * 0.12f);
            bolt.lineTo(cx - bw * 0.02f, cy + bh * 0.12f);
            bolt.lineTo(cx - bw * 0.15f, cy + bh * 0.95f);
            bolt.lineTo(cx + bw * 0.45f, cy - bh * 0.12f);
            bolt.lineTo(cx + bw * 0.02f, cy - bh * 0.12f);
            bolt.close();
            // Still in FILL style from the bar. setColor restores the colour's own alpha, so the
            // bolt is not faded like the charging fill.
            p.setColor(fillColor);
            c.drawPath(bolt, p);
        }
    }
}
