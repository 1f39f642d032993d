package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Root layout that pads its top by the status bar height when the window is not
 * fullscreen but no status bar inset is reported. The last computed values are
 * kept in the static fields.
 */
public final class StatusBarPaddingLayout extends FrameLayout {
    public StatusBarPaddingLayout(Context context) {
        super(context);
    }

    /**
     * -1 means no insets have been dispatched yet; written on the UI thread and volatile so other
     * threads see the latest values.
     */
    public static volatile int statusBarHeight = -1;
    public static volatile int statusBarTopInset = -1;
    public static volatile int windowNotFullscreen = -1;

    @Override public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
        Activity activity = UiStyle.getActivity(getContext());
        WindowInsets rootInsets = getRootWindowInsets();
        if (activity != null && rootInsets != null) {
            // Padding is only added for a non-fullscreen window, where a status bar is expected to
            // cover the top.
            boolean windowNotFullscreen = (activity.getWindow().getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
            // API 30 reads the status bar type alone; earlier levels use the combined system
            // window top inset.
            int statusBarTopInset = Build.VERSION.SDK_INT >= 30
                    ? rootInsets.getInsets(WindowInsets.Type.statusBars()).top
                    : rootInsets.getSystemWindowInsetTop();
            int desiredPadding = 0;
            if (windowNotFullscreen && statusBarTopInset == 0) {
                // No status bar inset reported: use the framework dimen, then 24dp.
                android.content.res.Resources system = android.content.res.Resources.getSystem();
                int framework = system.getIdentifier("status_bar_height", "dimen", "android");
                desiredPadding = framework != 0 ? system.getDimensionPixelSize(framework) : 0;
                if (desiredPadding <= 0) {
                    desiredPadding = Math.round(24f * getResources().getDisplayMetrics().density);
                }
            }
            StatusBarPaddingLayout.windowNotFullscreen = (windowNotFullscreen ? 1 : 0);
            StatusBarPaddingLayout.statusBarTopInset = (statusBarTopInset);
            StatusBarPaddingLayout.statusBarHeight = desiredPadding;
            // setPadding is called only on a change, so repeated inset dispatches do not request a
            // new layout.
            if (getPaddingTop() != desiredPadding || getPaddingLeft() != 0
                    || getPaddingRight() != 0 || getPaddingBottom() != 0) {
                setPadding(0, desiredPadding, 0, 0);
            }
        }
        // Insets are still passed on to children after padding, so they can react too.
        try {
            return super.dispatchApplyWindowInsets(insets);
        } catch (NullPointerException e) {
            // A null child during dispatch: skip this pass, logging only the first time.
            if (!insetsWarningLogged) {
                insetsWarningLogged = true;
                Log.w("YecaiInsets", "边距下发时有空的子视图，跳过这一次", e);
            }
            // The original insets are returned unconsumed so the parent sees the same values.
            return insets;
        }
    }

    /**
     * Static, so the warning is logged once per process, not once per layout.
     */
    public static boolean insetsWarningLogged;
}
