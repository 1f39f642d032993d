/*
 * A global layout listener that caps a scroll view's height at half the display height.
 */
package app.launcher;

import android.app.Activity;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/** 滚动区最多占半屏 */
public final class ScrollHeightLimiter implements ViewTreeObserver.OnGlobalLayoutListener {
        public final Activity activity;
        public final ScrollView scrollView;

    public ScrollHeightLimiter(Activity activity, ScrollView scrollView) {
            this.activity = activity;
            this.scrollView = scrollView;
        }

        @Override
        public void onGlobalLayout() {
            // On a 2400 px tall display the cap is 1200. A 1500 px scroll view is set to 1200 and
            // laid out again; views at or below the cap are left alone.
            int cap = activity.getResources().getDisplayMetrics().heightPixels / 2;
            if (scrollView.getHeight() > cap) {
                scrollView.getLayoutParams().height = cap;
                scrollView.requestLayout();
            }
        }
    }
