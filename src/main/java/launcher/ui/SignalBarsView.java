/*
 * Draws four rounded bars of rising height. The first level bars are opaque and the rest faded,
 * and each sits on a dark copy shifted one pixel down that serves as a shadow.
 */
package launcher.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import cn.elrerex.launcher.HomeActivity;

/**
 * A small four-bar signal strength indicator.
 */
public final class SignalBarsView extends View {

	public final Paint barPaint = new Paint( Paint.ANTI_ALIAS_FLAG);
	public int level;
	public int activeColor = 0xFFF2F6EE;
	public int inactiveColor = 0x8C000000;

	public SignalBarsView(HomeActivity activity) { super(activity); }

	@Override
	public final void onDraw( Canvas canvas) {
		int w = getWidth(), h = getHeight();
		// Three gaps of 8% of the width, with the rest split four ways; for example, a width of 40
		// gives a gap of 3.2 and bars 7.6 wide.
		float gap = w * 0.08f, barWidth = ( w - gap * 3) / 4f;
		for ( int i = 0; i < 4; i++) {
			// Bar heights are 40%, 60%, 80% and 100% of the view height.
			float barHeight = h * ( 0.4f + i * 0.2f);
			float left = i * ( barWidth + gap), top = h - barHeight;
			barPaint.setColor( inactiveColor);
			canvas.drawRoundRect( left, top + 1, left + barWidth, h + 1,
			                2f, 2f, barPaint);
			barPaint.setColor( activeColor);
			// A level of 0 fades all bars; a level of 4 or more makes all four opaque.
			barPaint.setAlpha( i < level ? 255 : 80);
			canvas.drawRoundRect( left, top, left + barWidth, h,
			                2f, 2f, barPaint);
		}
	}

}
