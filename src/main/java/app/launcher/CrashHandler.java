/*
 * Handles an uncaught exception in three steps. It reads a persisted switch from the private
 * "crash" preferences, then walks the throwable's cause chain to decide whether
 * App.writeCrashReport runs. It always finishes with the previously installed handler.
 */
package app.launcher;

import android.content.Context;
import android.os.DeadSystemException;

/** 未捕获异常：按设置写崩溃报告，再交还给原来的处理器。 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;

    public final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.context = context;
        this.previousHandler = previousHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        Context ctx = context;
        var prevHandler = previousHandler;
        boolean enabled = true;
        try {
              android.content.Context appCtx = ctx.getApplicationContext();
              // Uses device-protected storage when the platform allows it, so the switch can be
              // read before the user unlocks. If that call fails, the plain application context is
              // kept.
              try {appCtx = appCtx.createDeviceProtectedStorageContext();}catch (Throwable ignored){}
              android.content.SharedPreferences prefs = appCtx.getSharedPreferences("crash", android.content.Context.MODE_PRIVATE);
              enabled = prefs.getBoolean("on", true);
          } catch (Throwable ignored) {}//偏好读不到就按"开"走
          //── 关了"崩溃记录"，只把异常继续往上交；开着才把堆栈写成报告。下面两个分支都以"交还 previousHandler"收尾。
          if (enabled) {
              try {
                  var cause = throwable;
                  int depth = 0;
                  // Follows getCause() for at most 20 steps. The report is written when the chain
                  // ends or the cap is hit, and skipped if any link is a DeadSystemException; a
                  // throwable whose direct cause is one breaks at depth 1 with no report.
                  while (true) {
                     if (cause == null || depth >= 20) {App.writeCrashReport(ctx, thread, throwable);break;}
                     if (cause instanceof DeadSystemException) break;//系统进程已死：不写报告
                     cause = cause.getCause();
                     depth ++;
                  }
              }/*诊断别干扰救活：任何异常都吞掉*/catch (Throwable ignored) {}
              // previousHandler may be null, in which case the exception goes no further than this
              // handler.
              if (prevHandler != null) {prevHandler.uncaughtException(thread, throwable);}}
          else {if (prevHandler != null) {prevHandler.uncaughtException(thread, throwable);}}}}
