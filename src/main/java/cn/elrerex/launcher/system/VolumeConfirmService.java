package cn.elrerex.launcher.system;

import android.accessibilityservice.AccessibilityService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.List;

/**
 * Confirms the system's "may damage hearing" volume dialog for a short while after the launcher
 * raised the volume itself (confirmDeadline).
 */
public final class VolumeConfirmService extends AccessibilityService {
    public static VolumeConfirmService instance;
    /** Uptime until which a hearing-warning dialog is confirmed. */
    public static volatile long confirmDeadline;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Handler handler = mainHandler;

    @Override
    protected void onServiceConnected() {
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Every event rescans the windows, but scanWindows returns at once outside the confirm
        // window.
        scanWindows(this);
    }

    @Override
    public void onInterrupt() {
        // An interrupt ends the confirm window.
        confirmDeadline = 0;
    }

    /** Looks through the windows for the hearing warning and presses its positive button. */
    public static void scanWindows(VolumeConfirmService service) {
        // This is the uptime clock, so confirmDeadline must also be set from
        // SystemClock.uptimeMillis.
        if (SystemClock.uptimeMillis() > confirmDeadline) return;
        for (AccessibilityWindowInfo window : service.getWindows()) {
            AccessibilityNodeInfo root = window.getRoot();
            if (root == null) continue;
            // Only windows that mention hearing, in Chinese or English, are touched.
            if (root.findAccessibilityNodeInfosByText("听力").isEmpty()
                    && root.findAccessibilityNodeInfosByText("hearing").isEmpty()) continue;
            // Tries the dialog's positive button id first, then the button text in Chinese, then
            // in English.
            List<AccessibilityNodeInfo> buttons = root.findAccessibilityNodeInfosByViewId("android:id/button1");
            if (buttons.isEmpty()) buttons = root.findAccessibilityNodeInfosByText("确定");
            if (buttons.isEmpty()) buttons = root.findAccessibilityNodeInfosByText("OK");
            for (AccessibilityNodeInfo b : buttons) {
                if (b.isClickable() && b.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
                    // One confirmation per raise: the window closes after the first click that
                    // succeeds.
                    confirmDeadline = 0;
                    return;
                }
            }
        }
    }
}
