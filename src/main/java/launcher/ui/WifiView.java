/*
 * Draws a Wi-Fi glyph from three concentric arcs and a dot, each drawn twice. The first pass is a
 * shadow 1 px lower; the second is the foreground, with unlit parts faded. A slash is added when
 * disconnected.
 */
package launcher.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import cn.elrerex.launcher.HomeActivity;

/**
 * 自绘 WiFi 图标：三段弧线（逐格增亮）+ 底部实心点；
 * 断开时显示对角斜线。用矢量绘制。
 */
public final class WifiView extends View {
    public final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int bars = 3;
    public boolean connected;
    public int activeColor = 0xFFF2F6EE;   // 正文色（深色背景）
    public int dimColor = 0x8C000000;      // 阴影色，随主题一并切换

    public WifiView(HomeActivity ctx) { super(ctx); p.setStrokeCap(Paint.Cap.ROUND); }

    @Override public void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h * 0.86f;
        // The stroke is 10% of the width but at least 1.5 px.
        float sw = Math.max(1.5f, w * 0.10f);
        p.setStrokeWidth(sw);
        // 先画下移 1 像素的阴影，再画正文
        for (int shadow = 1; shadow >= 0; shadow--) {
            float off = shadow == 1 ? 1f : 0f;
            for (int i = 0; i < 3; i++) {
                // Radii are 0.28h, 0.52h and 0.76h around a centre near the bottom. The 225° to
                // 315° sweep is the upper quarter of each circle.
                float r = h * (0.28f + i * 0.24f);
                p.setStyle(Paint.Style.STROKE);
                p.setColor(shadow == 1 ? dimColor : activeColor);
                // Arc i is fully opaque only when connected and i < bars; for example, bars 2
                // lights the two inner arcs. The shadow pass keeps dimColor's own alpha.
                if (shadow == 0) p.setAlpha(connected && i < bars ? 255 : 80);
                c.drawArc(cx - r, cy - r + off, cx + r, cy + r + off, 225f, 90f, false, p);
            }
            p.setStyle(Paint.Style.FILL);
            p.setColor(shadow == 1 ? dimColor : activeColor);
            if (shadow == 0) p.setAlpha(connected ? 255 : 80);
            c.drawCircle(cx, cy - sw * 0.2f + off, sw * 0.9f, p);
        }
        if (!connected) {
            p.setStyle(Paint.Style.STROKE);
            p.setColor(activeColor);
            p.setAlpha(230);
            c.drawLine(w * 0.18f, h * 0.16f, w * 0.82f, h * 0.90f, p);
        }
    }
}
