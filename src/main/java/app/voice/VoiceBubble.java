/*
 * Shows one top-centred overlay text window that lets touches and focus pass through, creating it
 * on the first successful call and reusing it afterwards. Each call replaces the text and
 * reschedules the shared hideTask on the main-thread handler. The static window manager, view and
 * text are shared state that whatever runs hideTask can read.
 */
package app.voice;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import app.launcher.AppUtils;
import app.launcher.DispatchTask;
import app.ui.UiStyle;
import cn.elrerex.launcher.system.BallService;

/**
 * 语音的屏上浮条：在屏幕顶部居中显示一段文字，到时执行 {@link #hideTask}。
 */
public abstract class VoiceBubble {
    /**
     * 显示或更新浮条文字，{@code ms} 毫秒后（不大于 0 时为 60 秒）执行 {@link #hideTask}。
     *
     * @return 浮条已显示；文字为空、BallService 检查不通过或窗口加不上时返回 false
     */
    public static boolean show(Context ctx, String text, long ms) {
        if (text == null || text.isEmpty() || !BallService.hasOverlayPermission(ctx)) return false;
        // Switch to the application context so the long-lived static view is not built on the
        // caller's context.
        ctx = ctx.getApplicationContext();
        // The view is created only once, so later calls only swap text and timer; styling below
        // applies again only if bubbleView is set back to null.
        if (bubbleView == null) {
            windowManager = ctx.getSystemService(WindowManager.class);
            TextView v = new TextView(ctx);
            v.setTextColor(-1511710);
            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, UiStyle.getScaledTextSize(ctx, 15));
            v.setMaxLines(3);
            v.setEllipsize(TextUtils.TruncateAt.END);
            v.setLineSpacing(0, 1.2f);
            v.setGravity(Gravity.CENTER);
            int ph = UiStyle.dpToPx(ctx, 18), pv = UiStyle.dpToPx(ctx, 9);
            v.setPadding(ph, pv, ph, pv);
            v.setBackground(UiStyle.createStrokedDrawable(ctx, Color.BLACK, 19,
                    UiStyle.highlightColor, 1));
            v.setElevation(UiStyle.dpToPx(ctx, 4));
            int screenW = ctx.getResources().getDisplayMetrics().widthPixels;
            // Width cap is the smaller of 560dp and the screen width minus 16dp per side; e.g. if
            // 560dp is 1680 px and 32dp is 96 px on a 1080 px screen, the cap is min(1680, 984) =
            // 984 px.
            v.setMaxWidth(Math.min(UiStyle.dpToPx(ctx, 560), screenW - UiStyle.dpToPx(ctx, 32)));
            // Not focusable and not touchable, so keys and touches go to whatever is underneath.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            lp.y = UiStyle.dpToPx(ctx, 40);
            try {
                windowManager.addView(v, lp);
            } catch (Throwable t) {  // 挂不上就不显示
                AppUtils.logWarning("语音浮条挂不上: ", t, "YecaiVoice");
                return false;
            }
            // Stored only after addView succeeds, so a failed add leaves it null and the next call
            // tries to build the window again.
            bubbleView = v;
        }
        currentText = text;
        if (!TextUtils.equals(bubbleView.getText(), text)) bubbleView.setText(text);
        // The pending hide is cancelled before reposting, so repeated calls extend the display:
        // show(…, 3000) then show(…, 5000) one second later hides at about 6 s, not 3 s.
        mainHandler.removeCallbacks(hideTask);
        mainHandler.postDelayed(hideTask, ms <= 0 ? 60_000 : ms);  // 未给时长时停 60 秒
        return true;
    }

    public static WindowManager windowManager;
    public static TextView bubbleView;
    public static String currentText;
    /**
     * Bound to the main looper, so hideTask runs on the UI thread whichever thread posts it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final DispatchTask hideTask = new DispatchTask(21);
}
