/*
 * Posted step of the marquee cycle: mode 0 runs a forward leg, 1 a backward leg, and any other
 * mode resets to the start and schedules a forward leg.
 */
package app.widget;

/**
 * 滚动步骤：0 向前滚动，1 往回滚动，其他为回到起点，需要滚动时 3 秒后开始向前滚。
 */
public final class ScrollRunnable implements Runnable {

    public final int mode;
    public final MarqueeTextView2 target;

    public ScrollRunnable(MarqueeTextView2 view, int kind)
    {
        mode = kind;
        target = view;
    }

    @Override
    public final void run()
    {
        switch (mode)
        {
        case 0:
            target.animateScroll(true);
            return;
        case 1:
            target.animateScroll(false);
            return;
        default:
            MarqueeTextView2 textView = target;
                int[] range = textView.getScrollRange();
                // With no layout or width yet, nothing is reset or scheduled.
                if (range == null)
                    break;
                
                // Jumps back to the start offset, which is also the centred offset when the text
                // fits.
                textView.scrollTo(range[0], 0);
                // Only wide text on a visible label waits 3 s before scrolling; text that fits
                // stays still.
                if (range[1] > range[0] && textView.shownOnScreen) {
                    textView.postDelayed(textView.forwardRunnable, 3000L);
                }
        }
    }
}
