/*
 * Runs deferred steps posted to the dashboard, each chosen by a fixed code: snapshotting the grid,
 * fitting the lyric height, hiding the transport bar, entering edit mode after a long press,
 * recolouring slots, moving the size bar, or opening the colour picker. The recolouring pass takes
 * luminance statistics for each slot's screen area, turns them and the slot's tint into a
 * ContrastStyle, sets text colours from it and, outside edit mode, swaps each slot's background
 * card.
 */
package launcher.ui;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;

import app.ui.UiStyle;
import app.widget.LyricView;

public final class DelayedTask implements Runnable {

	public final int action;
	public final DashboardView panel;

	public DelayedTask(DashboardView panel, int actionType) {
		action = actionType;
		this.panel = panel;
	}

	@Override
	public final void run() {
		switch (action) {
			case 0: {
				// The retry counter is reset before the snapshot, so this path starts a fresh
				// count.
				panel.retryCount = 0;
				panel.snapshotGridLayout();
				break;
			}
			case 1: {
				panel.fitLyricHeight();
				break;
			}
			case 2: panel.transportBar.setVisibility(View.GONE); break;
			case 3: {
				// The pending flag is cleared whether or not edit mode starts; if already editing,
				// nothing else happens.
				panel.longPressPending = false;
				if ( panel.editing)
					break;
				panel.editing = true;
				panel.editingKey = null;
				panel.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				panel.transportBar.setVisibility(View.GONE);
				// 尺寸条与选项条移到顶部居中
				LinearLayout poster = panel.sizeBar;
				FrameLayout.LayoutParams slp = (FrameLayout.LayoutParams) poster.getLayoutParams();
				slp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				slp.topMargin = UiStyle.dpToPx(panel.getContext(), 14);
				slp.bottomMargin = 0;
				poster.setLayoutParams(slp);
				LinearLayout pager = panel.optionBar;
				FrameLayout.LayoutParams olp = (FrameLayout.LayoutParams) pager.getLayoutParams();
				olp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				olp.topMargin = UiStyle.dpToPx(panel.getContext(), 78);
				olp.bottomMargin = 0;
				pager.setLayoutParams(olp);
				poster.setVisibility(View.VISIBLE);

				int pad = UiStyle.dpToPx(panel.getContext(), 5);
				java.util.Iterator<View> it = panel.slotViews.values().iterator();
				while (it.hasNext()) {
					View v = it.next();
					v.setPadding(pad, pad, pad, pad);
					// Each slot gets 5dp padding and the dashboard's exitRunnable as its touch
					// listener. InterceptLinearLayout slots are set to intercept touches so their
					// children do not receive them while editing.
					v.setOnTouchListener(panel.exitRunnable);
					if (v instanceof InterceptLinearLayout) {
						((InterceptLinearLayout) v).interceptTouches = true;
					}
				}
				panel.refreshBackgrounds();
				panel.buildEditPanel();
				panel.scheduleLayout();
				// The snapshot is posted with code 0 instead of called directly, so it runs on a
				// later turn of the main loop, after the changes above are queued.
				panel.post(new DelayedTask(panel, 0));
				break;
			}
			case 4: {
				// Nothing runs until a config exists and the dashboard has a width; zero-size
				// slots are skipped because there is no area to sample.
				if ( panel.config == null || panel.getWidth() == 0) break;
				for (Map.Entry<String, View> entry : panel.slotViews.entrySet()) {
					View host = entry.getValue();
					if (host.getWidth() == 0 || host.getHeight() == 0) continue;
					RectF bounds = panel.viewRect( host);
					float[] stats = null;
					// 优先对壁纸上该槽位区域做 16×16 采样：平均亮度、约 10% / 90% 分位亮度、标准差
					CoverBackdrop cover = panel.wallpaperView;
					Bitmap region;
					// The wallpaper is used only when it has a source and a bitmap and sample
					// returns a 16×16 bitmap of the slot's area; the pixels are copied out and the
					// bitmap is recycled.
					if (!cover.source.isEmpty() && cover.bitmap != null
							&& ( region = cover.sample( bounds, 16, 16)) != null) {
						int[] px = new int[ 256];
						region.getPixels( px, 0, 16, 0, 0, 16, 16);
						region.recycle();
						float[] lum = new float[ 256];
						float sum = 0;
						for ( int k = 0; k < 256; k++) {
							lum[ k] = DashboardView.luminance( px[ k]);
							sum += lum[ k];
						}
						float mean = sum / 256;
						float var = 0;
						for ( int k = 0; k < 256; k++) {
							float d = lum[ k] - mean;
							var += d * d;
						}
						// After sorting the 256 values, index 25 (about 9.8%) and index 230 (about
						// 89.8%) serve as the low and high percentiles. stats holds mean, low,
						// high and the standard deviation over all 256 pixels.
						Arrays.sort( lum);
						stats = new float[] {mean, lum[ 25], lum[ 230],
						                        (float) Math.sqrt( var / 256)};
					}
					// 无壁纸采样时改用当前画面的亮度统计
					if ( stats == null) stats = panel.actions.activity.wallpaper.sampleColorStats( bounds);
					// The slot being picked previews pickedColor, and every other slot uses its
					// configured tint; the lyric block's background is forced to 0.
					int bg = ( entry.getKey().equals( panel.pickingSlot))
					                ? panel.pickedColor : panel.config.widgetTint( entry.getKey());
					boolean isClock = "clock".equals( entry.getKey());
					LinearLayout health = panel.lyricBlock;
					boolean lyricDef = host == health;
					if ( lyricDef) bg = 0;
					ContrastStyle s = DashboardView.buildStyle( stats, isClock, lyricDef,
					                panel.config, bg);
					int foreground = s.textColor, bgist = s.subColor;
					int accent = s.accentColor, strokeW = s.shadowColor;
					boolean bold = s.shadow;
					// Emphasis (shadow or any backing) raises the secondary text alpha; for
					// example, the date goes from 0.9 to 1.0.
					boolean emphasized = bold || s.backingMode != 0;
					TextView clockview = panel.clockView;
					LyricView lyricView = panel.lyricView;
					if ( host == clockview) panel.applyTextColor( clockview, foreground, 1.0f, strokeW, bold);
					else if ( host == panel.dateView)
						panel.applyTextColor( panel.dateView, foreground, emphasized ? 1.0f : 0.9f, strokeW, bold);
					else if ( host == panel.weatherBlock) {
						panel.applyTextColor( panel.tempView, foreground, 1.0f, strokeW, bold);
						panel.applyTextColor( panel.conditionView, foreground, emphasized ? 1.0f : 0.85f, strokeW, bold);
					} else if ( host == health) {
						// The lyric's second colour keeps the RGB of subColor with alpha 204
						// (about 80%) when emphasized, or 158 (about 62%) otherwise.
						lyricView.setColors( accent, ( emphasized ? 204 : 158) << 24 | 0xFFFFFF & bgist, strokeW);
					} else if ( host == panel.songView)
						panel.applyTextColor( panel.songView, foreground, emphasized ? 0.92f : 0.72f, strokeW, bold);
					else {
						panel.applyColors(
								host, foreground, bgist, strokeW, bold, emphasized);
						if ( host == panel.navBlock) panel.applyTextColor( panel.navTitle, accent, 1.0f, strokeW, bold);
						if ( host == panel.speedBlock && panel.overSpeed)
							panel.applyTextColor(
							panel.speedValue,
							(bgist != 0xFF16201A && bgist != 0xFF2F6121) ? 0xFFFFB25A : 0xFFB35A00, 1.0f, strokeW, bold);
					}
					// In edit mode only the colours are updated; slot backgrounds are left as they
					// are.
					if ( panel.editing) continue;
					// One dp in pixels, multiplied by the UI scale.
					float dp = panel.getResources().getDisplayMetrics().density * UiStyle.uiScale;
					if ( host == health) {
						// The lyric block takes its backing through LyricView fields rather than a
						// view background; a background snapshot is taken only for mode 2.
						Bitmap shot = ( s.backingMode == 2) ? panel.sampleBackground( bounds) : null;
						lyricView.styleMode = s.backingMode;
						lyricView.glowStrength = s.backingAlpha;
						lyricView.backgroundBitmap = shot;
						lyricView.invalidate();
						continue;
					}
					Bitmap shot = null;
					if ( s.backingMode == 2) {
						// Mode 2 samples an area widened by 14dp on each side and 8dp top and
						// bottom; with density 2 and a UI scale of 1, that is 28px and 16px.
						float ex = 14 * dp, ey = 8 * dp; RectF ebounds = new RectF(
						                        bounds.left - ex, bounds.top - ey, bounds.right + ex, bounds.bottom + ey);
						shot = panel.sampleBackground( ebounds);
					}
					// Mode 0 removes any background; the other modes get a CardBackgroundDrawable
					// built from the mode, alpha, snapshot and dp.
					android.graphics.drawable.Drawable bd = ( s.backingMode == 0) ? null
					                        : new CardBackgroundDrawable( s.backingMode, s.backingAlpha, shot, dp);
					host.setBackground( bd);
				}
				break;
			}
			case 5: {
				panel.snapshotGridLayout();
				break;
			}
			// Code 6 and every unlisted code reposition the size bar; codes 7 and 8 both open the
			// colour picker in its non-true mode.
			case 6: panel.updateSizeBarGravity(); break;
			case 7: {
				panel.showColorPicker( false);
				break;
			}
			case 8: {
				panel.showColorPicker( false);
				break;
			}
			default: panel.updateSizeBarGravity(); break;
		}

	}

}
