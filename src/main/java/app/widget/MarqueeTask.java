/*
 * Runs one of two steps of a MarqueeTextView's scroll, chosen by size: 0 places the text at its
 * start and, if it overflows, posts the scroll task 800 ms later; any other value animates from
 * the start position to the end position while the view is attached.
 */
package app.widget;

import app.launcher.AnimatorUpdateDispatcher;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

/** 单行跑马灯：只在文字超过控件宽度时移动。 */
public final class MarqueeTask implements Runnable {
	public final int size;
	public final MarqueeTextView target;
	public MarqueeTask(MarqueeTextView x,int n){size=n;target=x;}
	@Override
	public final void run(){
		MarqueeTextView x;
		int[]r;switch(size){
			case 0:x=target;
			r=x.computeScrollRange();
			if(r!=null){
				x.scrollTo(r[0],0);
				if(r[1]>r[0])x.postDelayed(x.scrollTask,800);
			}
			break;
			default:x=target;r=x.computeScrollRange();
			if(r==null||r[1]<=r[0]||!x.isAttachedToWindow())return;
			// Speed is 3.5 text sizes per second with at least 600 ms: 40 px text overflowing by
			// 280 px scrolls for 2000 ms.
			float speed=Math.max(1,x.getTextSize()*3.5f);
			x.animator=ValueAnimator.ofInt(r[0],r[1]);
			x.animator.setDuration(Math.max(600,
			Math.round((r[1]-r[0])/speed*1000f)));
			x.animator.setInterpolator(new LinearInterpolator());
			x.animator.addUpdateListener(
			new AnimatorUpdateDispatcher(x,9));
			x.animator.start();
		}
	}
}
