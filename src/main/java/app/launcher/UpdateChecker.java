/*
 * Static update-check state and helpers: a periodic timer, a once-a-day background check, saving
 * the result to the shell preferences, and the update dialog. checkPeriodically runs every 30
 * minutes on the main handler and passes the activity in activityRef to checkForUpdate.
 * checkForUpdate starts the download-thread job only when no check is running and a day has passed
 * since upd.lastCheck. showUpdateDialog shows one dialog at a time; when one is already showing or
 * the activity is gone, the update is parked in deferredUpdate.
 */
package app.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.action.ChoiceState;
import cn.elrerex.launcher.qcom.R;
import app.net.AppExecutors;
import app.ui.UiStyle;

import java.lang.ref.WeakReference;
import java.util.Locale;

public abstract class UpdateChecker {
    /**
     * Bound to the main looper, so posted tasks such as the 30-minute recheck run on the UI
     * thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A weak reference, so this static field does not keep an activity alive. It starts empty, so
     * checkPeriodically skips the check until an activity is stored.
     */
    public static WeakReference<Activity> activityRef = new WeakReference<Activity>(null);
    /**
     * Set when a check starts, so checkForUpdate does not start a second one while it stays true.
     */
    public static boolean isChecking = false;
    public static boolean dialogShowing = false;
    public static boolean betaFlag = false;
    public static ChoiceState deferredUpdate = null;
    public static HomeFlagSupplier pendingPrompt = null;

    public static boolean isBetaChannel(Context context) {
        // A missing value or any value other than beta counts as the stable channel.
        String ch = prefs(context).getString("upd.channel", "");
        return "beta".equals(ch);
    }

    public static String channelName(Context context) {
        try {
            boolean beta = isBetaChannel(context);
            if (!beta) {
                long stable = prefs(context).getLong("upd.stableCode", 0L);
                // On the stable channel, reports beta when a stored stable code is positive and
                // below 130. For example, 128 gives beta, while 0 (never recorded) or 130 give
                // stable.
                boolean behind = stable > 0 && 130 > stable;
                return behind ? "beta" : "stable";
            }
            return "beta";
        } catch (RuntimeException e) {
            return "";
        }
    }

    // Checks with the current activity, then schedules itself again in 30 minutes.
    public static void checkPeriodically() {
        Activity activity = (Activity) activityRef.get();
        // The check is skipped when no live activity is held, but the next round is still
        // scheduled.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            checkForUpdate(activity);
        }
        // 1800000 ms is 30 minutes, and DispatchTask kind 2 is what gets posted for the next
        // round.
        mainHandler.postDelayed(new DispatchTask(2), 1800000L);
    }

    // Starts a background check at most once a day.
    public static void checkForUpdate(Activity activity) {
        if (!isChecking) {
            long lastCheck = activity.getSharedPreferences("shell", 0).getLong("upd.lastCheck", 0L);
            // 86400000 ms is 24 hours. Because of abs, a clock moved back by more than a day also
            // triggers a check. For example, a check 25 hours ago lets a new one run, while one 3
            // hours ago does not.
            if (Math.abs(System.currentTimeMillis() - lastCheck) >= 86400000L) {
                isChecking = true;
                // The background job gets the application context rather than the activity.
                Context appContext = activity.getApplicationContext();
                boolean beta = isBetaChannel(appContext);
                // LoadCallback kind 0 is the download-thread work, with TaskHandler kinds 2 and 3
                // in the two callback slots.
                AppExecutors.runOnDownloadThread(new LoadCallback(appContext, beta, 0), new TaskHandler(2, appContext),
                        new TaskHandler(3, appContext));
            }
        }
    }

    public static void recordCheck(Context context, ChoiceState u) {
        // A null result records nothing, so upd.lastCheck stays as it was and the daily limit is
        // not renewed.
        if (u == null) {
            return;
        }
        // Stores the check time, the version fields and the beta flag, and clears upd.lastErr;
        // apply writes asynchronously.
        SharedPreferences.Editor editor = prefs(context).edit().putLong("upd.lastCheck", System.currentTimeMillis()).putString("upd.lastVer", u.versionName).putLong("upd.lastCode", u.versionCode).putLong("upd.lastMin", u.minVersionCode).putBoolean("upd.lastBeta", u.isBeta).putString("upd.lastErr", "");
        // stableCode is overwritten only by a positive latestCode, so a zero keeps the earlier
        // value that channelName reads.
        if (u.latestCode > 0) {
            editor.putLong("upd.stableCode", u.latestCode);
        }
        editor.apply();
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("shell", 0);
    }

    public static void showUpdateDialog(Activity activity, ChoiceState update) {
        if (!dialogShowing && !activity.isFinishing() && !activity.isDestroyed()) {
            boolean forced = update.isForced();
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(1);
            int padding = UiStyle.dpToPx(activity, 24.0f);
            layout.setPadding(padding, UiStyle.dpToPx(activity, 8.0f), padding, 0);
            // The header joins a fixed prefix, a label chosen by isBeta, versionName and, when
            // fileSize is positive, the package size.
            StringBuilder header = new StringBuilder("\u672c\u673a 2.1.7")
                    .append(update.isBeta ? " \u2192 \u6d4b\u8bd5\u7248 " : " \u2192 \u65b0\u7248 ").append(update.versionName);
            long apkSize = update.fileSize;
            layout.addView(UiStyle.createTextView(activity,
                    header.append(apkSize > 0L
                    ? String.format(Locale.CHINA, " \u00b7 \u5b89\u88c5\u5305 %.1f MB", Double.valueOf(apkSize / 1.048576E06))
                    : "").toString(), 14.0f, UiStyle.secondaryTextColor));
            // A forced update adds a warning line in the error color. Further down it also leaves
            // out the later and skip buttons, so only the positive one remains.
            if (forced) {
                TextView warning = UiStyle.createTextView(activity,
                        "\u672c\u673a\u8fd9\u4e00\u7248\u592a\u65e7\u4e86\uff0c\u5f97\u66f4\u65b0\u624d\u80fd\u6b63\u5e38\u7528\u3002",
                        14.0f, UiStyle.errorColor);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.topMargin = UiStyle.dpToPx(activity, 8.0f);
                layout.addView(warning, params);
            }
            TextView title = UiStyle.createBoldTextView(activity, "\u66f4\u65b0\u5185\u5bb9", 15.0f, UiStyle.inactiveTextColor);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
            titleParams.topMargin = UiStyle.dpToPx(activity, 14.0f);
            layout.addView(title, titleParams);
            // An empty changelog is replaced by a fixed note.
            TextView notes = UiStyle.createTextView(activity,
                    update.changelog.isEmpty() ? "\u8fd9\u4e00\u7248\u6ca1\u6709\u5199\u66f4\u65b0\u8bf4\u660e\u3002" : update.changelog, 15.0f,
                    UiStyle.inactiveTextColor);
            notes.setLineSpacing(0.0f, 1.4f);
            ScrollView scrollView = new ScrollView(activity);
            scrollView.addView(notes);
            LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, -2);
            scrollParams.topMargin = UiStyle.dpToPx(activity, 6.0f);
            layout.addView(scrollView, scrollParams);
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollHeightLimiter(activity, scrollView));
            if (update.isBeta) {
                TextView betaNote = UiStyle.createTextView(activity,
                        "\u6d4b\u8bd5\u7248\u5148\u7ed9\u53c2\u52a0\u6d4b\u8bd5\u7684\u8f66\u53cb\uff0c\u53ef\u80fd\u6709\u8fd8\u6ca1\u53d1\u73b0\u7684\u95ee\u9898\u3002\u9047\u5230\u95ee\u9898\u8bf7\u5728\u300c\u5173\u4e8e\u684c\u9762 \u2192 \u5efa\u8bae\u4e0e\u53cd\u9988\u300d\u544a\u8bc9\u6211\u4eec\u3002",
                        14.0f, UiStyle.secondaryTextColor);
                LinearLayout.LayoutParams betaParams = new LinearLayout.LayoutParams(-1, -2);
                betaParams.topMargin = UiStyle.dpToPx(activity, 10.0f);
                layout.addView(betaNote, betaParams);
            }
            // The status line starts empty and is handed to DialogShowListener2 with the dialog.
            TextView status = UiStyle.createTextView(activity, "", 14.0f, UiStyle.highlightColor);
            // 8388611 is Gravity.START.
            LinearLayout.LayoutParams statusParams = AppUtils.gravityParams(status, 8388611, -1, -2);
            statusParams.topMargin = UiStyle.dpToPx(activity, 12.0f);
            layout.addView(status, statusParams);
            // The dialog theme follows UiStyle.theme.dark. The positive button is given a null
            // listener here, and the dialog itself goes to DialogShowListener2 when shown.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                    UiStyle.theme.dark ? R.style.Theme_Yecai_Dialog : android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle(new StringBuilder()
                    .append(forced ? "\u5fc5\u987b\u66f4\u65b0\u5230 "
                    : update.isBeta ? "\u53d1\u73b0\u6d4b\u8bd5\u7248 " : "\u53d1\u73b0\u65b0\u7248\u672c ").append(update.versionName)
                    .toString()).setView(layout).setPositiveButton("\u7acb\u5373\u66f4\u65b0", null);
            if (!forced) {
                // UpdateDialogClick kind 0 handles the negative button and kind 1 the neutral one.
                builder.setNegativeButton("\u7a0d\u540e", new UpdateDialogClick(activity, update, 0));
                builder.setNeutralButton("\u8df3\u8fc7\u8fd9\u4e00\u7248", new UpdateDialogClick(activity, update, 1));
            }
            AlertDialog dialog = builder.create();
            // Shared between the dismiss and show listeners.
            boolean[] handled = {false};
            dialog.setOnDismissListener(new DismissHandler(forced, handled, update));
            dialog.setOnShowListener(new DialogShowListener2(dialog, handled, activity, update, status));
            // dialogShowing is set before show, so any later call while it stays true takes the
            // deferred path.
            dialogShowing = true;
            dialog.show();
            return;
        }
        deferredUpdate = update;
    }
}
