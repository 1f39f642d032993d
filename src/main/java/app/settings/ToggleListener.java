/*
 * Receives the option index chosen on the about page and, depending on kind, handles the beta
 * channel, the automatic update check preference or the crash-recording preference. Turning beta
 * off takes effect at once. Turning it on only opens a confirmation dialog whose positive button
 * hands off to ConfirmClickListener3.
 */
package app.settings;

import android.content.Context;

import app.launcher.CrashReporter;
import app.launcher.UpdateChecker;

import java.util.Set;
import java.util.function.IntConsumer;

/**
 * Choice listener for the about page: {@code kind} 0 switches the beta channel, 1 toggles
 * automatic update checks, any other value toggles crash recording.
 */
public final class ToggleListener implements IntConsumer {
  public final AboutSettingsPage owner;
  /** 0: beta channel; 1: auto update; otherwise: crash recording. */
  public final int kind;

  public ToggleListener(AboutSettingsPage owner, int kind) { this.owner = owner; this.kind = kind; }

  @Override
  public void accept(int value) {
    switch (kind) {
      case 0: {
        AboutSettingsPage s = owner;
        // For the beta choice, value 1 means on. The other two toggles treat value 0 as on.
        boolean on = value == 1;
        if (!on) { s.setBetaChannel(false); return; }
        s.viewBuilder.createDialog().setTitle("改成测试版？")
            .setMessage("测试版会先收到新版本，可能有还没发现的问题。遇到问题请在「建议与反馈」告诉我们。\n\n"
                + "想回正式版随时改回来。改回后会留在当前版本，不会退回旧版本，等正式版更新到更高的版本再跟着更新。")
            .setPositiveButton("改成测试版", new ConfirmClickListener3(s, 0))
            .setNegativeButton("取消", null).show();
        return;
      }
      case 1: {
        AboutSettingsPage s = owner;
        boolean on = (value == 0);
        UpdateChecker.prefs(s.activity).edit().putBoolean("upd.auto", on).apply();
        // When automatic checks are turned off, a deferred update that is no longer valid is
        // cleared. A valid one is kept.
        if (!on && UpdateChecker.deferredUpdate != null && !UpdateChecker.deferredUpdate.isValid()) UpdateChecker.deferredUpdate = null;
        s.refreshActivity();
        return;
      }
      default: {
        // 崩溃记录开关，优先写入设备保护存储中的偏好
        Context ctx = owner.activity;
        boolean on = value == 0;
        try {
          Set<?> reported = CrashReporter.reported;
          Context appCtx = ctx.getApplicationContext();
          try {
            appCtx = appCtx.createDeviceProtectedStorageContext();
          } catch (Throwable ignored) { /* 退回普通存储 */ }
          // The value is written to the "crash" preference file under the key "on" with apply. Any
          // exception in this whole block is swallowed, so a failed save gives no feedback.
          appCtx.getSharedPreferences("crash", 0).edit()
              .putBoolean("on", on).apply();
        } catch (Throwable ignored) { /* 失败时忽略 */ }
        return;
      }
    }
  }
}
