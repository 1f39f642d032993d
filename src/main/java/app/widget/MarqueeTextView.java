/*
 * A single-line TextView that, when scrolling is enabled at construction, slides overflowing text
 * from start to end instead of ellipsizing it. Changes to text, text size, gravity, width or
 * attachment call restartScroll, which cancels pending steps and any running animation and then
 * posts startTask; that task positions the text and hands off to scrollTask.
 */
package app.widget;

import android.animation.ValueAnimator;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import app.ui.ScaledContext;

public final class MarqueeTextView extends TextView {
	/**
	 * Read only by the constructor, so setScrolling affects only views created afterwards.
	 */
	public static boolean scrollingEnabled=true;
	public final boolean scrolling;
	public ValueAnimator animator;
	public final MarqueeTask scrollTask=new MarqueeTask(this,1);
	private final MarqueeTask startTask=new MarqueeTask(this,0);
	public MarqueeTextView(ScaledContext context){
		super(context);
		scrolling=scrollingEnabled;
		setSingleLine(true);
		if(scrolling){
			setEllipsize(null);
			setHorizontalFadingEdgeEnabled(true);
			setFadingEdgeLength(Math.round(
			getResources().getDisplayMetrics().density*12));
		}else setEllipsize(TextUtils.TruncateAt.END);
	}
	public static void setScrolling(boolean enabled){scrollingEnabled=enabled;}
	/**
	 * Returns the scroll start and end for the first line, or null before layout or when there is
	 * no width. Text that fits gets equal values: its left edge, or when centered, for example a
	 * line spanning 10 to 110 in 200 px gives 60-100=-40.
	 */
	public final int[] computeScrollRange(){
		Layout layout=getLayout();
		int availableWidth=getWidth()-getCompoundPaddingLeft()-getCompoundPaddingRight();
		if(layout==null||layout.getLineCount()==0||availableWidth<=0)return null;
		int left=(int)Math.floor(layout.getLineLeft(0));
		int right=(int)Math.ceil(layout.getLineRight(0));
		int textWidth=right-left;
		if(textWidth<=availableWidth){
			int staticStart=((getGravity()&Gravity.HORIZONTAL_GRAVITY_MASK)
			==Gravity.CENTER_HORIZONTAL)?(left+right)/2-availableWidth/2:left;
			return new int[]{staticStart,staticStart};
		}
		// Overflowing text scrolls from its left edge until its right edge meets the view's right
		// edge.
		return new int[]{left,right-availableWidth};
	}
	public final void restartScroll(){
		if(!scrolling)return;
		removeCallbacks(startTask);
		removeCallbacks(scrollTask);
		if(animator!=null){
			animator.cancel();
			animator=null;
		}
		post(startTask);
	}
	@Override
	public final void onAttachedToWindow(){
		super.onAttachedToWindow();
		restartScroll();
	}
	@Override
	public final void onDetachedFromWindow(){
		removeCallbacks(scrollTask);
		if(animator!=null){
			animator.cancel();
			animator=null;
		}
		super.onDetachedFromWindow();
	}
	@Override
	public final void onSizeChanged(int width,int height,int oldWidth,int oldHeight){
		super.onSizeChanged(width,height,oldWidth,oldHeight);
		if(width!=oldWidth)restartScroll();
	}
	@Override
	public void setGravity(int gravity){
		int old=getGravity();
		super.setGravity(gravity);
		// The scrollTask check matters because TextView's constructor calls these overrides before
		// this class's fields are set.
		if(getGravity()!=old&&scrollTask!=null)restartScroll();
	}
	@Override
	public final void setText(CharSequence text,BufferType type){
		// Setting identical text does not restart the scroll.
		if(scrollTask!=null&&TextUtils.equals(text,getText()))return;
		super.setText(text,type);
		if(scrollTask!=null)restartScroll();
	}
	@Override
	public final void setTextSize(int unit,float size){
		super.setTextSize(unit,size);
		if(scrollTask!=null)restartScroll();
	}
}
